/*
 * Routes each payload type sent by the server to client-side state through static overloads, one
 * per payload class, picked by the payload's static type where it is called. Renderer and HUD
 * payloads go straight to static update methods whatever screen is open. Screen payloads follow
 * three patterns: refresh the matching screen only if it is open; refresh it or else replace any
 * current screen with a new one; or refresh it, else open it only from one specific parent screen,
 * which is passed along. Each handler reads Minecraft.getInstance().screen at call time, so the
 * outcome depends on what is showing when the payload arrives.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.BattleFormStatePayload;
import fr.elnezo.tensuraprogression.network.BattleFormSyncPayload;
import fr.elnezo.tensuraprogression.network.BattlewillQuestStatePayload;
import fr.elnezo.tensuraprogression.network.BossArenaStatePayload;
import fr.elnezo.tensuraprogression.network.DragonFormStatePayload;
import fr.elnezo.tensuraprogression.network.DragonFormSyncPayload;
import fr.elnezo.tensuraprogression.network.DragonStatePayload;
import fr.elnezo.tensuraprogression.network.FormHudPayload;
import fr.elnezo.tensuraprogression.network.GameRuleStatePayload;
import fr.elnezo.tensuraprogression.network.MimicFormPayload;
import fr.elnezo.tensuraprogression.network.NativeSkillMenuPayload;
import fr.elnezo.tensuraprogression.network.QuestStatePayload;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.network.StructureCompassStatePayload;
import fr.elnezo.tensuraprogression.network.SynthesisStatePayload;
import fr.elnezo.tensuraprogression.network.UniqueDestinyStatePayload;

import net.minecraft.client.Minecraft;

/** Dispatch purement client des payloads. */
public final class ClientPayloadHandler {
    /**
     * Updates HUD state with no screen check, so it applies whether or not a screen is open.
     */
    public static void handle(FormHudPayload payload) { FormHud.update(payload); }

    public static void handle(DragonStatePayload payload) {
        // Ignored unless the dragon evolution screen is open; this payload never opens a screen.
        if (Minecraft.getInstance().screen instanceof DragonEvolutionScreen screen) screen.update(payload);
    }

    public static void handle(NativeSkillMenuPayload payload) {
        // Replaces whatever screen is open, even an existing NativeSkillScreen, so the old
        // instance and its state are discarded.
        Minecraft.getInstance().setScreen(new NativeSkillScreen(payload));
    }

    public static void handle(SkillFxPayload payload) {
        SkillFxRenderer.add(payload);
    }

    public static void handle(MimicFormPayload payload) {
        MimicryRenderer.update(payload);
    }
    private ClientPayloadHandler() {
    }

    /**
     * An open form screen is refreshed in place. Otherwise a new one opens only from the race
     * tracker or the hub, with the current screen passed to its constructor. From any other
     * screen, or with none open, the payload is dropped.
     */
    public static void handle(DragonFormStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof DragonFormScreen screen) {
            screen.update(payload);
        } else if (minecraft.screen instanceof RaceEvolutionTrackerScreen || minecraft.screen instanceof HubScreen) {
            minecraft.setScreen(new DragonFormScreen(payload, minecraft.screen));
        }
    }

    /**
     * Same routing as DragonFormStatePayload: refresh in place, open only from the tracker or the
     * hub, else drop.
     */
    public static void handle(BattleFormStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof BattleFormScreen screen) {
            screen.update(payload);
        } else if (minecraft.screen instanceof RaceEvolutionTrackerScreen || minecraft.screen instanceof HubScreen) {
            minecraft.setScreen(new BattleFormScreen(payload, minecraft.screen));
        }
    }

    /**
     * Refreshes an open rules screen. Otherwise it opens one only while ClientSettingsScreen is
     * current, which is the screen that sends the rules request, and hands that screen to the new
     * one.
     */
    public static void handle(GameRuleStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof GameRulesScreen screen) {
            screen.update(payload);
        } else if (minecraft.screen instanceof ClientSettingsScreen) {
            minecraft.setScreen(new GameRulesScreen(payload, minecraft.screen));
        }
    }

    public static void handle(BattleFormSyncPayload payload) {
        BattleFormRenderer.update(payload);
    }

    public static void handle(DragonFormSyncPayload payload) {
        DragonFormRenderer.update(payload);
    }

/**
 * Only refreshes an open quest screen. Unlike QuestStatePayload, it never opens one.
 */
public static void handle(BattlewillQuestStatePayload payload) {
    if (Minecraft.getInstance().screen instanceof BattlewillQuestScreen screen) {
        screen.update(payload);
    }
}

/**
 * Refreshes an open quest screen. Otherwise it replaces any current screen, or none, with a new
 * one built from the payload.
 */
public static void handle(QuestStatePayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.screen instanceof QuestScreen screen) {
        screen.update(payload);
    } else {
        minecraft.setScreen(new QuestScreen(payload));
    }
}

/**
 * Same refresh-or-open pattern as QuestStatePayload.
 */
public static void handle(SynthesisStatePayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.screen instanceof SynthesisScreen screen) {
        screen.update(payload);
    } else {
        minecraft.setScreen(new SynthesisScreen(payload));
    }
}
/**
 * Calls updateDestiny rather than update on the tracker screen, and is ignored when the tracker is
 * not open.
 */
public static void handle(UniqueDestinyStatePayload payload) {
    if (Minecraft.getInstance().screen instanceof RaceEvolutionTrackerScreen screen) {
        screen.updateDestiny(payload);
    }
}

/**
 * Refresh-or-open, like QuestStatePayload.
 */
public static void handle(BossArenaStatePayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.screen instanceof BossArenaScreen screen) {
        screen.update(payload);
    } else {
        minecraft.setScreen(new BossArenaScreen(payload));
    }
}

/**
 * Refresh-or-open, like QuestStatePayload. Any other open screen is replaced.
 */
public static void handle(StructureCompassStatePayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.screen instanceof StructureCompassScreen screen) {
        screen.update(payload);
    } else {
        minecraft.setScreen(new StructureCompassScreen(payload));
    }
}

}

/*
 * Stores each player's Battle Form look as one compound in their progress data and sends it to
 * clients as sync packets. Requests with kind 1 or 2 go straight to the hero or demon lord
 * managers. Any other request runs action 1 (save a clamped look) or action 2 (toggle the form),
 * and then sends the requester a state packet. Login, dimension change and respawn resend the look
 * to the player and their trackers, and a new viewer gets it when they start tracking.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.hero.DemonLordManager;
import fr.elnezo.tensuraprogression.hero.HeroManager;
import fr.elnezo.tensuraprogression.network.BattleFormRequestPayload;
import fr.elnezo.tensuraprogression.network.BattleFormStatePayload;
import fr.elnezo.tensuraprogression.network.BattleFormSyncPayload;
import fr.elnezo.tensuraprogression.network.BattleLook;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Battle Form look for a player. Stored on the player's progress root and synced to the player
 * and everyone tracking them.
 */
public final class BattleFormLook {
    private BattleFormLook() {}

    private static final String KEY = "battle_form_look";

    public static BattleLook get(ServerPlayer player) {
        // Before any look is saved, the missing key yields an empty compound, so load receives an
        // empty tag.
        return BattleLook.load(PlayerProgressData.root(player).getCompound(KEY));
    }

    public static boolean hasSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(TensuraProgressionAddon.id("dragon_battle_form")).isPresent();
    }

    public static BattleFormSyncPayload sync(ServerPlayer player) {
        return new BattleFormSyncPayload(player.getUUID(), 0, DragonBattleFormSkill.isActive(player), get(player));
    }

    public static void broadcast(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, sync(player));
    }

    public static BattleFormStatePayload state(ServerPlayer player, String message) {
        // A null message is sent as an empty string.
        return new BattleFormStatePayload(0, DragonBattleFormSkill.eligible(player), hasSkill(player),
            DragonBattleFormSkill.isActive(player), get(player), message == null ? "" : message,
            false, false, 0L, true, 0, 0, true, 0, -1);
    }

    public static void handle(ServerPlayer player, BattleFormRequestPayload payload) {
        if (payload.kind() == 1) {
            HeroManager.handle(player, payload);
            return;
        }
        if (payload.kind() == 2) {
            DemonLordManager.handle(player, payload);
            return;
        }
        String message = "";
        switch (payload.action()) {
            case 1 -> {
                CompoundTag root = PlayerProgressData.root(player);
                long now = player.serverLevel().getGameTime();
                BattleLook next = payload.look().clamped();
                // The comparison must run before the put below, because afterwards get would
                // return next and differs would always be false.
                boolean differs = !next.equals(get(player));
                root.put(KEY, next.save());
                // Broadcast to trackers at most once per 10 ticks; otherwise only resync the player.
                boolean throttled = now - root.getLong("battle_form_look_t") < 10L && now >= root.getLong("battle_form_look_t");
                if (differs && !throttled && DragonBattleFormSkill.isActive(player)) {
                    root.putLong("battle_form_look_t", now);
                    broadcast(player);
                } else if (differs && DragonBattleFormSkill.isActive(player)) {
                    PacketDistributor.sendToPlayer(player, sync(player));
                }
                message = "tensura_progression_addon.battle_look.saved";
            }
            case 2 ->
                message = DragonBattleFormSkill.toggleFromMenu(player);
            default -> {}
        }
        PacketDistributor.sendToPlayer(player, state(player, message));
    }

    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
            PacketDistributor.sendToPlayer(viewer, sync(target));
        }
    }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) broadcast(player);
    }

    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) broadcast(player);
    }

    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) broadcast(player);
    }
}

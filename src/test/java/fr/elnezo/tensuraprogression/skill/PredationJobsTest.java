/*
 * Calls the addon's predation hooks and managers directly, as the host's mixins and hooks would,
 * and through launcher commands. It then reads magicule, learned skills, chat translation keys and
 * screen state. Helpers learn skills, set magicule, spawn zombies beside a client player at its
 * own x, and change game rules and config values. Every such change is restored in a finally
 * block, because all tests share one server. inPermanentPredation marks a permanent Predator mist
 * devour, which is what turns unique-skill plunders into queued analyses. Screens animate on real
 * time, so clicks first poll frames until the label shows.
 */
package fr.elnezo.tensuraprogression.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.EventResult;
import dev.dedek.greatsage.server.AssessService;
import dev.dedek.greatsage.server.SageProgress;
import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.client.NativeSkillScreen;
import fr.elnezo.tensuraprogression.client.SynthesisScreen;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SynthesisRequestPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import fr.elnezo.tensuraprogression.synthesis.ScanCaptureContext;
import fr.elnezo.tensuraprogression.synthesis.SynthesisManager;
import fr.elnezo.tensuraprogression.world.PredationEnergyStealHandler;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.world.TensuraGameRules;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Predation, analysis, mimicry, provide, rebirth, devour FX, synthesis and the energy steal. */
class PredationJobsTest {

    private static ManasSkill skill(String id) {
        return SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
    }

    /**
     * Learns a default instance, then returns the instance from the entity's storage, so cooldowns
     * and remove times set on it act on what the entity holds; orElseThrow fails the test if
     * learning was refused.
     */
    private static ManasSkillInstance learn(LivingEntity e, String id) {
        SkillAPI.getSkillsFrom(e).learnSkill(skill(id).createDefaultInstance(), null);
        return SkillAPI.getSkillsFrom(e).getSkill(skill(id)).orElseThrow();
    }

    private static boolean has(LivingEntity e, String id) {
        return SkillAPI.getSkillsFrom(e).getSkill(skill(id)).isPresent();
    }

    private static void magicule(LivingEntity e, double current, double max) {
        // Max magicule (EP) is an attribute base value, while current magicule lives in the
        // existence storage; the two are set separately.
        e.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(max);
        TensuraStorages.getExistenceFrom(e).setMagicule(current);
    }

    private static double magicule(LivingEntity e) {
        return TensuraStorages.getExistenceFrom(e).getMagicule();
    }

    /** A fresh client player, moved to its own spot so tests do not meet. */
    private static ServerPlayer client(double x) {
        ServerPlayer p = Game.client();
        // Each test passes its own x (100, 110, ...) at z 500 so their entities stay apart; zeroed
        // yaw makes the player face positive z.
        p.teleportTo(x, 64, 500);
        p.setYRot(0);
        p.setXRot(0);
        return p;
    }

    private static Zombie zombie(ServerPlayer near, double dz) {
        // dz is along z, so with yaw 0 a zombie at dz 3 is in front of the player and one at -3 is
        // behind.
        Zombie z = EntityType.ZOMBIE.create(near.level());
        z.moveTo(near.getX(), near.getY(), near.getZ() + dz, 0, 0);
        near.level().addFreshEntity(z);
        return z;
    }

    /** Draws frames until the open screen's fade-in shows the text (its animations run on real time). */
    private static boolean shows(String text) {
        Launcher game = Game.launcher();
        // Polls for at most three seconds of wall time, drawing one frame every 40 ms, and returns
        // false on timeout; an interrupt is re-flagged on the thread rather than dropped.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            game.frame();
            if (game.lastFrame.stream().anyMatch(s -> s.contains(text))) return true;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    private static void click(String text) {
        // Clicks even if the label never showed, so a missing label surfaces through the assertion
        // that follows.
        shows(text);
        Game.launcher().line("click " + text);
    }

    private static boolean told(ServerPlayer p, String key) {
        // Matches by translation key, the addon prefix plus key, not by rendered text; a message
        // that is not a MutableComponent never matches.
        return p.getMessages().stream().anyMatch(m -> m.text() instanceof MutableComponent c
                && ("tensura_progression_addon." + key).equals(c.getKey()));
    }

    private static EventResult plunder(Entity victim, Entity receiver, String id) {
        // Fires the host's plunder event directly; an isFalse() result means the plunder was
        // refused.
        return TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(victim, receiver, false, Changeable.of(skill(id)));
    }

    private static void intRule(GameRules.Key<GameRules.IntegerValue> key, int value) {
        Game.launcher().server.getGameRules().getRule(key).set(value, Game.launcher().server);
    }

    private static void boolRule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        Game.launcher().server.getGameRules().getRule(key).set(value, Game.launcher().server);
    }

    /** Runs the body with config values set, then puts them back. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void with(Map<ModConfigSpec.ConfigValue<?>, Object> values, Runnable body) {
        // Old values are read before any change, so finally restores every key even if setting one
        // of the new values throws; the raw casts let a ConfigValue<?> take an Object.
        Map<ModConfigSpec.ConfigValue<?>, Object> old = new java.util.HashMap<>();
        values.forEach((k, v) -> old.put(k, k.get()));
        try {
            values.forEach((k, v) -> ((ModConfigSpec.ConfigValue) k).set(v));
            body.run();
        } finally {
            old.forEach((k, v) -> ((ModConfigSpec.ConfigValue) k).set(v));
        }
    }

    /** The mixins' begin/end around a permanent Predator mist's devour (mixin-only start). */
    private static <T> T inPermanentPredation(ServerPlayer owner, Supplier<T> body) {
        // orElseThrow needs the owner to hold Predator already; the mist only carries that skill
        // and is never added to the world.
        PredatorMistProjectile mist = new PredatorMistProjectile(PredatorMistProjectile.TYPE, owner.level());
        mist.setSkill(SkillAPI.getSkillsFrom(owner).getSkill(skill("tensura:predator")).orElseThrow());
        // begin and end are paired in finally, so a throwing body cannot leave later plunders
        // marked as permanent predation.
        PredationAnalysis.begin(mist);
        try {
            return body.get();
        } finally {
            PredationAnalysis.end();
        }
    }

    // ---- the plunder hook and the energy steal ----

    @Test
    void aDevourThroughTheLauncherPlundersTheSkillAndStealsEnergy() {
        Launcher game = Game.launcher();
        ServerPlayer p = client(100);
        game.line("learn tensura:predator");
        magicule(p, 100, 1000);
        Zombie z = zombie(p, 3);
        magicule(z, 500, 500);
        learn(z, "tensura_progression_addon:multi_stage_disintegration");
        game.line("devour minecraft:zombie");
        assertTrue(has(p, "tensura_progression_addon:multi_stage_disintegration"));
        // 10 % (the rule's default) of the victim's magicule goes to the eater, and 10 % of its max (EP).
        assertEquals(450, magicule(z), 1e-6);
        // Ten percent of the zombie's 500 moves: magicule 500 → 450 and 100 → 150, and max
        // magicule 500 → 450 and 1000 → 1050.
        assertEquals(150, magicule(p), 1e-6);
        assertEquals(450, z.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
        assertEquals(1050, p.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
    }

    @Test
    void theMistsStealMovesEnergyToTheEaterSharesTheHooksCooldownAndKeepsItsRuleAndEpGate() {
        ServerPlayer p = client(110);
        magicule(p, 0, 1000);
        Zombie z = zombie(p, 3);
        magicule(z, 1000, 1000);
        PredationEnergyStealHandler.trySteal(z, p); // the mists' HEAD hooks hold (victim, eater), the host's order
        // Ten percent of 1000 moves: 1000 → 900 for the victim and 0 → 100 for the eater.
        assertEquals(900, magicule(z), 1e-6);
        assertEquals(100, magicule(p), 1e-6);
        plunder(z, p, "tensura:lust"); // the same devour's plunder: one per-target cooldown for both
        assertEquals(100, magicule(p), 1e-6);
        // Twenty ticks let the per-target cooldown pass before the reversed steal.
        Game.launcher().line("tick 20");
        magicule(p, 100, 1000);
        try {
            boolRule(TensuraGameRules.EP_STEAL, false); // a drained player keeps its EP without the rule
            PredationEnergyStealHandler.trySteal(p, z);
            // The player, now the victim, loses 10% of 100 = 10, while its max stays 1000 with
            // EP_STEAL off.
            assertEquals(90, magicule(p), 1e-6);
            assertEquals(1000, p.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
            Game.launcher().line("tick 20");
            // After another twenty ticks the percent rule is set to 0, so the zombie's 900 stays.
            intRule(ProgressionGameRules.PREDATION_ENERGY_STEAL_PERCENT, 0);
            plunder(z, p, "tensura:lust");
            assertEquals(900, magicule(z), 1e-6); // the rule at 0 %: nothing moves
        } finally {
            boolRule(TensuraGameRules.EP_STEAL, true);
            intRule(ProgressionGameRules.PREDATION_ENERGY_STEAL_PERCENT, 10);
        }
    }

    @Test
    void thePlunderHookRefusesOwnedSkillsAndRollsUniqueOnes() {
        ServerPlayer p = client(120);
        Zombie z = zombie(p, 3);
        learn(p, "tensura:gourmet");
        assertTrue(plunder(z, p, "tensura:gourmet").isFalse()); // held for good: refused
        ManasSkillInstance temp = skill("tensura:starved").createDefaultInstance();
        temp.setRemoveTime(100);
        SkillAPI.getSkillsFrom(p).learnSkill(temp, null);
        assertFalse(plunder(z, p, "tensura:starved").isFalse()); // held only for a while: passes
        try {
            intRule(ProgressionGameRules.PREDATION_UNIQUE_CHANCE, 0);
            assertTrue(plunder(z, p, "tensura:gluttony").isFalse()); // a unique skill fails a 0 % roll
            assertFalse(plunder(z, p, "tensura_progression_addon:multi_stage_disintegration").isFalse()); // not unique
            boolRule(ProgressionGameRules.PREDATION_COPY_UNIQUE_SKILLS, false);
            assertFalse(plunder(z, p, "tensura:gluttony").isFalse()); // copying off: no roll
        } finally {
            intRule(ProgressionGameRules.PREDATION_UNIQUE_CHANCE, 100);
            boolRule(ProgressionGameRules.PREDATION_COPY_UNIQUE_SKILLS, true);
        }
        // With chance 100 and copying back on, a unique skill passes outside permanent predation.
        assertFalse(plunder(z, p, "tensura:gluttony").isFalse()); // outside permanent predation it passes
        // None of these plunders ran inside inPermanentPredation, so no analysis was stored.
        assertFalse(told(p, "analysis.stored"));
    }

    // ---- predation analysis ----

    @Test
    void aUniqueSkillTakenInPermanentPredationIsAnalysedThenLearned() {
        Launcher game = Game.launcher();
        ServerPlayer p = client(130);
        learn(p, "tensura:predator");
        Zombie z = zombie(p, 3);
        // Ten seconds are 200 ticks: after 100 the progress message comes and the skill is still
        // missing; after 200 it is learned.
        with(Map.of(ProgressionConfig.PREDATION_ANALYSIS_SECONDS, 10), () -> {
            // Refusing the plunder is how the skill goes to analysis instead of being learned at
            // once.
            assertTrue(inPermanentPredation(p, () -> plunder(z, p, "tensura:gluttony")).isFalse());
            assertFalse(has(p, "tensura:gluttony"));
            assertTrue(told(p, "analysis.stored"));
            // SYNC opens the synthesis screen, where the running analysis is listed.
            PacketDistributor.sendToServer(new SynthesisRequestPayload(SynthesisRequestPayload.SYNC, ""));
            SynthesisScreen screen = assertInstanceOf(SynthesisScreen.class, Minecraft.getInstance().screen);
            assertTrue(shows("Analyzing " + skill("tensura:gluttony").getName().getString()), game.lastFrame.toString());
            game.line("tick 100");
            assertTrue(told(p, "analysis.progress"));
            assertFalse(has(p, "tensura:gluttony"));
            game.line("tick 100");
            assertTrue(has(p, "tensura:gluttony"));
            assertTrue(told(p, "analysis.done"));
            assertNotNull(screen);
        });
    }

    @Test
    void theAnalysisQueueDropsDuplicatesOwnedSkillsAndOverflow() {
        ServerPlayer p = client(140);
        learn(p, "tensura:predator");
        Zombie z = zombie(p, 3);
        // A queue of one: the same skill again takes no second slot, and a different skill is
        // dropped with the full message.
        with(Map.of(ProgressionConfig.PREDATION_ANALYSIS_QUEUE, 1), () -> {
            assertTrue(inPermanentPredation(p, () -> plunder(z, p, "tensura:gluttony")).isFalse());
            assertTrue(inPermanentPredation(p, () -> plunder(z, p, "tensura:gluttony")).isFalse()); // already queued
            assertEquals(1, PredationAnalysis.views(p).size());
            assertTrue(inPermanentPredation(p, () -> plunder(z, p, "tensura:lust")).isFalse()); // queue full: dropped
            assertTrue(told(p, "analysis.full"));
            assertEquals(1, PredationAnalysis.views(p).size());
        });
        // The mist's own skill is never overridden; a temporary or rule-off source keeps the default.
        ManasSkillInstance gluttony = skill("tensura:gluttony").createDefaultInstance();
        // TRUE when a unique skill comes through a Predator mist; null, which keeps the default,
        // when the source is the skill itself or the instance has a remove time.
        assertEquals(Boolean.TRUE, PredationAnalysis.uniqueSkillOverride(gluttony, skill("tensura:predator"), p.level()));
        assertNull(PredationAnalysis.uniqueSkillOverride(gluttony, skill("tensura:gluttony"), p.level()));
        gluttony.setRemoveTime(50);
        assertNull(PredationAnalysis.uniqueSkillOverride(gluttony, skill("tensura:predator"), p.level()));
    }

    // ---- mimicry ----

    @Test
    void aConsumedMobBecomesAFormThePlayerTakesKeepsAndLosesToDamage() throws Exception {
        Launcher game = Game.launcher();
        ServerPlayer p = client(150);
        ManasSkillInstance predator = learn(p, "tensura:predator");
        magicule(p, 1000, 1000);
        Zombie z = zombie(p, 3);
        learn(z, "tensura:gourmet");
        // Health 0 marks the zombie dead, which consumed() needs; the next test shows a living
        // zombie is refused.
        z.setHealth(0);
        MimicryManager.consumed(z, p); // as the mists' TAIL hooks hold it: (victim, eater)
        assertTrue(told(p, "native.analyzing"));
        // Mode 3 with mimic opens the native skill screen that lists consumed forms.
        NativeSkillManager.open(p, predator, 3, "mimic"); // as the Predator mode-3 hook calls it
        NativeSkillScreen screen = assertInstanceOf(NativeSkillScreen.class, Minecraft.getInstance().screen);
        String label = EntityType.ZOMBIE.getDescription().getString();
        click(label); // too early: the form is still being analysed
        assertTrue(told(p, "native.analysis_wait"));
        assertEquals(1000, magicule(p), 1e-6);
        // Two hundred ticks finish the form's analysis; reopening builds a new screen with the
        // form ready.
        game.line("tick 200");
        NativeSkillManager.open(p, predator, 3, "mimic");
        assertTrue(Minecraft.getInstance().screen != screen);
        click(label);
        assertTrue(told(p, "native.transformed"));
        // Entry costs five seconds of upkeep, computed from the zombie's 0.6 by 1.95 hitbox.
        double entry = NativeSkillRules.mimicUpkeep(0.6, 1.95) * 5;
        assertEquals(1000 - entry, magicule(p), 1e-4);
        assertTrue(p.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(fr.elnezo.tensuraprogression.TensuraProgressionAddon.id("mimic_damage")) != null);
        ManasSkillInstance borrowed = SkillAPI.getSkillsFrom(p).getSkill(skill("tensura:gourmet")).orElseThrow();
        // The zombie's skill is lent while the form lasts, marked temporary, and is gone once the
        // shell breaks.
        assertTrue(borrowed.isTemporarySkill());
        // FORMS is a private static map in the client renderer from player UUID to the mimicked
        // entity id, read here by reflection.
        var forms = fr.elnezo.tensuraprogression.client.MimicryRenderer.class.getDeclaredField("FORMS");
        forms.setAccessible(true);
        assertEquals("minecraft:zombie", ((Map<?, ?>) forms.get(null)).get(p.getUUID()));
        double before = magicule(p);
        game.line("tick 20");
        // Twenty ticks take one second of upkeep.
        assertEquals(before - NativeSkillRules.mimicUpkeep(0.6, 1.95), magicule(p), 1e-4);
        p.hurt(p.level().damageSources().generic(), 4); // the shell (10) takes it
        assertEquals(p.getMaxHealth(), p.getHealth(), 1e-6);
        // Clearing the damage immunity ticks keeps the second hit from being ignored; 4 then 8 go
        // past the 10-point shell.
        p.invulnerableTime = 0;
        p.hurt(p.level().damageSources().generic(), 8); // breaks the shell: back to the own form
        assertTrue(told(p, "native.shell_broken"));
        assertNull(p.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(fr.elnezo.tensuraprogression.TensuraProgressionAddon.id("mimic_damage")));
        assertFalse(has(p, "tensura:gourmet"));
        assertNull(((Map<?, ?>) forms.get(null)).get(p.getUUID()));
    }

    @Test
    void mimicryRefusesTheLivingCooldownsAndEmptyPurses() {
        Launcher game = Game.launcher();
        ServerPlayer p = client(160);
        ManasSkillInstance predator = learn(p, "tensura:predator");
        // Twenty magicule is too little to take the form, so the click reports native.energy.
        magicule(p, 20, 1000);
        Zombie alive = zombie(p, 3);
        MimicryManager.consumed(alive, p); // a living mob is no form
        assertFalse(told(p, "native.analyzing"));
        alive.setHealth(0);
        MimicryManager.consumed(alive, p);
        game.line("tick 200");
        NativeSkillManager.open(p, predator, 3, "mimic");
        click(EntityType.ZOMBIE.getDescription().getString());
        assertTrue(told(p, "native.energy"));
        assertFalse(told(p, "native.transformed"));
        magicule(p, 1000, 1000);
        NativeSkillManager.open(p, predator, 3, "mimic");
        click(EntityType.ZOMBIE.getDescription().getString());
        NativeSkillManager.open(p, predator, 3, "mimic");
        click("Revert");
        // After Revert, a new transform is refused by the cooldown and takes no magicule.
        double after = magicule(p);
        NativeSkillManager.open(p, predator, 3, "mimic");
        click(EntityType.ZOMBIE.getDescription().getString());
        assertTrue(told(p, "native.cooldown"));
        assertEquals(after, magicule(p), 1e-6);
    }

    // ---- provide ----

    @Test
    void provideTeachesTheAimedSubordinateAtItsCostWithCooldown() {
        Launcher game = Game.launcher();
        ServerPlayer p = client(170);
        ManasSkillInstance gluttony = learn(p, "tensura:gluttony");
        learn(p, "tensura:gourmet");
        // 500 magicule against the 1,000 that providing the skill costs.
        magicule(p, 500, 5000);
        NativeSkillManager.open(p, gluttony, 6, "provide");
        assertTrue(told(p, "native.need_subordinate"));
        Zombie z = zombie(p, 3);
        // A permanent owner makes the zombie a subordinate; at dz 3 it stands where the player
        // aims.
        TensuraStorages.getExistenceFrom(z).setPermanentOwner(p.getUUID());
        NativeSkillManager.open(p, gluttony, 6, "provide");
        assertInstanceOf(NativeSkillScreen.class, Minecraft.getInstance().screen);
        click(skill("tensura:gourmet").getName().getString());
        assertTrue(told(p, "native.energy")); // 1000 magicule needed
        assertFalse(has(z, "tensura:gourmet"));
        magicule(p, 5000, 5000);
        NativeSkillManager.open(p, gluttony, 6, "provide");
        click(skill("tensura:gourmet").getName().getString());
        assertTrue(has(z, "tensura:gourmet"));
        assertTrue(told(p, "native.provided"));
        // 5,000 - 1,000 = 4,000.
        assertEquals(4000, magicule(p), 1e-6);
        assertTrue(gluttony.onCoolDown(6));
        // Clearing the instance's mode 6 cooldown still leaves the reopen refused with
        // native.cooldown.
        gluttony.setCoolDown(0, 6);
        NativeSkillManager.open(p, gluttony, 6, "provide");
        assertTrue(told(p, "native.cooldown"));
    }

    // ---- rebirth ----

    @Test
    void aLinkedMobsBodyIsRevivedByAsmodeusAtItsCostThenCoolsDownAndBodiesExpire() {
        Launcher game = Game.launcher();
        ServerPlayer p = client(180);
        ManasSkillInstance asmodeus = learn(p, "trnightmare:asmodeus");
        magicule(p, 50_000, 300_000);
        Zombie z = zombie(p, 3);
        // An owned subordinate that dies leaves an armor stand body near the player and sends the
        // body message.
        TensuraStorages.getExistenceFrom(z).setPermanentOwner(p.getUUID());
        z.hurt(p.level().damageSources().generic(), 1000);
        assertTrue(told(p, "native.body_available"));
        assertTrue(z.isRemoved());
        List<ArmorStand> bodies = p.serverLevel().getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(8), s -> true);
        assertEquals(1, bodies.size());
        RebirthManager.activate(p, asmodeus, 0); // as the Asmodeus hook calls it
        assertTrue(told(p, "native.energy"));
        magicule(p, 300_000, 300_000);
        RebirthManager.activate(p, asmodeus, 0);
        assertTrue(told(p, "native.revived"));
        // 300,000 → 200,000: the revival costs 100,000.
        assertEquals(200_000, magicule(p), 1e-6);
        // The revived mob is found under its old UUID.
        Entity back = p.serverLevel().getEntity(z.getUUID());
        assertTrue(back instanceof Zombie revived && revived.isAlive());
        assertTrue(bodies.get(0).isRemoved());
        // The instance's mode 0 cooldown is cleared, yet the next revival is still refused with
        // native.cooldown.
        asmodeus.setCoolDown(0, 0);
        RebirthManager.activate(p, asmodeus, 0);
        assertTrue(told(p, "native.cooldown"));
        // A ten-second window is 200 ticks; 201 ticks pass it, so the body is removed and the mob
        // is not left alive.
        with(Map.of(ProgressionConfig.REBIRTH_WINDOW_SECONDS, 10), () -> {
            TensuraStorages.getExistenceFrom((LivingEntity) back).setPermanentOwner(p.getUUID());
            back.hurt(p.level().damageSources().generic(), 1000);
            ArmorStand body = p.serverLevel().getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(8), s -> !s.isRemoved()).get(0);
            game.line("tick 201");
            assertTrue(body.isRemoved());
            Entity released = p.serverLevel().getEntity(z.getUUID()); // recreated and killed
            assertTrue(released == null || !released.isAlive());
        });
    }

    // ---- devour FX and quest credit ----

    @Test
    void aDevourSendsOneWavePerAbsorption() throws Exception {
        ServerPlayer p = client(190);
        learn(p, "tensura:predator");
        Zombie z = zombie(p, 3);
        // ACTIVE is the client FX renderer's static list of waves, read by reflection; its size is
        // counted before and after.
        var active = Class.forName("fr.elnezo.tensuraprogression.client.SkillFxRenderer").getDeclaredField("ACTIVE");
        active.setAccessible(true);
        List<?> fx = (List<?>) active.get(null);
        int before = fx.size();
        Zombie other = zombie(p, -3);
        DevourFx.devour(z, p, DevourFx.PREDATOR); // (victim, eater), as the mists' HEAD hooks hold them
        // A second devour of the same prey within 12 ticks adds no wave.
        DevourFx.devour(z, p, DevourFx.PREDATOR); // deduped within 12 ticks
        DevourFx.devour(other, p, DevourFx.PREDATOR); // a second prey of the same eater: its own wave
        assertEquals(before + 2, fx.size());
        assertTrue(fx.get(fx.size() - 1).toString().contains("kind=8"));
        // The quest credit of DevourFx.devoured is covered by ProgressJobsTest.devourAndScanHelpersCreditOncePerCreature.
    }

    // ---- synthesis ----

    private static void scan(ServerPlayer p, LivingEntity target) {
        // Captures only the skills the assess service has seen that the target holds, between the
        // same begin and end the assess hooks use.
        ScanCaptureContext.begin(p, target.getId()); // the Great Sage assess hooks
        AssessService.assess(p, target.getId());
        ScanCaptureContext.capture(p, List.copyOf(SageProgress.seenSkills(p)).stream()
                .filter(id -> SkillAPI.getSkillsFrom(target).getSkill(ResourceLocation.parse(id)).isPresent()).toList());
        ScanCaptureContext.end();
    }

    @Test
    void synthesisListsScannedSkillsAndConfirmLearnsItAtItsCost() {
        Launcher game = Game.launcher();
        ServerPlayer p = client(200);
        String id = "tensura_progression_addon:multi_stage_disintegration";
        // 200,000 EP and rank 1 meet the needs that the blocking test checks.
        game.line("set ep 200000");
        SageProgress.setRank(p, 1);
        Zombie a = zombie(p, 3), b = zombie(p, -3);
        learn(a, id);
        learn(b, id);
        scan(p, a);
        PacketDistributor.sendToServer(new SynthesisRequestPayload(SynthesisRequestPayload.SYNC, ""));
        // The first skill's status after one scanned creature is scans: more scans are needed.
        assertEquals("scans", ((SynthesisScreenView) () -> Minecraft.getInstance().screen).status());
        scan(p, b);
        scan(p, b); // the same creature counts once
        PacketDistributor.sendToServer(new SynthesisRequestPayload(SynthesisRequestPayload.SYNC, ""));
        // Two distinct creatures clear the scans need; seals is now what is missing.
        assertEquals("seals", ((SynthesisScreenView) () -> Minecraft.getInstance().screen).status());
        PlayerProgressData.addSeals(p, QuestDifficulty.MEDIUM, 3);
        PacketDistributor.sendToServer(new SynthesisRequestPayload(SynthesisRequestPayload.SYNC, ""));
        // An empty status means the skill is ready to synthesize.
        assertEquals("", ((SynthesisScreenView) () -> Minecraft.getInstance().screen).status());
        click("Synthesize");
        assertTrue(has(p, id));
        assertEquals(60_000, TensuraStorages.getExistenceFrom(p).getMagicule(), 1e-6);
        assertEquals(60_000, TensuraStorages.getExistenceFrom(p).getAura(), 1e-6);
        // 3 - 1: synthesis spent 2 medium seals.
        assertEquals(1, PlayerProgressData.seals(p, QuestDifficulty.MEDIUM));
        // The synthesis cooldown is kept in game ticks, unlike the quests' wall-clock lock times.
        assertTrue(PlayerProgressData.root(p).getLong("synthesis_ready_at") > p.serverLevel().getGameTime());
    }

    /** Reads the status of the first listed skill from the open synthesis screen's state. */
    private interface SynthesisScreenView {
        /**
         * The one abstract method lets a lambda returning the current screen serve as a view.
         */
        Object screen();

        default String status() {
            // Reads the private state field by reflection; get(0) throws if no skill is listed,
            // and reflective failures are rethrown unchecked.
            try {
                var f = SynthesisScreen.class.getDeclaredField("state");
                f.setAccessible(true);
                var state = (fr.elnezo.tensuraprogression.network.SynthesisStatePayload) f.get(screen());
                return state.skills().get(0).status();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    void synthesisBlocksOnRankEpAndCooldownAndARejectedSkillCountsAsScanned() {
        ServerPlayer p = client(210);
        String id = "tensura_progression_addon:multi_stage_disintegration";
        ManasSkillInstance refused = skill(id).createDefaultInstance();
        learn(p, id);
        assertFalse(SkillHelper.learnSkill(p, skill(id).createDefaultInstance())); // already held: not recorded
        // Forgets the skill, so synthesis is tested on one the player no longer holds.
        SkillAPI.getSkillsFrom(p).forgetSkill(skill(id));
        // Recording a refused instance counts the skill as scanned and sends the deferred message.
        SynthesisManager.recordRejectedSkill(p, refused); // as the rejected-skill hook calls it
        assertTrue(told(p, "synthesis.deferred"));
        PlayerProgressData.addSeals(p, QuestDifficulty.MEDIUM, 2);
        // At the starting rank synthesis is refused with a message naming rank.
        assertTrue(SynthesisManager.synthesize(p, id).contains("rank"));
        SageProgress.setRank(p, 2);
        Game.launcher().line("set ep 100000"); // max EP below 1.5 x cost
        assertEquals("ep", SynthesisManager.state(p, "").skills().get(0).status());
        // With both low EP and a cooldown 100 ticks ahead, the status reads cooldown, so that
        // check comes first.
        PlayerProgressData.root(p).putLong("synthesis_ready_at", p.serverLevel().getGameTime() + 100);
        assertEquals("cooldown", SynthesisManager.state(p, "").skills().get(0).status());
        assertFalse(has(p, id));
        // Nothing was learned and no seals were spent.
        assertEquals(2, PlayerProgressData.seals(p, QuestDifficulty.MEDIUM));
    }
}

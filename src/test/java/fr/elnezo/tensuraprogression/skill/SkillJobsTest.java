/*
 * Tests each of the addon's skills by sending script lines through a shared launcher. Each test
 * places the client player, summons zombies as targets, sets magicule, learns a skill, then
 * presses, ticks and releases its key. It then checks chat messages, magicule, per-mode cooldowns,
 * target health, effects and damage types. Static listeners on the skill-grief events share two
 * volatile player fields and a counter with the carving test, which clears them afterwards. Config
 * values that a test changes are restored in finally blocks, and client effects are read back by
 * reflection from SkillFxRenderer's list.
 */
package fr.elnezo.tensuraprogression.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.EventResult;
import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.client.NovaCinematic;
import fr.elnezo.tensuraprogression.client.SkillFxRenderer;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import io.github.dranyas.trorigins.race.true_dragon.DragonElement;
import io.github.dranyas.trorigins.storage.OriginsStorages;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.world.TensuraGameRules;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

/** The addon's skills pressed, held and released through the launcher's skill keys. */
class SkillJobsTest {
    /**
     * Every test sends its commands through this one launcher. Most tests stand at their own x
     * coordinate, so the box searches below only find entities summoned in that test.
     */
    private static final Launcher GAME = Game.launcher();
    /**
     * Key ids for press and release are this namespace followed by the skill path, as in the hold
     * helper.
     */
    private static final String NS = "tensura_progression_addon:";
    /** The player whose carve is refused by a protection listener, and the grief reports per player. */
    private static volatile ServerPlayer refused;
    /**
     * The player whose grief callbacks are counted. Only the carving test sets it, and it clears
     * it in its finally block.
     */
    private static volatile ServerPlayer counted;
    /**
     * Counts SKILL_GRIEF_POS calls for the counted player. It is reset to zero before each carving
     * run.
     */
    private static final AtomicInteger GRIEFED = new AtomicInteger();

    static {
        // Registered once for the whole class. With refused null, the pre-grief check passes for
        // every entity, so only the carving run that sets refused sees its blocks refused.
        TensuraSkillEvents.SKILL_GRIEF_PRE.register((instance, level, entity, x, y, z) ->
                entity != null && entity == refused ? EventResult.interruptFalse() : EventResult.pass());
        // One count per reported grief. The carving test expects at least one per wall block when
        // the wall is cut.
        TensuraSkillEvents.SKILL_GRIEF_POS.register((instance, level, entity, x, y, z) -> {
            if (entity != null && entity == counted) GRIEFED.incrementAndGet();
        });
    }

    // ---- helpers ----

    /** A fresh client player standing at (x, 64, z), looking south (+z). */
    private static ServerPlayer at(double x, double z) {
        ServerPlayer p = Game.client();
        // Yaw 0 faces +z in Minecraft, so zombies summoned at a larger z are straight ahead of the
        // player.
        p.moveTo(x, 64, z, 0, 0);
        return p;
    }

    private static Zombie zombie(double x, double z, float health) {
        GAME.line("summon minecraft:zombie " + x + " 64 " + z);
        // Searches a 0.2-block box around the summon point. If several zombies stand there, the
        // last entry of the result list is taken.
        Zombie zombie = GAME.player.serverLevel().getEntitiesOfClass(Zombie.class,
                new AABB(x - 0.1, 63.9, z - 0.1, x + 0.1, 64.1, z + 0.1)).getLast();
        // The max health is raised first because setHealth clamps to max health. Otherwise 10,000
        // would be cut to the zombie's default.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);
        return zombie;
    }

    private static ManasSkillInstance learn(ServerPlayer p, Supplier<? extends ManasSkill> skill) {
        GAME.line("learn " + skill.get().getRegistryName());
        // orElseThrow fails the test at once if the learn command did not give the skill.
        return SkillAPI.getSkillsFrom(p).getSkill(skill.get()).orElseThrow();
    }

    /**
     * The key is held for exactly ticks ticks between press and release. The mode is the skill
     * mode index that getCoolDown(mode) reads later.
     */
    private static void hold(String skill, int mode, int ticks) {
        GAME.line("press " + NS + skill + " " + mode);
        GAME.line("tick " + ticks);
        GAME.line("release " + NS + skill);
    }

    private static double magicule(ServerPlayer p) {
        // The value is read straight from the existence storage, so the assertions compare it
        // within 1e-6.
        return TensuraStorages.getExistenceFrom(p).getMagicule();
    }

    private static String said(ServerPlayer p) {
        // Joins every message the player has received, one per line. A contains check therefore
        // also matches a message sent earlier in the same test, which is why count compares totals
        // before and after a press.
        StringBuilder all = new StringBuilder();
        for (ServerPlayer.Message m : p.getMessages()) all.append(m.text().getString()).append('\n');
        return all.toString();
    }

    private static int count(String text, String part) {
        // The quoted pattern matches part literally, and limit -1 keeps trailing empty pieces, so
        // the number of pieces minus one is the number of non-overlapping matches. For example,
        // "a,b," split on "," gives ["a", "b", ""], which is 3 pieces and 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The skill effects the client's handler holds (SkillFxRenderer's list). */
    @SuppressWarnings("unchecked")
    private static List<SkillFxPayload> clientFx() throws ReflectiveOperationException {
        // ACTIVE is a private static list. setAccessible opens the field, and get(null) reads it
        // without an instance.
        Field field = SkillFxRenderer.class.getDeclaredField("ACTIVE");
        field.setAccessible(true);
        List<SkillFxPayload> out = new ArrayList<>();
        for (Object fx : (List<Object>) field.get(null)) {
            // Each entry's private p() method is called reflectively to get its payload.
            Method p = fx.getClass().getDeclaredMethod("p");
            p.setAccessible(true);
            out.add((SkillFxPayload) p.invoke(fx));
        }
        return out;
    }

    private static <T> void withConfig(ModConfigSpec.ConfigValue<T> value, T set, Runnable body) {
        // The old value is saved before the change, and finally puts it back even when the body
        // throws an assertion error, so later tests see the original setting.
        T old = value.get();
        value.set(set);
        try {
            body.run();
        } finally {
            value.set(old);
        }
    }

    // ---- multi-stage disintegration ----

    @Test
    void disintegrationChargesStagesThenStrikesFromEveryDirectionAndCoolsDownByStages() {
        ServerPlayer p = at(10_000.5, 0.5);
        Zombie target = zombie(10_000.5, 5.5, 10_000);
        GAME.line("set magicule 1000000");
        ManasSkillInstance skill = learn(p, ModSkills.MULTI_STAGE_DISINTEGRATION);
        hold("multi_stage_disintegration", 0, 110);
        assertTrue(said(p).contains("Disintegration stage 3/3"));
        assertTrue(said(p).contains("Disintegration released in every direction: 6 shot(s)."));
        // 600,000 is spent for three stages, 200,000 each, matching the one-stage cast in the
        // refund test (1,000,000 to 800,000).
        assertEquals(400_000, magicule(p), 1e-6);
        // Cooldown is 30 plus 3 per shot. Six shots give 48.
        assertEquals(30 + 6 * 3, skill.getCoolDown(0));
        assertTrue(target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
        // For 29 ticks after the release the strikes have not landed yet.
        GAME.line("tick 29");
        assertEquals(10_000, target.getHealth(), 1e-3);
        // By 50 ticks later all seven hits have landed: 10,000 − 1,800 − 600 = 7,600.
        GAME.line("tick 50");
        // six strikes of 300, then the final one at double damage
        assertEquals(10_000 - 6 * 300 - 600, target.getHealth(), 1e-3);
        assertTrue(target.getLastDamageSource().is(TensuraDamageTypes.DISINTEGRATION));
        assertEquals(p, target.getLastDamageSource().getEntity());
    }

    @Test
    void disintegrationVolleyPutsOneBeamOnEachTargetFromTheTick() {
        ServerPlayer p = at(11_000.5, 0.5);
        // The two targets sit at different offsets, so each beam can be matched to one target by
        // its exact position.
        Zombie primary = zombie(11_000.5, 6.5, 10_000);
        Zombie second = zombie(11_003.5, 8.5, 10_000);
        GAME.line("set magicule 1000000");
        learn(p, ModSkills.MULTI_STAGE_DISINTEGRATION);
        hold("multi_stage_disintegration", 1, 60);
        assertTrue(said(p).contains("Disintegration volley released: 2 shot(s)."));
        // Sixty ticks in mode 1 reach stage 2/3, as the refund test shows. Two stages cost
        // 400,000.
        assertEquals(600_000, magicule(p), 1e-6);
        GAME.line("tick 15");
        // The box spans both zombies, so each beam placed on a target falls inside it.
        List<DisintegrationEntity> beams = p.serverLevel().getEntitiesOfClass(DisintegrationEntity.class,
                new AABB(11_000, 60, 0, 11_005, 70, 12));
        assertEquals(2, beams.size());
        for (DisintegrationEntity beam : beams) {
            assertEquals(300F, beam.getDamage());
            assertEquals(p, beam.getOwner());
            assertTrue(beam.getPersistentData().getBoolean(DisintegrationVolleys.MARK));
        }
        assertTrue(beams.stream().anyMatch(b -> b.position().equals(primary.position())));
        assertTrue(beams.stream().anyMatch(b -> b.position().equals(second.position())));
    }

    @Test
    void disintegrationRefundsWithoutTargetRefusesWithoutEnergyAndWaitsForItsCooldown() {
        ServerPlayer p = at(12_000.5, 0.5);
        GAME.line("set magicule 500000");
        ManasSkillInstance skill = learn(p, ModSkills.MULTI_STAGE_DISINTEGRATION);
        // nothing in front: the two stages paid come back, with no cooldown
        hold("multi_stage_disintegration", 1, 60);
        assertTrue(said(p).contains("Disintegration stage 2/3"));
        assertTrue(said(p).contains("No target for the disintegration."));
        // Both stages are refunded in full, leaving the pool at its starting 500,000.
        assertEquals(500_000, magicule(p), 1e-6);
        assertEquals(0, skill.getCoolDown(1));
        // too little for a stage: the hold stops at once and nothing fires
        GAME.line("set magicule 100000");
        zombie(12_000.5, 5.5, 10_000);
        hold("multi_stage_disintegration", 0, 5);
        assertTrue(said(p).contains("Not enough magicule"));
        assertEquals(100_000, magicule(p), 1e-6);
        assertEquals(0, skill.getCoolDown(0));
        // one stage fired: cooldown 36 s, and a press during it charges nothing
        GAME.line("set magicule 1000000");
        // Five ticks reach one stage.
        hold("multi_stage_disintegration", 0, 5);
        assertEquals(36, skill.getCoolDown(0));
        int stages = count(said(p), "Disintegration stage");
        // During the cooldown a press charges no stage. The 20 ticks of this hold are one second,
        // which takes the cooldown from 36 to 35.
        hold("multi_stage_disintegration", 0, 20);
        assertEquals(stages, count(said(p), "Disintegration stage"));
        assertEquals(800_000, magicule(p), 1e-6);
        assertEquals(35, skill.getCoolDown(0));
    }

    // ---- true dragon breath ----

    @Test
    void dragonBreathFiresAConeScaledByTheCharge() {
        ServerPlayer p = at(13_000.5, 0.5);
        Zombie target = zombie(13_000.5, 5.5, 10_000);
        GAME.line("set race trorigins:true_dragon");
        GAME.line("set magicule 100000");
        ManasSkillInstance skill = learn(p, ModSkills.TRUE_DRAGON_BREATH);
        hold("true_dragon_breath", 0, 25);
        assertTrue(said(p).contains("Breath charging: 40% (Storm)"));
        assertTrue(said(p).contains("Breath released at 50%: 1 target(s) hit."));
        // The breath deals 0.35 of its damage at any charge plus 0.65 scaled by the charge. At 50%
        // that is 1,500 × 0.675 = 1,012.5.
        assertEquals(10_000 - 1500 * (0.35 + 0.65 * 0.5), target.getHealth(), 1e-3);
        assertTrue(target.getLastDamageSource().is(TensuraDamageTypes.WIND_ELEMENTAL));
        // 60,000 is paid for a half-charged breath. The Storm element gives wind damage.
        assertEquals(40_000, magicule(p), 1e-6);
        assertEquals(25, skill.getCoolDown(0));

        // A configured damage of 600 is used as it is.
        ProgressionConfig.BREATH_DAMAGE.set(600D);
        try {
            // The first cast's 25 s cooldown is cleared so this second hold can fire.
            skill.setCoolDown(0, 0);
            GAME.line("set magicule 100000");
            float before = target.getHealth();
            hold("true_dragon_breath", 0, 25);
            // The same 0.675 factor applies to the configured 600, giving 405.
            assertEquals(before - 600 * (0.35 + 0.65 * 0.5), target.getHealth(), 1e-3);
        } finally {
            // The value is restored to 1,500, which the first half of the test and the later
            // breath tests rely on.
            ProgressionConfig.BREATH_DAMAGE.set(1_500D);
        }
    }

    @Test
    void dragonBreathRefusesNonDragonsTapsAndEmptyPoolsAndTakesTheDragonsElement() {
        ServerPlayer p = at(14_000.5, 0.5);
        Zombie target = zombie(14_000.5, 5.5, 10_000);
        GAME.line("set magicule 100000");
        ManasSkillInstance skill = learn(p, ModSkills.TRUE_DRAGON_BREATH);
        hold("true_dragon_breath", 0, 25);
        assertTrue(said(p).contains("Only a true dragon can use this breath."));
        GAME.line("set race trorigins:true_dragon");
        // A three-tick tap releases nothing and spends nothing.
        hold("true_dragon_breath", 0, 3);
        assertEquals(100_000, magicule(p), 1e-6);
        GAME.line("set magicule 50000");
        // 50,000 cannot pay, so the release brings no cooldown, no damage and no release message.
        hold("true_dragon_breath", 0, 25);
        assertTrue(said(p).contains("Not enough magicule"));
        assertEquals(0, skill.getCoolDown(0));
        assertEquals(10_000, target.getHealth(), 1e-3);
        assertFalse(said(p).contains("Breath released"));

        // The true-dragon map ties a DragonElement to the player's UUID. Making the player the
        // frost owner switches the breath to ice damage with slowness and freezing.
        var owners = OriginsStorages.getTrueDragonStorageFrom(GAME.server.overworld()).getTrueDragonMap();
        // put returns the previous owner, or null if none, and the finally block uses it to put
        // the map back.
        var before = owners.put(DragonElement.FROST, p.getUUID());
        try {
            GAME.line("set magicule 100000");
            hold("true_dragon_breath", 0, 50);
            // Fifty ticks charge fully, so the whole 1,500 lands.
            assertTrue(said(p).contains("Breath released at 100%: 1 target(s) hit."));
            assertEquals(10_000 - 1500, target.getHealth(), 1e-3);
            assertTrue(target.getLastDamageSource().is(TensuraDamageTypes.ICE_ELEMENTAL));
            assertEquals(3, target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
            assertTrue(target.getTicksFrozen() >= 300);
        } finally {
            if (before == null) owners.remove(DragonElement.FROST); else owners.put(DragonElement.FROST, before);
        }
    }

    // ---- dragon nova ----

    @Test
    void dragonNovaFiresAtFullChargeSustainsWhileHeldAndCoolsDownOnRelease() {
        ServerPlayer p = at(15_000.5, 0.5);
        Zombie target = zombie(15_000.5, 20.5, 100_000);
        GAME.line("set race trorigins:true_dragon");
        GAME.line("set magicule 2000000");
        ManasSkillInstance skill = learn(p, ModSkills.DRAGON_NOVA);
        GAME.line("press " + NS + "dragon_nova 0");
        // Seventy ticks do no damage. The shot fires on the 71st tick after the press.
        GAME.line("tick 70");
        assertEquals(100_000, target.getHealth(), 1e-3);
        GAME.line("tick");
        assertEquals(100_000 - 6000, target.getHealth(), 1e-3);
        assertTrue(target.getLastDamageSource().is(TensuraDamageTypes.LIGHT_ELEMENTAL));
        // The full shot costs 300,000.
        assertEquals(1_700_000, magicule(p), 1e-6);
        assertTrue(said(p).contains("Dragon Nova released at 100%: 1 target(s) burned."));
        // sustained pulses 8 and 12 ticks after the shot: 12% damage, 5% of the cost each
        GAME.line("tick 12");
        // Each sustained pulse costs 15,000, which is 5% of 300,000. Two have run 12 ticks after
        // the shot.
        assertEquals(1_700_000 - 2 * 15_000, magicule(p), 1e-6);
        assertTrue(target.getHealth() < 100_000 - 6000);
        // Release starts the 90 s cooldown and stops the upkeep. Ten more ticks leave the pool at
        // 1,670,000.
        GAME.line("release " + NS + "dragon_nova");
        assertEquals(90, skill.getCoolDown(0));
        GAME.line("tick 10");
        assertEquals(1_670_000, magicule(p), 1e-6);
    }

    @Test
    void dragonNovaGatesModeFiveShootsPartialChargesAndRefusesShortOrUnpaidCasts() {
        ServerPlayer p = at(16_000.5, 0.5);
        Zombie target = zombie(16_000.5, 20.5, 100_000);
        GAME.line("set race trorigins:true_dragon");
        GAME.line("set magicule 100000");
        ManasSkillInstance skill = learn(p, ModSkills.DRAGON_NOVA);
        hold("dragon_nova", 0, 5);                      // too short to fire
        hold("dragon_nova", 0, 75);                     // full charge, not paid
        assertTrue(said(p).contains("Not enough magicule"));
        assertEquals(0, skill.getCoolDown(0));
        assertEquals(100_000, target.getHealth(), 1e-3);
        GAME.line("set magicule 2000000");
        hold("dragon_nova", 3, 35);                     // contained, half charge
        assertTrue(said(p).contains("Dragon Nova released at 50%: 1 target(s) burned."));
        // Mode 3 at half charge deals 6,000 × 0.65 × 0.5 = 1,950 and costs 120,000.
        assertEquals(100_000 - 6000 * 0.65 * 0.5, target.getHealth(), 1e-3);
        assertEquals(2_000_000 - 120_000, magicule(p), 1e-6);
        assertEquals(45, skill.getCoolDown(3));
        hold("dragon_nova", 4, 150);                    // 2,000,000 EP is under the fifth power's gate
        assertTrue(said(p).contains("The fifth power needs at least 10,000,000 EP."));
        // The gate refuses before anything is paid, leaving no cooldown and the pool still at
        // 1,880,000.
        assertEquals(0, skill.getCoolDown(4));
        assertEquals(1_880_000, magicule(p), 1e-6);
        GAME.line("set magicule 10000000");
        GAME.line("press " + NS + "dragon_nova 4");
        GAME.line("tick");
        assertTrue(NovaCinematic.active());
        // The fifth power charges for 140 ticks before it pays.
        GAME.line("tick 139");
        assertEquals(10_000_000, magicule(p), 1e-6);    // twice the charge time
        GAME.line("tick");
        // On the 141st tick 1,500,000 is taken.
        assertEquals(10_000_000 - 1_500_000, magicule(p), 1e-6);
        GAME.line("release " + NS + "dragon_nova");
        // The fifth power's cooldown is 360.
        assertEquals(360, skill.getCoolDown(4));
    }

    @Test
    void dragonNovaCarvesThroughBlocksOnlyWhereGriefingIsAllowed() {
        // The SKILL_GRIEF game rule is shared server state, so the finally block turns it back on.
        var rule = GAME.server.getGameRules().getRule(TensuraGameRules.SKILL_GRIEF);
        try {
            // Run 0 has griefing on with no listener refusal. Run 1 has griefing on but the
            // pre-grief listener refuses this player. Run 2 has the game rule off.
            for (int run = 0; run < 3; run++) {
                double x = 17_000.5 + run * 1000;
                ServerPlayer p = at(x, 0.5);
                List<BlockPos> wall = new ArrayList<>();
                // The wall is 5 blocks wide and 4 high, 20 blocks at z 30, between the player and
                // the zombie at z 60.5.
                for (int dx = -2; dx <= 2; dx++)
                    for (int y = 64; y <= 67; y++) wall.add(BlockPos.containing(x + dx, y, 30));
                // Flag 3 notifies neighbours and sends the change to clients.
                for (BlockPos pos : wall) p.serverLevel().setBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 3);
                Zombie behind = zombie(x, 60.5, 100_000);
                rule.set(run != 2, GAME.server);
                refused = run == 1 ? p : null;
                counted = p;
                GRIEFED.set(0);
                GAME.line("set race trorigins:true_dragon");
                GAME.line("set magicule 2000000");
                learn(p, ModSkills.DRAGON_NOVA);
                // Seventy-one ticks reach full charge in mode 0. The following 60 ticks give the
                // shot time to reach the wall and the zombie.
                hold("dragon_nova", 0, 71);
                GAME.line("tick 60");
                // Only run 0 may turn all 20 blocks to air and report at least 20 griefs.
                boolean carved = run == 0;
                for (BlockPos pos : wall) assertEquals(carved, p.serverLevel().getBlockState(pos).isAir(), "run " + run + " " + pos);
                assertEquals(carved, GRIEFED.get() >= wall.size(), "run " + run);
                // a carving shot goes through the wall; with griefing off it stops there
                assertEquals(run != 2, behind.getHealth() < 100_000, "run " + run);
            }
        } finally {
            // Clearing both fields makes the static listeners inert again for the other tests.
            rule.set(true, GAME.server);
            refused = null;
            counted = null;
        }
    }

    // ---- absolute defense ----

    @Test
    void absoluteDefenseCancelsDamageAndStripsHarmForItsMinuteThenEnds() {
        ServerPlayer p = at(20_000.5, 0.5);
        withConfig(ProgressionConfig.ABSOLUTE_DEFENSE_OWNERS, List.of(p.getGameProfile().getName()), () -> {
            ManasSkillInstance skill = learn(p, ModSkills.ABSOLUTE_DEFENSE);
            // A press and release with no ticks between them is enough to activate it.
            GAME.line("press " + NS + "absolute_defense");
            GAME.line("release " + NS + "absolute_defense");
            assertTrue(said(p).contains("Absolute Defense is active!"));
            assertTrue(AbsoluteDefenseSkill.isActive(p));
            assertEquals(180, skill.getCoolDown(0));
            // While it is active, generic and magic damage both return false from hurt and leave
            // health at 20.
            assertFalse(p.hurt(p.damageSources().generic(), 5));
            assertFalse(p.hurt(p.damageSources().magic(), 50));
            assertEquals(20, p.getHealth(), 1e-3);
            // Poison is removed within 10 ticks while regeneration stays, so only harmful effects
            // are stripped.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 400));
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400));
            GAME.line("tick 10");
            assertFalse(p.hasEffect(MobEffects.POISON));
            assertTrue(p.hasEffect(MobEffects.REGENERATION));
            GAME.line("tick 10");
            assertTrue(said(p).contains(" s left"));
            // genericKill still gets through: 3 damage takes 20 to 17.
            assertTrue(p.hurt(p.damageSources().genericKill(), 3));
            assertEquals(17, p.getHealth(), 1e-3);
            // These 1,180 ticks together with the first 20 make 1,200 ticks, one minute, when the
            // effect ends.
            GAME.line("tick 1180");
            assertTrue(said(p).contains("Absolute Defense has ended."));
            assertFalse(AbsoluteDefenseSkill.isActive(p));
            assertTrue(p.hurt(p.damageSources().generic(), 5));
        });
    }

    @Test
    void absoluteDefenseAnswersOnlyItsOwnersAndNotDuringItsCooldown() {
        ServerPlayer p = at(21_000.5, 0.5);
        ManasSkillInstance skill = learn(p, ModSkills.ABSOLUTE_DEFENSE);
        // Without an owner entry the press does nothing and sets no cooldown.
        hold("absolute_defense", 0, 1);                 // not an owner
        assertFalse(AbsoluteDefenseSkill.isActive(p));
        assertEquals(0, skill.getCoolDown(0));
        // The configured name is padded with spaces and uppercased, and it still matches, so the
        // owner check ignores case and surrounding spaces.
        withConfig(ProgressionConfig.ABSOLUTE_DEFENSE_OWNERS, List.of(" " + p.getGameProfile().getName().toUpperCase() + " "), () -> {
            hold("absolute_defense", 0, 1);
            assertTrue(AbsoluteDefenseSkill.isActive(p));
            GAME.line("tick 1200");
            assertFalse(AbsoluteDefenseSkill.isActive(p));
            // The 180 s cooldown set on activation has run for the 60 s minute, leaving 120.
            assertEquals(120, skill.getCoolDown(0));
            // A press during the cooldown activates nothing, so the activation message appears
            // only once.
            hold("absolute_defense", 0, 1);
            assertFalse(AbsoluteDefenseSkill.isActive(p));
            assertEquals(1, count(said(p), "Absolute Defense is active!"));
        });
    }

    // ---- time stop ----

    private static void asTimeStopOwner(ServerPlayer p, Runnable body) {
        // Names the player as the only Time Stop owner and teaches the skill. The owner list is
        // restored after the body.
        withConfig(ProgressionConfig.TIME_STOP_OWNERS, List.of(p.getGameProfile().getName()), () -> {
            learn(p, ModSkills.TIME_STOP);
            body.run();
        });
    }

    @Test
    void timeStopFreezesAroundItsOwnerPaysEachSecondAndEndsAfterFifteenSeconds() {
        ServerPlayer p = at(22_000.5, 0.5);
        Zombie frozen = zombie(22_000.5, 3.5, 20);
        asTimeStopOwner(p, () -> {
            // The stop costs 20,000 to cast and 20,000 for each second it runs.
            GAME.line("set magicule 1000000");
            hold("time_stop", 0, 1);
            assertTrue(said(p).contains(p.getGameProfile().getName() + " has stopped time!"));
            assertEquals(980_000, magicule(p), 1e-6);
            // Frozen mobs get NoAi set and their tickCount stops advancing.
            assertTrue(frozen.isNoAi());
            int ticks = frozen.tickCount;
            // The hold's tick plus these 19 make one second, so the first upkeep is paid.
            GAME.line("tick 19");
            assertEquals(ticks, frozen.tickCount);
            assertEquals(960_000, magicule(p), 1e-6);
            assertTrue(said(p).contains("Time stop: 14 s left"));
            // After 300 ticks, 15 seconds, the stop ends and gives the AI back. Fourteen upkeeps
            // were paid, leaving 700,000.
            GAME.line("tick 280");
            assertTrue(said(p).contains("Time flows again."));
            assertFalse(TimeStopSkill.isActive(p));
            assertFalse(frozen.isNoAi());
            assertEquals(980_000 - 14 * 20_000, magicule(p), 1e-6);
            // instant: three times the cost, no upkeep, three seconds
            hold("time_stop", 1, 1);
            // Mode 1 costs three times the cast, 60,000, and takes no upkeep.
            assertEquals(640_000, magicule(p), 1e-6);
            // The hold's tick plus 59 make the three seconds the instant stop lasts.
            GAME.line("tick 59");
            assertFalse(TimeStopSkill.isActive(p));
            assertEquals(640_000, magicule(p), 1e-6);
            // a pool that pays the cast but not the next second breaks the stop
            GAME.line("set magicule 30000");
            hold("time_stop", 0, 1);
            GAME.line("tick 20");
            assertTrue(said(p).contains("Your magicule ran out: time flows again."));
            assertFalse(TimeStopSkill.isActive(p));
            // 10,000 cannot pay the cast, so no stop starts.
            GAME.line("set magicule 10000");
            hold("time_stop", 0, 1);
            assertFalse(TimeStopSkill.isActive(p));
        });
    }

    @Test
    void timeStopStoresStrikesDragsTargetsAndHoldsProjectiles() {
        ServerPlayer p = at(23_000.5, 0.5);
        Zombie struck = zombie(23_000.5, 2.5, 100);
        asTimeStopOwner(p, () -> {
            GAME.line("set magicule 1000000");
            // In the stored-strike form, hits deal no damage while the stop runs and are stored
            // instead.
            hold("time_stop", TimeStopSkill.STORED_STRIKE, 1);
            GAME.line("attack minecraft:zombie");
            GAME.line("tick 5");
            // This hit comes 5 ticks after the first one, inside the 10-tick window, so it is not
            // stored.
            GAME.line("attack minecraft:zombie");      // inside the 10-tick window: lost
            GAME.line("tick 10");
            GAME.line("attack minecraft:zombie");
            assertEquals(100, struck.getHealth(), 1e-3);
            assertTrue(said(p).contains("Stored damage released: 3"));
            hold("time_stop", TimeStopSkill.STORED_STRIKE, 1);   // a second press ends it
            // The two stored hits, 1.5 each, land together when the second press ends the stop:
            // 100 − 3.
            assertEquals(100 - 2 * 1.5F, struck.getHealth(), 1e-3);

            Zombie dragged = zombie(23_000.5, 8.5, 100);
            struck.discard();
            // In the drag form an attack moves the target instead of hurting it.
            hold("time_stop", TimeStopSkill.FROZEN_DRAG, 1);
            GAME.line("attack minecraft:zombie");
            assertEquals(100, dragged.getHealth(), 1e-3);
            // The zombie is pulled from z 8.5 to z 2.0 along the player's x line.
            assertEquals(new Vec3(23_000.5, 64, 2.0), dragged.position());
            hold("time_stop", TimeStopSkill.FROZEN_DRAG, 1);
            // Ending the drag leaves the target with slowness amplifier 9.
            assertEquals(9, dragged.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());

            GAME.line("summon tensura:disintegration 23005.5 66 10.5");
            DisintegrationEntity shot = p.serverLevel().getEntitiesOfClass(DisintegrationEntity.class,
                    new AABB(23_005, 65, 10, 23_006, 67, 11)).getFirst();
            // The shot is given a speed toward the player (−z) so the test can check that the stop
            // holds it and then reverses it.
            shot.setDeltaMovement(0, 0, -0.2);
            hold("time_stop", TimeStopSkill.PROJECTILES, 1);
            assertEquals(Vec3.ZERO, shot.getDeltaMovement());
            assertFalse(dragged.isNoAi());                   // this form only holds projectiles
            // The hold's tick plus PROJECTILE_MAX − 1 make PROJECTILE_MAX ticks, after which the
            // form ends.
            GAME.line("tick " + (TimeStopSkill.PROJECTILE_MAX - 1));
            assertFalse(TimeStopSkill.isActive(p));
            assertEquals(p, shot.getOwner());                // sent back the way it came, at 0.6
            assertEquals(0.6, shot.getDeltaMovement().z, 1e-6);
        });
    }

    @Test
    void timeStopRewindsOnceForItsPriceAndUndoesADeath() {
        ServerPlayer p = at(24_000.5, 0.5);
        asTimeStopOwner(p, () -> {
            GAME.line("set magicule 1000000");
            // Thirty ticks build up history at the start point before the teleport.
            GAME.line("tick 30");
            p.teleportTo(24_040.5, 64, 0.5);
            // History is recorded every 5 ticks: keep the next snapshot out of the two holds.
            while (p.level().getGameTime() % 5 != 1) GAME.line("tick");
            hold("time_stop", TimeStopSkill.REWIND, 1);
            assertTrue(said(p).contains("Time rewinds."));
            assertEquals(24_000.5, p.getX(), 1e-6);
            // The rewind sends the player back 40 blocks to the recorded x of 24,000.5.
            assertEquals(900_000, magicule(p), 1e-6);      // 5 × 20,000, paid once
            hold("time_stop", TimeStopSkill.REWIND, 1);    // no history left: nothing, free
            assertEquals(900_000, magicule(p), 1e-6);

            GAME.line("tick 30");
            p.teleportTo(24_080.5, 64, 0.5);
            // 1,000 generic damage would kill. Instead the death is undone: full health, back at
            // the start point, and another 100,000 paid.
            assertTrue(p.hurt(p.damageSources().generic(), 1000));
            assertTrue(p.isAlive());
            assertEquals(20, p.getHealth(), 1e-3);
            assertEquals(24_000.5, p.getX(), 1e-6);
            assertTrue(said(p).contains("Death was undone: time rewinds!"));
            assertEquals(800_000, magicule(p), 1e-6);
            GAME.line("tick 30");
            // genericKill damage is not undone, so the player dies.
            p.hurt(p.damageSources().genericKill(), 1000);  // a kill is not undone
            assertFalse(p.isAlive());
        });
    }

    @Test
    void timeStopSlowsAcceleratesAndFluxesWithTheirOwnCostsAndEnds() {
        ServerPlayer p = at(25_000.5, 0.5);
        Zombie slowed = zombie(25_000.5, 5.5, 20);
        asTimeStopOwner(p, () -> {
            GAME.line("set magicule 1000000");
            hold("time_stop", TimeStopSkill.SLOW_BUBBLE, 1);
            assertTrue(said(p).contains(p.getGameProfile().getName() + " has slowed time!"));
            // The slow bubble costs 10,000.
            assertEquals(990_000, magicule(p), 1e-6);
            int ticks = slowed.tickCount;
            GAME.line("tick 8");
            // Eight ticks advance the zombie's tickCount by 2, so mobs inside run at a quarter
            // speed.
            assertEquals(ticks + 2, slowed.tickCount);
            hold("time_stop", TimeStopSkill.SLOW_BUBBLE, 1);
            assertFalse(TimeStopSkill.isActive(p));

            hold("time_stop", TimeStopSkill.ACCELERATION, 1);
            assertTrue(said(p).contains("Your time accelerates."));
            // Acceleration costs 100,000 and doubles movement speed over its base value.
            assertEquals(890_000, magicule(p), 1e-6);
            assertEquals(2 * p.getAttributeBaseValue(Attributes.MOVEMENT_SPEED), p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            // A press while acceleration runs is refused and not charged.
            hold("time_stop", TimeStopSkill.ACCELERATION, 1);   // cannot be recast while it runs
            assertEquals(890_000, magicule(p), 1e-6);
            // After ACCEL_TICKS ticks the modifier is gone and speed is back to base.
            GAME.line("tick " + TimeStopSkill.ACCEL_TICKS);
            assertTrue(said(p).contains("Your acceleration ends."));
            assertEquals(p.getAttributeBaseValue(Attributes.MOVEMENT_SPEED), p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

            GAME.line("set magicule 1000000");
            // The storage call empties the pool after the command set it, so the flux's gains
            // count from zero.
            TensuraStorages.getExistenceFrom(p).setMagicule(0);
            hold("time_stop", TimeStopSkill.REGEN, 1);
            assertTrue(TimeStopSkill.isFluxing(p));
            GAME.line("tick 40");
            // The flux adds 20,000 per second: 40 ticks give 40,000.
            assertEquals(2 * 20_000, magicule(p), 1e-6);
            hold("time_stop", TimeStopSkill.REGEN, 1);
            assertTrue(said(p).contains("Time flux off."));
            GAME.line("tick 40");
            // With flux off the pool stays at 40,000.
            assertEquals(40_000, magicule(p), 1e-6);
        });
    }

    @Test
    void overlappingStopsGiveTheMobItsAiBackAndSpareTheWieldersOwnProjectiles() {
        ServerPlayer p = at(26_000.5, 0.5);
        ServerPlayer q = Game.other();
        // q stands four blocks away, inside the same area as p, so both stops cover the zombie.
        q.moveTo(26_004.5, 64, 0.5, 0, 0);
        Zombie frozen = zombie(26_000.5, 3.5, 20);
        withConfig(ProgressionConfig.TIME_STOP_OWNERS, List.of(p.getGameProfile().getName(), q.getGameProfile().getName()), () -> {
            learn(p, ModSkills.TIME_STOP);
            GAME.line("learn " + ModSkills.TIME_STOP.get().getRegistryName() + " " + q.getId());
            GAME.line("set magicule 1000000");
            GAME.line("set magicule 1000000 " + q.getId());
            var theirs = SkillAPI.getSkillsFrom(q);
            ManasSkillInstance theirStop = theirs.getSkill(ModSkills.TIME_STOP.get()).orElseThrow();
            hold("time_stop", 0, 1);
            GAME.line("summon tensura:disintegration 26000.5 66 10.5");
            DisintegrationEntity shot = p.serverLevel().getEntitiesOfClass(DisintegrationEntity.class,
                    new AABB(26_000, 65, 10, 26_001, 67, 11)).getFirst();
            // The shot is given to p, the wielder, so p's own stop must not hold it.
            shot.setOwner(p);
            int ticks = shot.tickCount;
            GAME.line("tick");
            assertEquals(ticks + 1, shot.tickCount, "the wielder's own shot keeps moving");
            // q's stop is pressed directly on q's skill holder rather than through the launcher's
            // keys.
            theirs.handleSkillPress(theirStop, 0, 0);
            GAME.line("tick");
            // Ending p's stop does not give the zombie its AI back while q's stop still covers it.
            hold("time_stop", 0, 1);                    // the first stop ends, the second still holds it
            assertTrue(frozen.isNoAi());
            theirs.handleSkillPress(theirStop, 0, 0);
            assertFalse(TimeStopSkill.isActive(q));
            // Only when the last covering stop ends is NoAi cleared.
            assertFalse(frozen.isNoAi());
        });
    }

    // ---- owner skills ----

    @Test
    void ownersGetTheirSkillsAtLoginAndOthersLoseThemAtTheThirtySecondSync() {
        // The name is listed as owner of both skills before joining, so the login check grants
        // both.
        String name = "SkillOwner";
        withConfig(ProgressionConfig.TIME_STOP_OWNERS, List.of(name), () ->
                withConfig(ProgressionConfig.ABSOLUTE_DEFENSE_OWNERS, List.of(name), () -> {
                    GAME.line("join " + name);
                    ServerPlayer owner = GAME.online.get(name);
                    ServerPlayer other = Game.other();
                    try {
                        var skills = SkillAPI.getSkillsFrom(owner);
                        assertTrue(skills.getSkill(ModSkills.TIME_STOP.get()).isPresent());
                        assertTrue(skills.getSkill(ModSkills.ABSOLUTE_DEFENSE.get()).isPresent());
                        assertTrue(said(owner).contains("You received Time Stop."));
                        assertTrue(SkillAPI.getSkillsFrom(other).getSkill(ModSkills.TIME_STOP.get()).isEmpty());
                        // With the name removed from the Time Stop list, only the periodic sync
                        // can take that skill away.
                        ProgressionConfig.TIME_STOP_OWNERS.set(List.of());
                        // The test treats the sync as falling when the owner's tickCount reaches
                        // 300 modulo 600. For example, tickCount 250 gives until 50: 49 ticks keep
                        // the skill, and the 50th tick removes it.
                        int until = Math.floorMod(300 - owner.tickCount, 600);
                        // When until is 1 the first wait is skipped. The skill is checked just
                        // before the sync tick.
                        if (until > 1) GAME.line("tick " + (until - 1));
                        assertTrue(skills.getSkill(ModSkills.TIME_STOP.get()).isPresent());
                        // When until is 0 the sync tick has just passed, so the next one is a full
                        // 600 ticks away.
                        GAME.line("tick " + (until == 0 ? 600 : 1));
                        assertTrue(skills.getSkill(ModSkills.TIME_STOP.get()).isEmpty());
                        // The Absolute Defense list still names the player, so that skill stays.
                        assertTrue(skills.getSkill(ModSkills.ABSOLUTE_DEFENSE.get()).isPresent());
                    } finally {
                        GAME.line("leave " + name);
                        GAME.line("leave " + other.getGameProfile().getName());
                    }
                }));
    }

    // ---- skill FX hooks ----

    @Test
    void learningAndCastingSendTheirEffectsToTheClientAndTheCastOneFollowsItsSetting() throws Exception {
        ServerPlayer p = at(26_000.5, 0.5);
        // The client is ticked before learning, then the skill's acquire effect is looked up by
        // kind and source id.
        GAME.line("tick 100");
        learn(p, ModSkills.TRUE_DRAGON_BREATH);
        SkillFxPayload acquire = clientFx().stream().filter(f -> f.kind() == SkillFxPayload.ACQUIRE && f.source() == p.getId())
                .findFirst().orElse(null);
        assertNotNull(acquire);
        assertEquals(4, acquire.count());                // intrinsic skills show as "other"
        // A bare press and release with no ticks between them still sends a CAST effect.
        GAME.line("press " + NS + "true_dragon_breath");
        GAME.line("release " + NS + "true_dragon_breath");
        assertTrue(clientFx().stream().anyMatch(f -> f.kind() == SkillFxPayload.CAST && f.source() == p.getId()));

        ServerPlayer q = at(27_000.5, 0.5);
        learn(q, ModSkills.TRUE_DRAGON_BREATH);
        // CAST_FX is the client-side setting. With it false, q's cast leaves no CAST entry from q
        // in the renderer's list.
        withConfig(ProgressionClientConfig.CAST_FX, false, () -> {
            GAME.line("press " + NS + "true_dragon_breath");
            GAME.line("release " + NS + "true_dragon_breath");
        });
        assertNull(clientFx().stream().filter(f -> f.kind() == SkillFxPayload.CAST && f.source() == q.getId())
                .findFirst().orElse(null));
    }
}

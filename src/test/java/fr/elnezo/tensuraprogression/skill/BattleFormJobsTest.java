/*
 * Runs the dragon battle form through launcher lines as a client True Dragon player. Pressing the
 * skill with a mode number toggles the form or fires an ability. The first test checks the
 * magicule drained, the attribute bonuses, the chat messages, the glowing and damaged zombies and
 * the renderer's client state. The second drives the look screen by clicks, saves a look and
 * checks that the renderer receives it only while the form is awakened. It then ends eligibility
 * by changing race.
 */
package fr.elnezo.tensuraprogression.skill;

import static fr.elnezo.tensuraprogression.Game.drawn;
import static fr.elnezo.tensuraprogression.Game.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.client.BattleFormRenderer;
import fr.elnezo.tensuraprogression.client.BattleFormScreen;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.BattleLook;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

/** The dragon battle form (toggle, upkeep, modes, look screen, sync) and its HUD card. */
class BattleFormJobsTest {
    /**
     * The skill id named by every press and release line.
     */
    private static final String BATTLE = "tensura_progression_addon:dragon_battle_form";

    private static Launcher game() { return Game.launcher(); }

    private static void line(String line) { game().line(line); }

    /**
     * Summons by command, then takes the living entity within 0.01 blocks of that exact spot; it
     * throws if nothing stands there.
     */
    private static LivingEntity zombie(ServerPlayer p, double x, double z) {
        line("summon minecraft:zombie " + x + " 64 " + z);
        for (Entity e : p.serverLevel().getAllEntities())
            if (e instanceof LivingEntity l && l.isAlive() && e.position().distanceTo(new Vec3(x, 64, z)) < 0.01) return l;
        throw new AssertionError("nothing summoned");
    }

    /**
     * Mode 0 toggles the form, 1 makes nearby creatures glow, 2 hits and weakens one, and 3 drops
     * stars on a target, as the assertions below show.
     */
    private static void use(int mode) {
        line("press " + BATTLE + " " + mode);
        line("release " + BATTLE);
    }

    /** A True Dragon client player with 4,000,000 EP (2,000,000 magicule) holding the granted skills. */
    private static ServerPlayer trueDragon(double x) {
        // Two hundred ticks let the race change and the EP grant the skill before the check.
        ServerPlayer p = Game.client();
        p.moveTo(x, 64, 0.5, 0, 0);
        line("set race trorigins:true_dragon");
        line("set ep 4000000");
        line("tick 200");
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(TensuraProgressionAddon.id("dragon_battle_form")).isPresent());
        return p;
    }

    @Test
    void theBattleFormAwakensDrainsAndItsModesRun() {
        ServerPlayer p = trueDragon(2500.5);
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        use(0);
        assertTrue(DragonBattleFormSkill.isActive(p));
        assertTrue(told(p, "Dragon battle form awakened!"));
        // Awakening costs five seconds of upkeep: 2,000,000 - 5 × 2,000 = 1,990,000 magicule left.
        assertEquals(2_000_000 - 5 * 2_000, ex.getMagicule(), 1e-3);
        // Attack reads 1.6 with the form; the base 1.0 comes back once it ends.
        assertEquals(1.6, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(10, p.getAttributeValue(Attributes.ARMOR), 1e-6);
        assertTrue(BattleFormRenderer.isAwakened(p.getUUID()));
        line("tick 20");
        // Twenty ticks drain one more second of upkeep: 1,988,000.
        assertEquals(2_000_000 - 6 * 2_000, ex.getMagicule(), 1e-3);
        assertTrue(drawn("Dragon Battle Form") && drawn("-2,000/s"));

        // Drago Buster with nothing to aim at costs nothing and sets no cooldown
        use(3);
        assertTrue(told(p, "No target in range."));
        assertEquals(0, SkillAPI.getSkillsFrom(p).getSkill(TensuraProgressionAddon.id("dragon_battle_form")).orElseThrow().getCoolDown(3));
        LivingEntity seen = zombie(p, 2500.5, 6.5);
        use(1);
        assertTrue(told(p, "Dragon eye: 1 creature(s) revealed."));
        assertTrue(seen.hasEffect(MobEffects.GLOWING));
        // The glowing zombie six blocks away is the buster's target.
        use(3);
        assertTrue(told(p, "Star buster: 8 stars fall!"));
        assertFalse(seen.isDeadOrDying());
        // The stars land seven ticks after the cast, so the zombie survives until then.
        line("tick 7");
        assertTrue(seen.isDeadOrDying());
        LivingEntity feared = zombie(p, 2505.5, 0.5);
        use(2);
        assertTrue(feared.isDeadOrDying());
        assertTrue(feared.hasEffect(MobEffects.WEAKNESS));

        // configured damages are used as they are
        ProgressionConfig.BATTLE_HAKI_DAMAGE.set(150D);
        ProgressionConfig.BATTLE_BUSTER_DAMAGE.set(500D);
        try {
            var skill = SkillAPI.getSkillsFrom(p).getSkill(TensuraProgressionAddon.id("dragon_battle_form")).orElseThrow();
            LivingEntity tough = zombie(p, 2500.5, 6.5);
            tough.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000);
            tough.setHealth(10_000);
            // setCoolDown(0, mode) clears the cooldowns left by the earlier uses, so modes 2 and 3
            // can fire again.
            skill.setCoolDown(0, 2);
            use(2);
            // The strike deals 150 × 1.5 = 225, taking 10,000 to 9,775; the buster then takes off
            // its configured 500, leaving 9,275.
            assertEquals(10_000 - 150 * 1.5, tough.getHealth(), 1e-3);
            skill.setCoolDown(0, 3);
            use(3);
            line("tick 7");
            assertEquals(10_000 - 150 * 1.5 - 500, tough.getHealth(), 1e-3);
        } finally {
            // Puts 300 and 900 back in finally, so later tests see these values even after a
            // failed assertion.
            ProgressionConfig.BATTLE_HAKI_DAMAGE.set(300D);
            ProgressionConfig.BATTLE_BUSTER_DAMAGE.set(900D);
        }

        // less than a second of upkeep left: the form ends and its bonuses go
        ex.setMagicule(1_000);
        line("tick 20");
        assertFalse(DragonBattleFormSkill.isActive(p));
        assertTrue(told(p, "Your magicule is exhausted: the form ends."));
        assertEquals(1, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertFalse(BattleFormRenderer.isAwakened(p.getUUID()));
    }

    @Test
    void theLookScreenSavesTheLookAndTheAwakenedFormSyncsIt() {
        ServerPlayer p = trueDragon(2600.5);
        line("key key.tensura_progression_addon.race_evolutions");
        line("tick");
        line("click Battle Form");
        line("tick 10");
        assertInstanceOf(BattleFormScreen.class, Minecraft.getInstance().screen);
        // Each click picks one look option; Save sends the choice to the server.
        line("click Membrane");
        line("click Circlet");
        line("click Eyes");
        line("click Save");
        line("tick");
        assertTrue(drawn("Battle look saved."));
        BattleLook look = BattleFormLook.get(p);
        assertEquals(1, look.wingStyle());
        assertEquals(1, look.crown());
        assertTrue(look.eyeGlow());
        // not awakened: nothing is synced
        assertEquals(-1, BattleFormRenderer.auraColor(p));

        IExistence ex = TensuraStorages.getExistenceFrom(p);
        // 5,000 is below the 10,000 entry cost (five seconds at 2,000), so the toggle is refused
        // and nothing is taken.
        ex.setMagicule(5_000);
        use(0);
        assertTrue(told(p, "Not enough magicule."));
        assertFalse(DragonBattleFormSkill.isActive(p));
        assertEquals(5_000, ex.getMagicule(), 1e-6);
        ex.setMagicule(2_000_000);
        // the refused toggle still set its two-second cooldown
        use(0);
        assertFalse(DragonBattleFormSkill.isActive(p));
        // Forty ticks are two seconds, enough for the refused toggle's cooldown to pass.
        line("tick 40");
        use(0);
        assertTrue(DragonBattleFormSkill.isActive(p));
        // Once awakened the renderer gets the saved look; its colour is still the default because
        // no preset was picked yet.
        assertEquals(BattleLook.DEFAULT.auraColor(), BattleFormRenderer.auraColor(p));
        line("click Presets");
        line("tick 10");
        line("click Crimson");
        line("click Wings");
        line("click Save");
        line("tick");
        assertEquals(0xFF3D6E, BattleFormLook.get(p).auraColor());
        assertEquals(0xFF3D6E, BattleFormRenderer.auraColor(p));

        // a Divine Dragon Lord holding the skill is not eligible
        line("tick 60");
        // Changing race while the form is active ends it; the toggle is then refused and the armor
        // bonus modifier is gone.
        line("set race trnightmare:divine_dragon_lord");
        line("tick 20");
        assertFalse(DragonBattleFormSkill.isActive(p));
        assertTrue(told(p, "The battle form fades."));
        use(0);
        assertTrue(told(p, "Only a true dragon can take the battle form."));
        assertFalse(DragonBattleFormSkill.isActive(p));
        assertNull(p.getAttribute(Attributes.ARMOR).getModifier(TensuraProgressionAddon.id("battle_form_armor")));
    }
}

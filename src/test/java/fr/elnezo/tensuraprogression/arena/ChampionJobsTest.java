/*
 * Checks the ten champion entities by driving a shared launcher with command lines such as summon,
 * target and tick. summon finds the spawned champion by position, skills lists its learned skill
 * ids, and said counts the player's chat messages by champion key. From these the tests check
 * health and attributes, that skills are granted only once, the timed ability rotation, a native
 * skill press, boss bar range and progress, and each champion's opening ability. Each test moves
 * the player to its own distant coordinates before it summons anything.
 */
package fr.elnezo.tensuraprogression.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

/** The ten champions, their skills, ability rotation, native skill use and boss bar. */
class ChampionJobsTest {
    /**
     * One launcher for the whole class; every helper and test sends its command lines through it
     * and reads its player.
     */
    private static final Launcher GAME = Game.launcher();

    /**
     * Scans every entity in the player's level and keeps the last living champion at exactly that
     * x and z, so it returns null when nothing spawned there.
     */
    static LnChampion summon(String path, int x, int z) {
        GAME.line("summon tensura_progression_addon:" + path + " " + x + " 64 " + z);
        LnChampion found = null;
        for (Entity e : GAME.player.level().getAllEntities())
            if (e instanceof LnChampion c && c.getX() == x && c.getZ() == z && c.isAlive()) found = c;
        return found;
    }

    /**
     * Gives plain id strings such as "tensura:predator", so tests can compare them with Set.of
     * literals.
     */
    static Set<String> skills(LnChampion c) {
        return SkillAPI.getSkillsFrom(c).getLearnedSkills().stream().map(i -> i.getSkillId().toString()).collect(Collectors.toSet());
    }

    /**
     * Counts over the player's whole message history, so a key such as "rimuru.megiddo" matches
     * "tensura_progression_addon.champion.rimuru.megiddo" every time it was sent.
     */
    static long said(ServerPlayer p, String key) {
        return p.getMessages().stream().filter(m -> m.text() instanceof net.minecraft.network.chat.MutableComponent c
                && ("tensura_progression_addon.champion." + key).equals(c.getKey())).count();
    }

    @Test
    void theTenChampionsSpawnWithTheirAttributesAndKinds() {
        ServerPlayer p = Game.client();
        p.moveTo(-4000.5, 64, 4000.5, 0, 0);
        Set<LnChampion.Kind> kinds = EnumSet.noneOf(LnChampion.Kind.class);
        // Rows line up with ids by index as {max health, attack damage}; for example, index 0 is
        // guy_crimson with 3200 health and 34 attack.
        double[][] table = {{3200, 34}, {2600, 30}, {3000, 40}, {2300, 28}, {1800, 26}, {2000, 32}, {1600, 20}, {2200, 30}, {2600, 28}, {3400, 36}};
        String[] ids = {"guy_crimson", "diablo", "milim_nava", "leon_cromwell", "benimaru", "shion", "clayman", "carillon", "luminous", "rimuru_tempest"};
        for (int i = 0; i < ids.length; i++) {
            // Champions stand 4 blocks apart along x on the line z = 4010, so each summon is
            // looked up at its own spot.
            LnChampion c = summon(ids[i], -4000 + 4 * i, 4010);
            assertEquals(table[i][0], c.getMaxHealth(), ids[i]);
            assertEquals(table[i][0], c.getHealth(), ids[i]);
            assertEquals(table[i][1], c.getAttributeValue(Attributes.ATTACK_DAMAGE), ids[i]);
            assertEquals(20.0, c.getAttributeValue(Attributes.ARMOR), ids[i]);
            assertEquals(1.0, c.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), ids[i]);
            kinds.add(c.kind());
            c.discard();
        }
        // The set only equals the whole enum if the ten summons produce ten different kinds; a
        // repeated kind would leave one missing.
        assertEquals(EnumSet.allOf(LnChampion.Kind.class), kinds, "each champion type has its own kind");
    }

    @Test
    void rimuruLearnsOnceRunsItsRotationOnThePlayerPressesANativeSkillAndKeepsItsBossBar() throws ReflectiveOperationException {
        ServerPlayer p = Game.client();
        p.moveTo(4000.5, 64, 4000.5, 0, 0);
        // The high health keeps the player alive through every ability, so health drops can be
        // compared exactly.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000);
        p.setHealth(10_000);
        LnChampion rimuru = summon("rimuru_tempest", 4004, 4000);
        // The first tick grants the champion its skills.
        GAME.line("tick");
        // Of its list, the host skills that exist (Predator and Beelzebuth among them).
        assertTrue(skills(rimuru).containsAll(Set.of("tensura:predator", "trnightmare:beelzebuth")));
        assertTrue(Set.of(ChampionSkills.of(LnChampion.Kind.RIMURU)).containsAll(skills(rimuru)));
        // Forgetting all but Beelzebuth, then ticking again, shows that the tick does not grant
        // the list a second time.
        for (String id : skills(rimuru))
            if (!id.equals("trnightmare:beelzebuth")) SkillAPI.getSkillsFrom(rimuru).forgetSkill(ResourceLocation.parse(id), null);
        GAME.line("tick");
        assertEquals(Set.of("trnightmare:beelzebuth"), skills(rimuru), "skills are learned once");

        // bossBar is private, so it is read by reflection.
        var field = LnChampion.class.getDeclaredField("bossBar");
        field.setAccessible(true);
        ServerBossEvent bar = (ServerBossEvent) field.get(rimuru);
        GAME.line("tick 20");
        assertTrue(bar.getPlayers().contains(p), "a player within 48 blocks sees the bar");
        GAME.line("tick 100");
        assertEquals(10_000F, p.getHealth(), "no target, no ability");

        GAME.line("target tensura_progression_addon:rimuru_tempest");
        // No damage after 59 ticks on target; the next tick, the 60th, fires the first ability.
        GAME.line("tick 59");
        assertEquals(10_000F, p.getHealth());
        GAME.line("tick");
        // First ability (count 1): Megiddo, 70 damage and fire.
        assertEquals(1, said(p, "rimuru.megiddo"));
        assertEquals(10_000F - 70F, p.getHealth());
        assertTrue(p.isOnFire());
        // Ticks up to 150 times, stopping as soon as the Predation message appears.
        for (int i = 0; i < 150 && said(p, "rimuru.predation") == 0; i++) GAME.line("tick");
        // Second (count 2, primary): Predation drains 60 and weakens.
        assertEquals(10_000F - 130F, p.getHealth());
        assertTrue(p.hasEffect(MobEffects.WEAKNESS));
        // 340 damage out of 3400 health leaves 3060, and 3060 / 3400 = 0.9 is the expected bar
        // progress.
        rimuru.hurt(p.damageSources().playerAttack(p), 340F);
        GAME.line("tick 20");
        assertEquals(0.9F, bar.getProgress(), 1e-4F, "the bar follows the health");
        // Third (count 3): a native skill is pressed first, and announced.
        int before = p.getMessages().size();
        for (int i = 0; i < 150 && said(p, "native") == 0; i++) GAME.line("tick");
        assertEquals(1, said(p, "native"));
        assertEquals(0, p.getMessages().subList(before, p.getMessages().size()).stream()
                .filter(m -> m.text().getString().contains("Black Lightning")).count(), "the native press replaces the ability");
        // After the forgetting above, Beelzebuth is the only learned skill, so the first entry is
        // that skill.
        var beelzebuth = SkillAPI.getSkillsFrom(rimuru).getLearnedSkills().iterator().next();
        assertTrue(beelzebuth.getOrCreateTag().contains("LastMode"), "Beelzebuth was pressed on the champion");

        // Moving 100 blocks away puts the player past the 48-block range.
        p.moveTo(4100.5, 64, 4000.5, 0, 0);
        GAME.line("tick 20");
        assertFalse(bar.getPlayers().contains(p), "out of range, the bar is hidden");
        // Clears the invulnerability ticks left by the earlier hit, so this hurt call is not
        // ignored.
        rimuru.invulnerableTime = 0;
        rimuru.hurt(p.damageSources().playerAttack(p), 1.0E6F);
        assertTrue(skills(rimuru).isEmpty(), "a dead champion forgets its skills");
    }

    @Test
    void theOtherChampionsHitThePlayerWithTheirOpeningAbility() {
        ServerPlayer p = Game.client();
        // Only max health is raised here; health is reset for each case in the loop.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000);
        String[][] cases = {{"guy_crimson", "guy.ice_age"}, {"diablo", "diablo.black_flame"}, {"shion", "shion.smash"},
                {"luminous", "luminous.blessing"}, {"clayman", "clayman.strings"}, {"benimaru", "benimaru.hell_flare"}};
        // Damages line up with cases by index; for example, shion must take 110.
        float[] damage = {45, 70, 110, 50, 40, 120};
        Set<String> effects = new HashSet<>();
        for (int i = 0; i < cases.length; i++) {
            // Each case runs 200 blocks further west, with its champion 3 blocks east of the
            // player.
            p.moveTo(-6000.5 - 200 * i, 64, -6000.5, 0, 0);
            p.setHealth(10_000);
            p.removeAllEffects();
            LnChampion c = summon(cases[i][0], -6000 - 200 * i + 3, -6000);
            GAME.line("target tensura_progression_addon:" + cases[i][0]);
            // 60 ticks on target is when the first ability fires, as the Rimuru test shows.
            GAME.line("tick 60");
            assertEquals(1, said(p, cases[i][1]), cases[i][0]);
            assertEquals(10_000F - damage[i], p.getHealth(), cases[i][0]);
            // A champion is recorded if its hit left slowness or wither on the player.
            for (var e : List.of(MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WITHER)) if (p.hasEffect(e)) effects.add(cases[i][0]);
            c.discard();
        }
        assertEquals(Set.of("guy_crimson", "luminous", "clayman"), effects);
    }
}

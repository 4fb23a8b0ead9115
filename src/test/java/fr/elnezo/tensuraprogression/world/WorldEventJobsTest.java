/*
 * Drives world events through the /tpa event commands and the timed roll on a running server. It
 * checks the announcements players receive, the size of each wave, the rewards for players who
 * killed event mobs, and the refusals. Messages are read from the player's recorded list: run
 * marks the list size, issues a launcher line and returns only what arrived after it. Event mobs
 * are found by their tpa_world_event flag, registry id and distance, and killAll strikes each one
 * with a raised attack. An after-each stop ends any event a test left running, and each test
 * stands at its own far coordinates so waves of different tests stay apart.
 */
package fr.elnezo.tensuraprogression.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /tpa event start|stop and the random timer, on the booted addon. */
class WorldEventJobsTest {
    private final Launcher game = Game.launcher();

    @AfterEach
    void stopAnyEvent() {
        // Runs as the server's own command source, so no op player is needed. The output is
        // ignored, so it also runs when no event is active.
        game.server.getCommands().performPrefixedCommand(game.server.createCommandSourceStack(), "/tpa event stop");
    }

    /** An op client standing on the floor of the empty stand-in level (where the waves land), far from other tests. */
    private ServerPlayer opAt(double x, double z) {
        ServerPlayer admin = Game.client();
        game.line("op " + admin.getGameProfile().getName());
        // Passing the level puts the player back in the overworld even if a test left it in
        // another dimension, such as the boss arena.
        admin.teleportTo(game.server.overworld(), x, game.server.overworld().getMinBuildHeight(), z, 0, 0);
        return admin;
    }

    private static String said(ServerPlayer p, int from) {
        StringBuilder out = new StringBuilder();
        // Joins the text of each message from index from onward, one per line. For example, with 5
        // old messages and 2 new ones, from = 5 yields only the 2 new lines.
        for (int i = from; i < p.getMessages().size(); i++) out.append(p.getMessages().get(i).text().getString()).append('\n');
        return out.toString();
    }

    private String run(ServerPlayer p, String line) {
        // The size is taken before the line runs, so run returns only what this command produced.
        int from = p.getMessages().size();
        game.line(line);
        return said(p, from);
    }

    /** The living mobs of the running event near a player. */
    private static List<Mob> eventMobs(ServerPlayer near, String type) {
        List<Mob> out = new ArrayList<>();
        // A mob counts only if it is alive, carries the event flag, is under 80 blocks away (full
        // 3D distance) and has exactly the given registry id, so tensura:orc does not match
        // tensura:orc_lord.
        for (Entity e : near.level().getAllEntities())
            if (e instanceof Mob m && m.isAlive() && m.getPersistentData().getBoolean("tpa_world_event") && m.distanceTo(near) < 80
                    && BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString().equals(type)) out.add(m);
        return out;
    }

    private static int killAll(ServerPlayer killer, String type) {
        // A base attack of 1000 lets one hit kill each mob. The value stays on the player after
        // the call.
        killer.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        List<Mob> mobs = eventMobs(killer, type);
        for (Mob m : mobs) killer.attack(m);
        // Returns the count found before the attacks, so one call checks both the wave size and
        // the kills.
        return mobs.size();
    }

    @Test
    void orcInvasionRunsItsWavesAndRewardsTheKillers() {
        ServerPlayer admin = opAt(20000.5, 20000.5);
        ServerPlayer bystander = Game.other();
        // Read before the event starts, so the later comparison shows that the bystander, who
        // killed nothing, gained no Hard seals.
        int bystanderSeals = PlayerProgressData.seals(bystander, QuestDifficulty.HARD);
        String start = run(admin, "/tpa event start orc_invasion");
        assertTrue(start.contains("An orc army is marching near " + admin.getGameProfile().getName()), start);
        assertTrue(start.contains("World event started."));
        // Wave one must hold 8 orcs within 80 blocks of the admin.
        assertEquals(8, eventMobs(admin, "tensura:orc").size());

        game.line("tick 20");
        assertEquals(8, killAll(admin, "tensura:orc"));
        // A wave advances only after the previous one is dead and the server has ticked. The three
        // waves are 8 orcs, then 12 orcs, then 1 orc lord.
        assertTrue(run(admin, "tick 20").contains("Wave 2/3 is coming!"), "the bar's players hear of the next wave");
        assertEquals(12, killAll(admin, "tensura:orc"));
        assertTrue(run(admin, "tick 20").contains("Wave 3/3 is coming!"));
        assertEquals(1, killAll(admin, "tensura:orc_lord"));

        int xp = admin.totalExperience;
        String end = run(admin, "tick 20");
        // The admin killed every mob, so the full reward of 2 Hard seals and 1040 XP is checked in
        // the message and against the experience saved before the final tick.
        assertTrue(end.contains("Event reward: 2 Hard seals and 1040 XP."), end);
        assertTrue(end.contains("The orc invasion has been repelled! 1 player(s) took part."));
        assertEquals(2, PlayerProgressData.seals(admin, QuestDifficulty.HARD));
        assertEquals(xp + 1040, admin.totalExperience);
        assertEquals(bystanderSeals, PlayerProgressData.seals(bystander, QuestDifficulty.HARD), "no kill, no reward");
        // A second start succeeds, which shows the finished event no longer counts as running.
        assertTrue(run(admin, "/tpa event start charybdis").contains("World event started."), "the event is over");
    }

    @Test
    void eventsRefuseNonOpsASecondEventAndOtherDimensionsAndStopDiscardsTheWave() {
        ServerPlayer user = Game.client();
        // A non-op sees the command as unknown rather than getting a permission error, because the
        // command tree hides commands whose requirement fails.
        assertTrue(run(user, "/tpa event start charybdis").contains("Unknown or incomplete command"));

        ServerPlayer admin = opAt(-20000.5, 20000.5);
        // The addon's boss_arena dimension supplies a level other than the Overworld for the
        // refusal check.
        ServerLevel arena = game.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("tensura_progression_addon", "boss_arena")));
        admin.teleportTo(arena, 0.5, 100, 0.5, 0, 0);
        assertTrue(run(admin, "/tpa event start charybdis").contains("World events only happen in the Overworld."));
        admin.teleportTo(game.server.overworld(), -20000.5, game.server.overworld().getMinBuildHeight(), 20000.5, 0, 0);

        assertTrue(run(admin, "/tpa event start charybdis").contains("World event started."));
        Mob charybdis = eventMobs(admin, "tensura:charybdis").get(0);
        // Charybdis must be at least 18 blocks above the floor the admin stands on.
        assertTrue(charybdis.getY() >= game.server.overworld().getMinBuildHeight() + 18, "Charybdis appears 18 blocks up");
        assertTrue(run(admin, "/tpa event start stampede").contains("A world event is already running."));
        assertTrue(run(admin, "/tpa event stop").contains("World event stopped."));
        // The held reference must report removed, so stop discards the entity itself.
        assertTrue(charybdis.isRemoved(), "stop removes what is left of the wave");

        // A death not caused by a player credits nobody.
        run(admin, "/tpa event start charybdis");
        Mob again = eventMobs(admin, "tensura:charybdis").get(0);
        // Generic damage has no player source, so no kill is credited. The end message that
        // follows shows the 1000 damage killed it.
        again.hurt(again.damageSources().generic(), 1000);
        String end = run(admin, "tick 20");
        assertTrue(end.contains("Charybdis has been repelled! 0 player(s) took part."), end);
        // With zero participants, no reward line is sent at all.
        assertFalse(end.contains("Event reward"));
    }

    @Test
    void theTimerRollsAnEventOnlyWhenEnabledAtItsInterval() {
        ServerPlayer admin = opAt(20000.5, -20000.5);
        // The current config values are saved so finally can restore them for the tests that
        // follow.
        boolean enabled = ProgressionConfig.EVENTS_ENABLED.get();
        int minutes = ProgressionConfig.EVENTS_INTERVAL_MINUTES.get(), chance = ProgressionConfig.EVENTS_CHANCE.get();
        try {
            // 5 minutes is 6,000 ticks at 20 ticks per second. A chance of 100 lets the roll start
            // an event as soon as the interval is reached.
            ProgressionConfig.EVENTS_INTERVAL_MINUTES.set(5);
            ProgressionConfig.EVENTS_CHANCE.set(100);
            ProgressionConfig.EVENTS_ENABLED.set(false);
            int from = admin.getMessages().size();
            // These 6,040 ticks pass the interval while events are disabled, and no announcement
            // may appear.
            game.line("tick 6040");
            assertFalse(said(admin, from).contains(" near "), "disabled: no event");
            ProgressionConfig.EVENTS_ENABLED.set(true);
            // After enabling, 5,980 ticks is still short of 6,000. The test expects the ticks
            // spent disabled not to count toward the interval; the 60 more ticks make 6,040 and
            // cross it.
            game.line("tick 5980");
            assertFalse(said(admin, from).contains(" near "), "not before the interval");
            game.line("tick 60");
            String told = said(admin, from);
            // (?s) lets .* run across the newlines that said inserts. Any of the three event
            // announcements passes, so the test accepts whichever event the roll picks.
            assertTrue(told.matches("(?s).*(orc army is marching|stampede is charging|Charybdis has appeared) near .*"), told);
            // The rolled event is still running here, and stopAnyEvent ends it after the test.
            assertTrue(run(admin, "/tpa event start stampede").contains("A world event is already running."));
        } finally {
            ProgressionConfig.EVENTS_ENABLED.set(enabled);
            ProgressionConfig.EVENTS_INTERVAL_MINUTES.set(minutes);
            ProgressionConfig.EVENTS_CHANCE.set(chance);
        }
    }
}

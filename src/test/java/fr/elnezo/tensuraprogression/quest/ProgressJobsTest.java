/*
 * Drives the daily quests, the Battlewill trial, the chronicle and the hidden destiny end to end
 * through the test launcher. Each test places a client player, kills spawned mobs with one blow
 * and reads the outcome back from the player's progress compound. Helpers write quest or trial
 * tags straight into that compound to set up a known state. Packets or launcher lines (keys,
 * clicks, ticks) then push the same requests the screens send. Screen text is read from the last
 * drawn frame after ten ticks, so server replies have reached the client first.
 */
package fr.elnezo.tensuraprogression.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.network.BattlewillQuestRequestPayload;
import fr.elnezo.tensuraprogression.network.QuestRequestPayload;
import fr.elnezo.tensuraprogression.network.UniqueDestinyRequestPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Daily quests, the Battlewill trial, the chronicle and the unique destiny, from their starts in the launcher. */
class ProgressJobsTest {
    /**
     * Counter shared by every test in the class; each player() call bumps it before use, so the
     * n-th player stands at x = 1000 + 50n (1050, 1100, ...) and mobs spawned beside one player
     * stay away from the others.
     */
    private static int spot;

    /** A fresh client player in its own corner of the world, strong enough to kill with one hit. */
    private static ServerPlayer player() {
        ServerPlayer p = Game.client();
        p.moveTo(1000 + 50 * ++spot, 64, 1000, 0, 0);
        // A base attack damage of 1000 is what lets kill() assert that a single hit kills zombies
        // and the host's creatures alike.
        p.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        return p;
    }

    /** The player hits a new zombie (with the given max EP) beside it: one hit kills. */
    private static Zombie kill(ServerPlayer p, double ep) {
        // Max magicule stands for the victim's EP, which the powerful-kill rules compare against,
        // e.g. 30,000 against a 25,000 threshold.
        Zombie z = EntityType.ZOMBIE.create(p.level());
        z.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(ep);
        return kill(p, z);
    }

    /** The player kills one of the host's creatures (e.g. tensura:orc) with one hit. */
    private static LivingEntity kill(ServerPlayer p, String type) {
        // The created entity is cast to LivingEntity, so a type id that is not a living creature
        // fails here instead of in the attack.
        return kill(p, (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(type)).create(p.level()));
    }

    /**
     * Shared end of both kill overloads: the mob is placed two blocks along x from the player and
     * added to the level, so kill events fire in a real world. It is hit once, and the test fails
     * unless that hit left it dead or dying.
     */
    private static <T extends LivingEntity> T kill(ServerPlayer p, T mob) {
        mob.moveTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
        p.level().addFreshEntity(mob);
        p.attack(mob);
        assertTrue(mob.isDeadOrDying());
        return mob;
    }

    private static CompoundTag root(ServerPlayer p) {
        return PlayerProgressData.root(p);
    }

    /**
     * Keys are the lowercase names basic, medium and hard; a missing key gives an empty compound,
     * so getInt on it reads 0.
     */
    private static CompoundTag quest(ServerPlayer p, String difficulty) {
        return root(p).getCompound("quests").getCompound(difficulty);
    }

    /**
     * Replaces the whole quest with a fixed one, so kills are counted against a known target.
     * threshold is the minimum victim EP for a KILL_POWERFUL objective (0 where unused), and
     * rerolled false leaves the quest's one reroll open.
     */
    private static void setQuest(ServerPlayer p, String difficulty, String template, String objective, int target, int progress, double threshold) {
        CompoundTag q = new CompoundTag();
        q.putString("template", template);
        q.putString("objective", objective);
        q.putInt("target", target);
        q.putInt("progress", progress);
        q.putDouble("threshold", threshold);
        q.putBoolean("rerolled", false);
        root(p).getCompound("quests").put(difficulty, q);
    }

    /**
     * Ten ticks give the server reply time to reach the client and the screen time to redraw;
     * joining the lines lets one contains() search the whole frame.
     */
    private static String frame() {
        Launcher game = Game.launcher();
        game.line("tick 10");
        return String.join("\n", game.lastFrame);
    }

    /**
     * difficulty is an index: 0 basic, 1 medium, 2 hard, as the claim test shows by checking the
     * matching seal count.
     */
    private static void quests(int action, int difficulty) {
        PacketDistributor.sendToServer(new QuestRequestPayload(action, difficulty));
    }

    @Test
    void theQuestKeyOpensThreeQuestsAndKillsAdvanceThem() {
        Launcher game = Game.launcher();
        ServerPlayer p = player();
        game.line("key key.tensura_progression_addon.quests");
        game.line("tick");
        assertEquals("QuestScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        String shown = frame();
        assertTrue(shown.contains("Basic") && shown.contains("Medium") && shown.contains("Hard"), shown);
        // Basic needs two hostile kills and medium needs five kills of victims with at least
        // 25,000 EP, so a zero-EP zombie advances only the basic quest.
        setQuest(p, "basic", "basic_hostile_patrol", "KILL_HOSTILE", 2, 0, 0);
        setQuest(p, "medium", "medium_elite_hunt", "KILL_POWERFUL", 5, 0, 25_000);
        kill(p, 0);
        assertEquals(1, quest(p, "basic").getInt("progress"));
        assertEquals(0, quest(p, "medium").getInt("progress"));
        assertTrue(p.getMessages().stream().anyMatch(m -> m.actionBar() && m.text().getString().equals("Quest progress: 1/2")));
        // 30,000 EP clears the 25,000 threshold, so this one kill advances both quests: basic 2/2,
        // medium 1/5.
        kill(p, 30_000);
        assertEquals(2, quest(p, "basic").getInt("progress"));
        assertEquals(1, quest(p, "medium").getInt("progress"));
        kill(p, 0);
        assertEquals(2, quest(p, "basic").getInt("progress"), "a full quest takes no more kills");
        // SYNC refreshes the open screen, so the finished basic quest draws as 2 / 2.
        quests(QuestRequestPayload.SYNC, 0);
        assertTrue(frame().contains("2 / 2"));

        // The host's creatures (those with Tensura existence data) and its otherworlders.
        setQuest(p, "basic", "basic_tensura_hunt", "KILL_TENSURA", 6, 0, 0);
        setQuest(p, "medium", "medium_otherworlder_hunt", "KILL_OTHERWORLDER", 1, 0, 0);
        // A zombie is hostile but not a host creature; the orc is a host creature but no
        // otherworlder; the last kill is both, so it advances each quest once.
        kill(p, 0);
        kill(p, "tensura:orc");
        assertEquals(1, quest(p, "basic").getInt("progress"), "a zombie is no Tensura creature");
        assertEquals(0, quest(p, "medium").getInt("progress"), "an orc is no otherworlder");
        kill(p, "tensura:shogo_taguchi");
        assertEquals(2, quest(p, "basic").getInt("progress"));
        assertEquals(1, quest(p, "medium").getInt("progress"));
    }

    @Test
    void claimGivesSealsStartsTheDailyLimitAndRefusesIncompleteQuests() {
        ServerPlayer p = player();
        Game.launcher().line("key key.tensura_progression_addon.quests");
        Game.launcher().line("tick");
        // The medium quest stands at 3 of 24, so its claim must be refused and pay no seal.
        setQuest(p, "medium", "medium_hostile_patrol", "KILL_HOSTILE", 24, 3, 0);
        quests(QuestRequestPayload.CLAIM, 1);
        assertTrue(frame().contains("This quest is not complete yet."));
        assertEquals(0, PlayerProgressData.seals(p, QuestDifficulty.MEDIUM));

        setQuest(p, "basic", "basic_hostile_patrol", "KILL_HOSTILE", 12, 12, 0);
        // A streak of 4 makes the next claim the fifth, which pays one seal plus the bonus one: 2
        // basic seals.
        root(p).putInt("quest_streak_basic", 4);
        quests(QuestRequestPayload.CLAIM, 0);
        assertEquals(2, PlayerProgressData.seals(p, QuestDifficulty.BASIC), "the fifth claim gives a bonus seal");
        // The lock time is kept in wall-clock milliseconds, so it is compared with
        // System.currentTimeMillis rather than with game time.
        assertTrue(root(p).getLong("quest_ready_at_basic") > System.currentTimeMillis());
        assertEquals(0, quest(p, "basic").getInt("progress"), "a new quest replaces the claimed one");
        // The replacement quest is completed at once, so only the daily lock, not missing
        // progress, can refuse the second claim.
        quest(p, "basic").putInt("progress", quest(p, "basic").getInt("target"));
        quests(QuestRequestPayload.CLAIM, 0);
        String shown = frame();
        assertTrue(shown.contains("Locked") && shown.contains("This quest can be claimed again in 2"), shown);
        assertEquals(2, PlayerProgressData.seals(p, QuestDifficulty.BASIC), "the daily limit refuses a second claim");

        // A hard claim also fills the destiny's hard-quest bar; seals survive relog and respawn.
        setQuest(p, "hard", "hard_hostile_assault", "KILL_HOSTILE", 45, 45, 0);
        quests(QuestRequestPayload.CLAIM, 2);
        assertEquals(1, root(p).getCompound("unique_destiny").getInt("hard_quests"));
        // Leave and join rebuild the player, and the respawn below makes yet another entity, so
        // both seal checks read a new player instance.
        String name = p.getGameProfile().getName();
        Game.launcher().line("leave " + name);
        Game.launcher().line("join " + name);
        ServerPlayer back = Game.launcher().online.get(name);
        assertEquals(2, PlayerProgressData.seals(back, QuestDifficulty.BASIC));
        ServerPlayer respawned = Game.launcher().server.getPlayerList().respawn(back, false, Entity.RemovalReason.KILLED);
        assertEquals(1, PlayerProgressData.seals(respawned, QuestDifficulty.HARD));
    }

    @Test
    void rerollWorksOncePerQuestAndNeverOnACompleteOne() {
        ServerPlayer p = player();
        Game.launcher().line("key key.tensura_progression_addon.quests");
        Game.launcher().line("tick 20");
        setQuest(p, "basic", "basic_hostile_patrol", "KILL_HOSTILE", 12, 0, 0);
        Game.launcher().line("click Reroll");
        assertTrue(quest(p, "basic").getBoolean("rerolled"));
        assertTrue(frame().contains("Quest rerolled."));
        // copy() freezes the state after the first reroll; comparing it with the live tag after
        // the second request shows the request changed nothing.
        CompoundTag after = quest(p, "basic").copy();
        quests(QuestRequestPayload.REROLL, 0);
        assertEquals(after, quest(p, "basic"), "one reroll per quest");
        assertTrue(frame().contains("This quest was already rerolled."));
        // A quest at 24 of 24 is complete, so its reroll must be refused and the template kept.
        setQuest(p, "medium", "medium_hostile_patrol", "KILL_HOSTILE", 24, 24, 0);
        quests(QuestRequestPayload.REROLL, 1);
        assertEquals("medium_hostile_patrol", quest(p, "medium").getString("template"), "a complete quest stays");
        assertTrue(frame().contains("A completed quest cannot be rerolled."));
    }

    /**
     * Trial progress lives in its own battlewill_quest compound, apart from the daily quests.
     */
    private static CompoundTag trial(ServerPlayer p) {
        return root(p).getCompound("battlewill_quest");
    }

    /**
     * Only objective, target and progress are written, so rerolled is absent and reads false,
     * which leaves the trial's one reroll open.
     */
    private static void setTrial(ServerPlayer p, String objective, int target, int progress) {
        CompoundTag q = new CompoundTag();
        q.putString("objective", objective);
        q.putInt("target", target);
        q.putInt("progress", progress);
        root(p).put("battlewill_quest", q);
    }

    @Test
    void theBattlewillTrialCountsKillsByItsObjective() {
        Launcher game = Game.launcher();
        ServerPlayer p = player();
        game.line("key key.tensura_progression_addon.race_evolutions");
        game.line("tick 10");
        game.line("click Battlewill Trial");
        assertEquals("BattlewillQuestScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        assertTrue(frame().contains("Progress: 0/"));
        // Variety counts each kind of victim once, so two zombies give 1 of 3.
        setTrial(p, "variety", 3, 0);
        kill(p, 0);
        kill(p, 0);
        assertEquals(1, trial(p).getInt("progress"), "variety counts each kind once");
        setTrial(p, "ranged", 6, 0);
        kill(p, 0);
        assertEquals(0, trial(p).getInt("progress"), "a melee kill is not ranged");
        setTrial(p, "melee", 8, 0);
        kill(p, 0);
        kill(p, 0);
        assertEquals(2, trial(p).getInt("progress"));
        // Forty ticks let the updated trial reach the open screen before the frame is read.
        game.line("tick 40");
        assertTrue(frame().contains("Progress: 2/8"));
    }

    @Test
    void battlewillClaimTeachesAMissingArtThenWaitsAndRerollWorksOnce() {
        ResourceLocation art = ResourceLocation.fromNamespaceAndPath("tensura", "aura_sword"); // the host's Battlewill art
        ServerPlayer p = player();
        setTrial(p, "hunt", 12, 0);
        // The hunt trial is at 0 of 12, and an incomplete trial may still be rerolled once.
        PacketDistributor.sendToServer(new BattlewillQuestRequestPayload(BattlewillQuestRequestPayload.REROLL));
        assertTrue(trial(p).getBoolean("rerolled"));
        String objective = trial(p).getString("objective");
        PacketDistributor.sendToServer(new BattlewillQuestRequestPayload(BattlewillQuestRequestPayload.REROLL));
        assertEquals(objective, trial(p).getString("objective"), "a rerolled trial is not rerolled again");
        PacketDistributor.sendToServer(new BattlewillQuestRequestPayload(BattlewillQuestRequestPayload.CLAIM));
        assertFalse(SkillAPI.getSkillsFrom(p).getSkill(art).isPresent(), "an incomplete trial is not claimed");

        setTrial(p, "hunt", 12, 12);
        PacketDistributor.sendToServer(new BattlewillQuestRequestPayload(BattlewillQuestRequestPayload.CLAIM));
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(art).isPresent());
        // A claim stores its time as a positive epoch value and replaces the trial with a new
        // objective at zero progress.
        assertTrue(root(p).getLong("battlewill_last_claim_epoch") > 0);
        assertNotEquals("hunt", trial(p).getString("objective"));
        assertEquals(0, trial(p).getInt("progress"));
        // The new trial is filled at once, so only the cooldown started by the first claim can
        // hold back claim and reroll.
        trial(p).putInt("progress", trial(p).getInt("target"));
        assertEquals(BattlewillQuestManager.claim(p), BattlewillQuestManager.reroll(p), "both wait for the cooldown");
        // A kill on a full trial leaves progress at its target.
        kill(p, 0);
        assertEquals(trial(p).getInt("target"), trial(p).getInt("progress"));
    }

    @Test
    void theChronicleAdvancesOnKillsEpAndAwakening() {
        Launcher game = Game.launcher();
        ServerPlayer p = player();
        // Nine orcs count as host creatures and the zombie does not, so the tenth host creature,
        // the hound dog, closes the first chapter.
        for (int i = 0; i < 9; i++) kill(p, "tensura:orc");
        kill(p, 0);
        assertEquals(0, ChronicleManager.chapter(p), "cave needs 10 kills of Tensura creatures");
        kill(p, "tensura:hound_dog");
        assertEquals(1, ChronicleManager.chapter(p));
        // Six direwolf kills are enough to move from chapter 1 to chapter 2.
        for (int i = 0; i < 6; i++) kill(p, "tensura:direwolf");
        assertEquals(2, ChronicleManager.chapter(p));
        // Chapter 2's hostile count is set to 19, so the single zombie kill reaches the 20 it
        // needs.
        root(p).getCompound("chronicle").putInt("progress", 19);
        kill(p, 0);
        assertEquals(3, ChronicleManager.chapter(p), "goblin_village needs 20 hostile kills");
        // Three chapters were closed, and their rewards add up: 1, 2 and 2 basic seals, and 150,
        // 300 and 450 experience.
        assertEquals(1 + 2 + 2, PlayerProgressData.seals(p, QuestDifficulty.BASIC));
        assertEquals(150 + 300 + 450, p.totalExperience);

        // Jumping to chapter 8 skips the kill goals; its EP goal lies between 500,000 and
        // 2,000,000 and is checked on ticks, not on kills.
        root(p).getCompound("chronicle").putInt("chapter", 8);
        game.line("set ep 500000");
        game.line("tick 100");
        assertEquals(8, ChronicleManager.chapter(p), "below the EP goal");
        game.line("set ep 2000000");
        game.line("tick 100");
        assertEquals(9, ChronicleManager.chapter(p));
        // Closing chapter 8 pays 3 hard seals.
        assertEquals(3, PlayerProgressData.seals(p, QuestDifficulty.HARD));
        game.line("tick 100");
        assertEquals(10, ChronicleManager.chapter(p), "veldora's chapter is skipped without its mod");

        // At chapter 13 ticks alone do nothing; only setting the hero flag moves the chronicle on.
        root(p).getCompound("chronicle").putInt("chapter", 13);
        game.line("tick 100");
        assertEquals(13, ChronicleManager.chapter(p));
        game.line("set hero true");
        game.line("tick 100");
        assertEquals(14, ChronicleManager.chapter(p));
    }

    private static CompoundTag destiny(ServerPlayer p) {
        return root(p).getCompound("unique_destiny");
    }

    @Test
    void theDestinyIsPickedAtLoginAndItsBarsFill() {
        Launcher game = Game.launcher();
        ServerPlayer p = player();
        // player() logs in a fresh client, so a target skill that is already set shows the destiny
        // is picked at login.
        assertFalse(destiny(p).getString("target_skill").isEmpty());
        game.line("key key.tensura_progression_addon.race_evolutions");
        game.line("tick 10");
        game.line("click Hidden Destiny");
        String shown = frame();
        assertTrue(shown.contains("Overall progress: 0%") && shown.contains("Sealed"), shown);
        // 200,000 EP counts as a powerful kill for the destiny; the 1,000 EP kill below does not.
        kill(p, 200_000);
        assertEquals(1, destiny(p).getInt("powerful_kills"));
        kill(p, 1_000);
        assertEquals(1, destiny(p).getInt("powerful_kills"), "a weak kill does not count");
        kill(p, "tensura:charybdis"); // a boss: the host's statistic counts it
        kill(p, "tensura:orc");
        // Bosses are measured as the host's defeat statistic minus the baseline stored with the
        // destiny, so the orc adds nothing.
        assertEquals(1, TensuraStats.getBossDefeated(p) - destiny(p).getInt("boss_baseline"));
        kill(p, "tensura:kirara_mizutani");
        assertEquals(1, destiny(p).getInt("otherworlder_kills"));
        String target = destiny(p).getString("target_skill");
        // With the bars unfilled, the claim is refused and NEW_DESTINY keeps the same target.
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.CLAIM));
        assertFalse(destiny(p).getBoolean("completed"));
        assertTrue(frame().contains("Your trials are not complete yet."));
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.NEW_DESTINY));
        assertEquals(target, destiny(p).getString("target_skill"), "no new destiny before completion");
    }

    @Test
    void aFullDestinyTeachesItsSkillOnceAndTheRuleTurnsItOff() {
        Launcher game = Game.launcher();
        ServerPlayer p = player();
        game.line("key key.tensura_progression_addon.race_evolutions");
        game.line("tick 10");
        game.line("click Hidden Destiny");
        CompoundTag d = destiny(p);
        // Each bar is set to its own _target value, so only the EP and boss requirements still
        // decide the claim.
        for (String bar : List.of("powerful_kills", "otherworlder_kills", "hard_quests"))
            d.putInt(bar, d.getInt(bar + "_target"));
        // Tag type 8 is the NBT string type, so the list holds one scan name for each required
        // scan.
        d.put("powerful_scans", new net.minecraft.nbt.ListTag());
        for (int i = 0; i < d.getInt("powerful_scans_target"); i++)
            d.getList("powerful_scans", 8).add(net.minecraft.nbt.StringTag.valueOf("scan" + i));
        game.line("set ep 3000000");
        // Baseline plus target minus one leaves exactly one boss missing.
        TensuraStats.setBossDefeated(p, d.getInt("boss_baseline") + d.getInt("boss_target") - 1);
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.CLAIM));
        assertFalse(destiny(p).getBoolean("completed"), "one boss short");
        TensuraStats.setBossDefeated(p, d.getInt("boss_baseline") + d.getInt("boss_target"));
        ResourceLocation skill = ResourceLocation.parse(d.getString("target_skill"));
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.CLAIM));
        assertTrue(destiny(p).getBoolean("completed"));
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(skill).isPresent());
        // A second claim on a completed destiny is refused; NEW_DESTINY after completion clears
        // completed and picks another target skill.
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.CLAIM));
        assertTrue(frame().contains("This destiny was already claimed."));
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.NEW_DESTINY));
        assertFalse(destiny(p).getBoolean("completed"));
        assertNotEquals(skill.toString(), destiny(p).getString("target_skill"));

        var rule = game.server.getGameRules().getRule(ProgressionGameRules.HIDDEN_UNIQUE_DESTINIES);
        // The rule is switched off inside try/finally, so it is back on for later tests on the
        // shared server even if the assertion fails.
        try {
            rule.set(false, game.server);
            PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(UniqueDestinyRequestPayload.CLAIM));
            assertTrue(frame().contains("Hidden unique destinies are disabled."));
        } finally {
            rule.set(true, game.server);
        }
    }

    /** Devours and scans reach the quests and the destiny only through mixins; their helpers are driven here. */
    @Test
    void devourAndScanHelpersCreditOncePerCreature() {
        ServerPlayer p = player();
        Game.launcher().line("learn tensura:predator");
        // A DEVOUR objective with target 3; only the helper calls below can credit it.
        setQuest(p, "basic", "ln_predator_appetite", "DEVOUR", 3, 0, 0);
        // The prey is killed first and has 60,000 EP; both devoured calls name this same creature.
        Zombie prey = kill(p, 60_000);
        fr.elnezo.tensuraprogression.skill.DevourFx.devoured(prey, p);
        fr.elnezo.tensuraprogression.skill.DevourFx.devoured(prey, p);
        assertEquals(1, quest(p, "basic").getInt("progress"), "one credit per creature");
        // The scanned zombie stays alive and gets 60,000 EP.
        Zombie seen = EntityType.ZOMBIE.create(p.level());
        seen.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(60_000);
        p.level().addFreshEntity(seen);
        // Two full begin, capture and end rounds on the same creature still leave one entry in
        // powerful_scans.
        for (int i = 0; i < 2; i++) {
            fr.elnezo.tensuraprogression.synthesis.ScanCaptureContext.begin(p, seen.getId());
            fr.elnezo.tensuraprogression.synthesis.ScanCaptureContext.capture(p, List.of("tensura:predator"));
            fr.elnezo.tensuraprogression.synthesis.ScanCaptureContext.end();
        }
        assertEquals(1, destiny(p).getList("powerful_scans", 8).size());
    }
}

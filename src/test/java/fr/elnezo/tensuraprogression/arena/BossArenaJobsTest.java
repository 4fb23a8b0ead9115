/*
 * Drives the boss arena end to end: key presses and clicks on the arena screen, raw request
 * payloads for requests the buttons hold back, damage through the game's hurt path, and ticks.
 * Results are read from the player's boss_arena compound, its message history, the last drawn
 * frame and the leaderboard's saved data. Each test joins a fresh client player at its own distant
 * overworld spot. Any config value or difficulty a test changes is restored in a finally block,
 * because every test in the run shares one game.
 */
package fr.elnezo.tensuraprogression.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.BossArenaRequestPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

/** Arena fight, Walpurgis, horde and the leaderboard, driven from the arena key and screen. */
class BossArenaJobsTest {
    /**
     * One booted game shared by every test and helper in this class.
     */
    private static final Launcher GAME = Game.launcher();

    static ServerLevel arena() {
        return GAME.server.getLevel(BossArenaManager.ARENA_LEVEL);
    }

    static CompoundTag data(ServerPlayer p) {
        // Arena state such as the active boss, the return point, wins and the horde wave sits
        // under boss_arena in the progress root. A missing compound reads as empty, so contains
        // checks also hold after a fight has been cleared.
        return PlayerProgressData.root(p).getCompound("boss_arena");
    }

    /** Translation keys of what the player was told, oldest first. */
    static List<String> told(ServerPlayer p) {
        List<String> keys = new ArrayList<>();
        // Only keyed component messages are kept, so the list can be compared against t(...) keys.
        // Literal notices are read from the frame through notice() instead.
        for (var m : p.getMessages()) if (m.text() instanceof MutableComponent c && c.getKey() != null) keys.add(c.getKey());
        return keys;
    }

    static String t(String key) {
        return "tensura_progression_addon." + key;
    }

    /** The arena key, as the player presses it with no screen open. */
    static void openArena() {
        // The tick after the key press lets the press be handled and a frame drawn before the
        // caller reads the screen or lastFrame.
        GAME.line("key key.tensura_progression_addon.boss_arena");
        GAME.line("tick");
    }

    /** A request as the screen sends it (for requests the screen's buttons hold back). */
    static void send(int action, String boss) {
        // Sends the request without going through the screen, so server-side refusals can be
        // checked even where the button would never send the request.
        PacketDistributor.sendToServer(new BossArenaRequestPayload(action, boss));
    }

    static String notice() {
        // Server refusals are read as the last line of the frame most recently drawn, so a tick
        // must run after the request.
        return GAME.lastFrame.get(GAME.lastFrame.size() - 1);
    }

    /** A hit from the player big enough to kill (the game posts hurt and death with the player as source). */
    static void kill(LivingEntity victim, ServerPlayer by) {
        // Clearing the invulnerability window means a victim hurt moments earlier still takes this
        // hit.
        victim.invulnerableTime = 0;
        victim.hurt(by.damageSources().playerAttack(by), 1.0E7F);
    }

    static Mob boss(ServerPlayer p) {
        // Looks the boss up in the arena level by the UUID stored under active_boss; the cast
        // assumes that entity is a Mob.
        return (Mob) arena().getEntity(data(p).getUUID("active_boss"));
    }

    /** Where a plain fight puts the player: 8 blocks toward -X from the cell centre, one block up. */
    static BlockPos fightCentre(ServerPlayer p) {
        // Undoes the start offset. For example, a player at x 88.5 and y 65 gives x 96.5 and y 64,
        // which is contained in the block (96, 64, z).
        return BlockPos.containing(p.getX() + 8, p.getY() - 1, p.getZ());
    }

    /** Blocks of the whole build volume that differ from the blueprint. */
    static int offBlueprint(BlockPos c, int style) {
        // Compares by reference across the whole extent-by-extent column from MIN_Y to MAX_Y.
        // Block states are shared canonical instances, so != here is a state comparison.
        int radius = ProgressionConfig.BOSS_ARENA_RADIUS.get(), extent = ArenaArchitecture.extent(radius), off = 0;
        for (int x = -extent; x <= extent; x++)
            for (int z = -extent; z <= extent; z++)
                for (int y = ArenaArchitecture.MIN_Y; y <= ArenaArchitecture.MAX_Y; y++)
                    if (arena().getBlockState(c.offset(x, y, z)) != ArenaArchitecture.at(x, y, z, radius, style)) off++;
        return off;
    }

    static ServerPlayer clientAt(double x, double z) {
        ServerPlayer p = Game.client();
        // The yaw of 45 set here is later overwritten by the fight start, which the test checks as
        // -90.
        p.teleportTo(GAME.server.overworld(), x, 70, z, java.util.Set.of(), 45F, 10F);
        return p;
    }

    /** Start fight on the boss the search leaves first. */
    static void startFromScreen(String search) {
        openArena();
        assertEquals("BossArenaScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        // The search narrows the list, and Start fight then uses the first boss that remains.
        GAME.line("click Search");
        GAME.line("type " + search);
        GAME.line("click Start fight");
    }

    @Test
    void aFightStartsFromTheScreenBuildsTheCellAndAWinPaysAndReturnsWithTheLoot() {
        // Each test starts at its own coordinates, so return points and cells of different tests
        // do not overlap.
        ServerPlayer p = clientAt(120.5, -340.5);
        int xp = p.totalExperience;
        openArena();
        assertTrue(GAME.lastFrame.contains("entity.tensura.charybdis") && GAME.lastFrame.contains("3.0M EP"), GAME.lastFrame.toString());
        GAME.line("click Search");
        // A search that matches nothing leaves no selection, so the Start fight click below must
        // do nothing.
        GAME.line("type zzz-none");
        GAME.line("tick");
        assertTrue(GAME.lastFrame.contains("No boss matches your search."));
        GAME.line("click Start fight");
        assertEquals(Level.OVERWORLD, p.level().dimension(), "no selection, no start");
        Minecraft.getInstance().setScreen(null);
        startFromScreen("ender");

        assertEquals(BossArenaManager.ARENA_LEVEL, p.level().dimension());
        assertNull(Minecraft.getInstance().screen, "entering the arena closes the screen");
        BlockPos c = fightCentre(p);
        // Cells sit on a 96-block grid along X with the floor centre at y 64, and a colosseum cell
        // matches the blueprint block for block.
        assertEquals(0, c.getX() % 96);
        assertEquals(64, c.getY());
        assertEquals(0, offBlueprint(c, ArenaArchitecture.COLOSSEUM));
        assertEquals(Blocks.SEA_LANTERN.defaultBlockState(), arena().getBlockState(c));
        // A yaw of -90 faces +X, toward the boss, which stands 8.5 blocks on the other side of the
        // centre at c.x + 8.5.
        assertEquals(-90F, p.getYRot());
        CompoundTag back = data(p).getCompound("return");
        assertEquals("minecraft:overworld", back.getString("dimension"));
        assertEquals(120.5, back.getDouble("x"));
        assertEquals(-340.5, back.getDouble("z"));
        Mob boss = boss(p);
        assertEquals("minecraft:ender_dragon", BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString());
        assertEquals(c.getX() + 8.5, boss.getX());
        assertEquals(p.getUUID().toString(), boss.getPersistentData().getString("tpa_arena_owner"));
        // While a fight runs, the screen shows the opponent in place of the boss list.
        openArena();
        assertTrue(GAME.lastFrame.contains("Fighting entity.minecraft.ender_dragon"));
        Minecraft.getInstance().setScreen(null);

        // Items lying in the cell are loot; the three eggs are expected in the inventory once the
        // player is returned.
        arena().addFreshEntity(new ItemEntity(arena(), c.getX() + 8.5, c.getY() + 1, c.getZ() + 0.5, new ItemStack(Items.DRAGON_EGG, 3)));
        int basic = PlayerProgressData.seals(p, QuestDifficulty.BASIC);
        // A first win over this type tells both victory keys, pays 2 BASIC seals and 60 XP,
        // records the type once in defeated (8 is the string tag type) and clears active_boss.
        kill(boss, p);
        assertTrue(told(p).containsAll(List.of(t("arena.victory"), t("arena.reward_first"))));
        assertEquals(1, data(p).getInt("wins"));
        assertEquals("minecraft:ender_dragon", data(p).getList("defeated", 8).getString(0));
        assertEquals(basic + 2, PlayerProgressData.seals(p, QuestDifficulty.BASIC));
        assertEquals(xp + 60, p.totalExperience);
        assertFalse(data(p).contains("active_boss"));
        // Serialises the leaderboard to check its entries list, whose elements are compounds (tag
        // type 10).
        CompoundTag board = Leaderboard.get(GAME.server).save(new CompoundTag(), null);
        assertTrue(board.getList("entries", 10).stream().map(CompoundTag.class::cast)
                .anyMatch(e -> e.getUUID("id").equals(p.getUUID()) && e.getInt("wins") == 1));

        // The return comes 300 ticks after the win: still inside at 280, back at the saved X and Z
        // by 320.
        GAME.line("tick 280");
        assertEquals(BossArenaManager.ARENA_LEVEL, p.level().dimension(), "still inside before 300 ticks");
        GAME.line("tick 40");
        assertEquals(Level.OVERWORLD, p.level().dimension());
        assertEquals(120.5, p.getX());
        assertEquals(-340.5, p.getZ());
        assertEquals(3, p.getInventory().countItem(Items.DRAGON_EGG), "the loot comes home");
        assertFalse(data(p).contains("return"));

        // Second start while the cooldown runs: the Start button is held back, and the server refuses it.
        openArena();
        // The screen shows the cooldown and holds the Start button back, so the refusal is checked
        // by sending the request directly.
        assertTrue(GAME.lastFrame.contains("Arena cooldown: 20min"));
        send(BossArenaRequestPayload.START, "minecraft:ender_dragon");
        GAME.line("tick");
        assertEquals("The arena is on cooldown for 20min.", notice());
        assertEquals(Level.OVERWORLD, p.level().dimension());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void startRefusalsLeaveAndTheOtherRewardBranches() {
        ServerPlayer p = clientAt(-77.5, 55.5);
        openArena();
        // A type outside the arena's boss list is refused, and so is LEAVE from outside.
        send(BossArenaRequestPayload.START, "minecraft:bat");
        GAME.line("tick");
        assertEquals("This boss cannot be fought in the arena.", notice());
        send(BossArenaRequestPayload.LEAVE, "");
        GAME.line("tick");
        assertEquals("You are not inside the arena.", notice());
        ProgressionConfig.BOSS_ARENA_ENABLED.set(false);
        try {
            send(BossArenaRequestPayload.START, "minecraft:ender_dragon");
            GAME.line("tick");
            assertEquals("The boss arena is disabled on this server.", notice());
        } finally {
            ProgressionConfig.BOSS_ARENA_ENABLED.set(true);
        }
        // A SYNC request only refreshes the screen's data and never moves the player.
        send(BossArenaRequestPayload.SYNC, "");
        GAME.line("tick");
        assertEquals(Level.OVERWORLD, p.level().dimension());

        int cooldown = ProgressionConfig.BOSS_ARENA_COOLDOWN_TICKS.get();
        // A zero cooldown lets this test start several fights in a row without being refused.
        ProgressionConfig.BOSS_ARENA_COOLDOWN_TICKS.set(0);
        try {
            // The screen opened at the start of the test is still up, so its button now starts a
            // fight.
            GAME.line("click Start fight");
            assertEquals(BossArenaManager.ARENA_LEVEL, p.level().dimension());
            BlockPos c = fightCentre(p);
            Mob first = boss(p);
            send(BossArenaRequestPayload.START, "minecraft:ender_dragon");
            GAME.line("tick");
            assertEquals("You are already inside the arena.", notice());
            // Leave from the screen: home at once, the boss gone, the cell no longer regenerated.
            GAME.line("click Leave the arena");
            assertEquals(Level.OVERWORLD, p.level().dimension());
            assertEquals(-77.5, p.getX());
            assertTrue(first.isRemoved());
            assertEquals(0, data(p).getInt("wins"));
            // The block is changed after leaving; it must still be dirt 40 ticks later.
            arena().setBlock(c, Blocks.DIRT.defaultBlockState(), 3);
            GAME.line("tick 40");
            assertEquals(Blocks.DIRT.defaultBlockState(), arena().getBlockState(c));

            // A second win over the same type pays one seal; 1,200,000 EP makes it HARD with 660 XP.
            Minecraft.getInstance().setScreen(null);
            startFromScreen("ender");
            kill(boss(p), p);
            send(BossArenaRequestPayload.LEAVE, "");
            GAME.line("tick");
            Minecraft.getInstance().setScreen(null);
            startFromScreen("ender");
            Mob strong = boss(p);
            // The boss's EP is the sum of the two maxima: 600,000 + 600,000 = 1,200,000.
            strong.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(600_000);
            strong.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(600_000);
            int hard = PlayerProgressData.seals(p, QuestDifficulty.HARD), xp = p.totalExperience;
            kill(strong, p);
            assertEquals(hard + 1, PlayerProgressData.seals(p, QuestDifficulty.HARD));
            assertEquals(xp + 660, p.totalExperience);
            // A repeat type pays the plain reward key rather than reward_first and does not add a
            // second defeated entry.
            assertEquals(t("arena.reward"), told(p).get(told(p).size() - 1));
            assertEquals(2, data(p).getInt("wins"));
            assertEquals(1, data(p).getList("defeated", 8).size());
            send(BossArenaRequestPayload.LEAVE, "");
            GAME.line("tick");

            // Rewards off: the win and the board still count, nothing is paid.
            ProgressionConfig.BOSS_ARENA_REWARDS.set(false);
            try {
                Minecraft.getInstance().setScreen(null);
                startFromScreen("ender");
                int basic = PlayerProgressData.seals(p, QuestDifficulty.BASIC);
                xp = p.totalExperience;
                kill(boss(p), p);
                // Wins are still counted with rewards off, while seals and XP stay unchanged.
                assertEquals(3, data(p).getInt("wins"));
                assertEquals(basic, PlayerProgressData.seals(p, QuestDifficulty.BASIC));
                assertEquals(xp, p.totalExperience);
            } finally {
                ProgressionConfig.BOSS_ARENA_REWARDS.set(true);
            }
            send(BossArenaRequestPayload.LEAVE, "");
            GAME.line("tick");
        } finally {
            ProgressionConfig.BOSS_ARENA_COOLDOWN_TICKS.set(cooldown);
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Test
    void aDeathInTheArenaSendsTheDropsHomeAndALogoutClearsTheFight() {
        ServerPlayer p = clientAt(300.5, 300.5);
        startFromScreen("ender");
        BlockPos c = fightCentre(p);
        Mob boss = boss(p);
        // The book is dropped on the player's side of the cell and is expected to move with the
        // other drops.
        ItemEntity drop = new ItemEntity(arena(), c.getX() - 8.5, c.getY() + 1, c.getZ() + 0.5, new ItemStack(Items.BOOK, 5));
        arena().addFreshEntity(drop);
        p.hurt(boss.damageSources().mobAttack(boss), 1000F);
        assertTrue(p.isDeadOrDying());
        // The death clears active_boss at once, while the boss and the items are handled a couple
        // of ticks later.
        assertFalse(data(p).contains("active_boss"));
        GAME.line("tick 3");
        assertTrue(boss.isRemoved(), "the cell is cleaned two ticks after the death");
        assertEquals(Level.OVERWORLD, drop.level().dimension(), "the drops go to the return point");
        assertEquals(300.5, drop.getX());
        assertTrue(data(p).contains("return"), "the return point stays in the data");

        ServerPlayer q = clientAt(-300.5, 300.5);
        startFromScreen("ender");
        Mob other = boss(q);
        BlockPos qc = fightCentre(q);
        ItemEntity loot = new ItemEntity(arena(), qc.getX() + 3.5, qc.getY() + 1, qc.getZ() + 0.5, new ItemStack(Items.BOOK, 3));
        arena().addFreshEntity(loot);
        // Holds the compound itself, so the checks made after the logout see what the logout left
        // in it.
        CompoundTag kept = data(q);
        // Logging out removes the boss and gives the loot to the player, but leaves the player in
        // the arena with the return point still stored.
        GAME.line("leave " + q.getGameProfile().getName());
        assertTrue(other.isRemoved());
        assertEquals(3, q.getInventory().countItem(Items.BOOK), "a logout collects the loot as leaving does");
        assertFalse(kept.contains("active_boss"));
        assertTrue(kept.contains("return"));
        assertEquals(BossArenaManager.ARENA_LEVEL, q.level().dimension(), "a logout does not move the player");
    }

    @Test
    void walpurgisChainsClaymanCarillonAndMilimAndPaysOnTheLast() {
        ServerPlayer p = clientAt(40.5, 40.5);
        openArena();
        GAME.line("click Walpurgis Night");
        assertEquals(BossArenaManager.ARENA_LEVEL, p.level().dimension());
        BlockPos c = fightCentre(p);
        // The Walpurgis cell uses its own blueprint, with crying obsidian at the centre.
        assertEquals(0, offBlueprint(c, ArenaArchitecture.WALPURGIS));
        assertEquals(Blocks.CRYING_OBSIDIAN.defaultBlockState(), arena().getBlockState(c));
        assertTrue(told(p).contains(t("walpurgis.begin")));
        int hard = PlayerProgressData.seals(p, QuestDifficulty.HARD), xp = p.totalExperience;
        List<String> fought = new ArrayList<>();
        for (int stage = 1; stage <= 3; stage++) {
            // Each stage is recorded before its boss dies, and wins stay at 0 until the chain
            // ends.
            assertEquals(stage, data(p).getInt("walpurgis_stage"));
            Mob boss = boss(p);
            fought.add(BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).getPath());
            assertEquals(0, data(p).getInt("wins"));
            kill(boss, p);
        }
        assertEquals(List.of("clayman", "carillon", "milim_nava"), fought);
        // Three stages produce two next-stage messages, one between each pair of bosses.
        assertEquals(2, told(p).stream().filter(t("walpurgis.next")::equals).count());
        assertEquals(1, data(p).getInt("wins"), "only the last boss pays the arena reward");
        assertEquals(1, data(p).getInt("walpurgis_wins"));
        assertFalse(data(p).contains("walpurgis_stage"));
        assertEquals(hard + 3, PlayerProgressData.seals(p, QuestDifficulty.HARD));
        // Pays 3 HARD seals and 60 + 2000 XP, then schedules the return through return_at.
        assertEquals(xp + 60 + 2000, p.totalExperience);
        assertTrue(data(p).contains("return_at"));
        send(BossArenaRequestPayload.LEAVE, "");
        GAME.line("tick");
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * A horde mob is any live Mob in the arena whose tpa_horde_owner tag equals this player's UUID
     * string.
     */
    static List<Mob> horde(ServerPlayer p) {
        List<Mob> mobs = new ArrayList<>();
        for (Entity e : arena().getAllEntities())
            if (e instanceof Mob m && m.isAlive() && p.getUUID().toString().equals(e.getPersistentData().getString("tpa_horde_owner"))) mobs.add(m);
        return mobs;
    }

    static List<Mob> nextWave(ServerPlayer p) {
        // Ticks at most 200 times until a wave appears; after that it returns whatever is present,
        // which may be an empty list.
        for (int i = 0; i < 200 && horde(p).isEmpty(); i++) GAME.line("tick");
        return horde(p);
    }

    @Test
    void aHordeRunsTenWavesOnTheRingWithElitesRewardsAndTheBestWaveOnTheBoard() {
        ServerPlayer p = clientAt(-500.5, -500.5);
        // The large health pool keeps ten waves targeting the player from ending the run early.
        p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100_000);
        p.setHealth(100_000);
        CompoundTag chronicle = new CompoundTag(); // a finished chronicle: the host creatures' kills pay no chapter seals here
        chronicle.putInt("chapter", fr.elnezo.tensuraprogression.quest.ChronicleManager.CHAPTERS.size());
        PlayerProgressData.root(p).put("chronicle", chronicle);
        openArena();
        GAME.line("click Horde Defense");
        assertEquals(BossArenaManager.ARENA_LEVEL, p.level().dimension());
        // Unlike a plain fight, the horde puts the player straight above the centre block, so no
        // +8 offset applies.
        BlockPos c = BlockPos.containing(p.getX(), p.getY() - 1, p.getZ());
        assertEquals(0, offBlueprint(c, ArenaArchitecture.COLOSSEUM));
        int basic = PlayerProgressData.seals(p, QuestDifficulty.BASIC), medium = PlayerProgressData.seals(p, QuestDifficulty.MEDIUM),
                hard = PlayerProgressData.seals(p, QuestDifficulty.HARD), xp = p.totalExperience;
        // Ordinary mobs spawn within one block of a ring four blocks inside the arena radius,
        // while elites spawn at the centre.
        int ring = ProgressionConfig.BOSS_ARENA_RADIUS.get() - 4;
        for (int wave = 1; wave <= 10; wave++) {
            List<Mob> mobs = nextWave(p);
            assertEquals(wave, data(p).getInt("horde_wave"));
            boolean eliteWave = wave == 5 || wave == 10;
            // For example, wave 5 has 3 + 10 + 1 = 14 mobs and wave 10 has 3 + 20 + 1 = 24.
            assertEquals(3 + 2 * wave + (eliteWave ? 1 : 0), mobs.size(), "wave " + wave);
            assertTrue(mobs.stream().allMatch(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getNamespace().equals("tensura")), "the host's creatures, by their EP");
            for (Mob m : mobs) {
                assertEquals(p, m.getTarget());
                assertEquals(c.getY() + 1, m.getY());
                // The distance is measured from the middle of block c, hence the 0.5 offsets.
                double d = Math.hypot(m.getX() - c.getX() - 0.5, m.getZ() - c.getZ() - 0.5);
                boolean elite = m.hasEffect(MobEffects.GLOWING);
                assertTrue(elite ? d < 0.01 : Math.abs(d - ring) < 1, "wave " + wave + " at " + d);
                if (elite) assertEquals("Elite " + m.getType().getDescription().getString(), m.getCustomName().getString());
            }
            // Each elite wave has exactly one mob with resistance, and it is the glowing, renamed
            // one.
            assertEquals(eliteWave ? 1 : 0, mobs.stream().filter(m -> m.hasEffect(MobEffects.DAMAGE_RESISTANCE)).count());
            for (Mob m : mobs) kill(m, p);
            // The 20-tick pause lets the cleared wave be counted before nextWave waits for the
            // next one.
            GAME.line("tick 20");
        }
        assertTrue(told(p).contains(t("horde.victory")));
        assertEquals(10, data(p).getInt("horde_best"));
        assertFalse(data(p).contains("horde_wave"));
        assertTrue(data(p).contains("return_at"));
        // After ten fully killed waves, the seals and 40 * 55 XP are paid and horde_best becomes
        // 10.
        assertEquals(basic + 2, PlayerProgressData.seals(p, QuestDifficulty.BASIC));
        assertEquals(medium + 2, PlayerProgressData.seals(p, QuestDifficulty.MEDIUM));
        assertEquals(hard + 1, PlayerProgressData.seals(p, QuestDifficulty.HARD));
        assertEquals(xp + 40 * 55, p.totalExperience);
        CompoundTag board = Leaderboard.get(GAME.server).save(new CompoundTag(), null);
        assertTrue(board.getList("entries", 10).stream().map(CompoundTag.class::cast)
                .anyMatch(e -> e.getUUID("id").equals(p.getUUID()) && e.getInt("horde") == 10));
        // The 320 ticks cover the scheduled return, after which the horde cooldown is shown.
        GAME.line("tick 320");
        assertEquals(Level.OVERWORLD, p.level().dimension());
        // The horde cooldown (real minutes) holds back the next run.
        openArena();
        assertTrue(GAME.lastFrame.contains("Horde cooldown: 1h 00min"));
        send(BossArenaRequestPayload.HORDE, "");
        GAME.line("tick");
        assertEquals("Horde defense is on cooldown for 1h 00min.", notice());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void hordeRefusesPeacefulPaysNoWaveNotFullyKilledAndEndsOnDeath() {
        ServerPlayer p = clientAt(700.5, 700.5);
        // Peaceful refuses the start with a notice; NORMAL is restored in the finally block
        // because the game is shared.
        GAME.server.setDifficulty(Difficulty.PEACEFUL, true);
        try {
            openArena();
            GAME.line("click Horde Defense");
            assertEquals("Horde defense cannot start on Peaceful difficulty.", notice());
            assertEquals(Level.OVERWORLD, p.level().dimension());
        } finally {
            GAME.server.setDifficulty(Difficulty.NORMAL, true);
        }
        // The screen stays open after the refusal, so the same button now starts the run.
        GAME.line("click Horde Defense");
        List<Mob> mobs = nextWave(p);
        // A discarded mob is not a kill, so wave 1 pays nothing and horde_best stays 0.
        mobs.get(0).discard();
        for (Mob m : mobs.subList(1, mobs.size())) kill(m, p);
        List<Mob> second = nextWave(p);
        assertTrue(told(p).contains(t("horde.no_reward")));
        assertFalse(told(p).contains(t("horde.reward")));
        assertEquals(0, data(p).getInt("horde_best"));
        // The second wave still comes, with 3 + 2 * 2 = 7 mobs.
        assertEquals(7, second.size());
        // A death ends the run and clears horde_wave, and the live wave is removed a few ticks
        // later.
        p.hurt(second.get(0).damageSources().mobAttack(second.get(0)), 1000F);
        assertTrue(told(p).contains(t("horde.defeat")));
        assertFalse(data(p).contains("horde_wave"));
        GAME.line("tick 3");
        assertTrue(horde(p).isEmpty(), "the wave is cleaned up after the death");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void theLeaderboardIsSavedInTheOverworldAndEveryStateShowsTheTopFive() {
        Leaderboard board = Leaderboard.get(GAME.server);
        List<ServerPlayer> ranked = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ServerPlayer o = Game.other();
            ranked.add(o);
            // Records as the horde and fight rewards make them: best waves far above any real run.
            board.recordHorde(o, 1000 + i / 2);
            for (int w = 0; w <= i % 2; w++) board.recordBossWin(o);
        }
        board.recordHorde(ranked.get(5), 3); // a weaker run never lowers the best
        // Saving and then unloading forces the next get to read the board back from disk as a new
        // instance.
        GAME.server.overworld().getDataStorage().save();
        GAME.server.overworld().getDataStorage().unloadAll();
        Leaderboard reloaded = Leaderboard.get(GAME.server);
        assertTrue(reloaded != board);
        List<String> expected = new ArrayList<>();
        // Ranked by best wave, then by boss wins: (1002, 2), (1002, 1), (1001, 2), (1001, 1),
        // (1000, 2). Player 0 with (1000, 1) drops out of the top five.
        for (int i : new int[] {5, 4, 3, 2, 1}) {
            ServerPlayer o = ranked.get(i);
            expected.add(o.getGameProfile().getName() + "|" + (1000 + i / 2) + "|" + (1 + i % 2));
        }
        assertEquals(expected, reloaded.top(5));

        // A client player is needed for the screen to render the ranking line.
        Game.client();
        openArena();
        String rank = GAME.lastFrame.stream().filter(s -> s.startsWith("Ranking:")).findFirst().orElseThrow();
        assertTrue(rank.startsWith("Ranking:  1. " + ranked.get(5).getGameProfile().getName() + " (best wave 1002, 2 boss wins)"), rank);
        assertFalse(rank.contains(ranked.get(0).getGameProfile().getName() + " "), "only five rows");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void theArenaRefusesBlockChangesAndItsActiveCellRegenerates() {
        ServerPlayer p = clientAt(900.5, -900.5);
        startFromScreen("ender");
        // The floor block under the player is the test target for breaking and interaction.
        BlockPos c = fightCentre(p), floor = p.blockPosition().below();
        var lantern = arena().getBlockState(floor);
        Mob boss = boss(p);
        // A survival player cannot break or place; fluids, explosions, griefing, mobs and fire items change nothing.
        GAME.line("break ~ ~-1 ~");
        assertEquals(lantern, arena().getBlockState(floor));
        GAME.line("place minecraft:dirt ~ ~1 ~2");
        assertEquals(Blocks.AIR.defaultBlockState(), arena().getBlockState(p.blockPosition().offset(0, 1, 2)));
        // In the arena, a fluid placement is turned back into the old state, and a detonation's
        // block list is emptied.
        var fluid = Launcher.post(new BlockEvent.FluidPlaceBlockEvent(arena(), floor, floor.above(), lantern, Blocks.COBBLESTONE.defaultBlockState()));
        assertEquals(lantern, fluid.getNewState());
        List<BlockPos> blown = new ArrayList<>(List.of(floor, c));
        Launcher.post(new ExplosionEvent.Detonate(arena(), blown));
        assertTrue(blown.isEmpty());
        List<BlockPos> outside = new ArrayList<>(List.of(BlockPos.ZERO));
        Launcher.post(new ExplosionEvent.Detonate(GAME.server.overworld(), outside));
        assertEquals(1, outside.size(), "only the arena level is protected");
        // Mob griefing is denied and block destruction by living entities is cancelled inside the
        // arena.
        assertFalse(Launcher.post(new EntityMobGriefingEvent(boss, true)).canGrief());
        assertTrue(Launcher.post(new LivingDestroyBlockEvent(boss, c, arena().getBlockState(c))).isCanceled());
        // Right-clicks with buckets and fire items are cancelled, while an ordinary item such as a
        // book is allowed.
        for (var item : List.of(Items.BUCKET, Items.FLINT_AND_STEEL, Items.FIRE_CHARGE)) {
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            assertTrue(Launcher.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, floor, Direction.UP)).isCanceled());
        }
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
        assertFalse(Launcher.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, floor, Direction.UP)).isCanceled());

        // Creative alone is not enough; a creative op may break, and the active cell puts the block back.
        p.getAbilities().instabuild = true;
        try {
            GAME.line("break ~ ~-1 ~");
            assertEquals(lantern, arena().getBlockState(floor));
            // Only once the player is also an operator does breaking succeed and a bucket
            // right-click go through.
            GAME.line("op " + p.getGameProfile().getName());
            GAME.line("break ~ ~-1 ~");
            assertEquals(Blocks.AIR.defaultBlockState(), arena().getBlockState(floor));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
            assertFalse(Launcher.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, floor, Direction.UP)).isCanceled());
            arena().setBlock(c.offset(3, 5, 3), Blocks.DIRT.defaultBlockState(), 3);
            // Within 35 ticks, the active cell restores both the broken floor and the dirt placed
            // inside the build volume.
            GAME.line("tick 35");
            assertEquals(lantern, arena().getBlockState(floor));
            assertEquals(0, offBlueprint(c, ArenaArchitecture.COLOSSEUM));
        } finally {
            p.getAbilities().instabuild = false;
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        // Leaving ends the fight, so the next test starts with this player out of the arena.
        send(BossArenaRequestPayload.LEAVE, "");
        GAME.line("tick");
        Minecraft.getInstance().setScreen(null);
    }
}

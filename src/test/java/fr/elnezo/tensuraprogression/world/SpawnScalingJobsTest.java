/*
 * Checks EP-based spawn scaling on a running server. Natural mobs that join near a strong player
 * must get their EP, max health and attack raised once. The SpawnScaling helpers must give the
 * expected density and spawn-weight multipliers and nearest-player lookups. The helpers here place
 * the client player at a chosen x, set its EP with a launcher line, create zombies by command or
 * through EntityType.create with the NATURAL spawn type, and toggle the EP_SCALED_MOB_STATS rule.
 * The tests share one server, so each works in its own x range (120000, 122000, 124000) and puts
 * rules back in finally blocks.
 */
package fr.elnezo.tensuraprogression.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class SpawnScalingJobsTest {

    /**
     * Moves the client player to the middle of block (x, 64, 0) and issues a set ep line. The
     * double concatenates with a decimal, for example set ep 100000.0. The second test changes the
     * same player's EP again with this command.
     */
    private static ServerPlayer playerWithEp(int x, double ep) {
        ServerPlayer p = Game.client();
        p.teleportTo(x + 0.5, 64, 0.5);
        Game.launcher().line("set ep " + ep);
        return p;
    }

    private static Zombie zombieAt(ServerLevel level, int x) {
        // Searches the one-block box at (x, 64, 3) grown by 1 on every side, so 3x3x3 blocks. A
        // zombie summoned at x + 0.5, 3.5 falls inside, while one 10 blocks further along stays
        // out. get(0) throws when nothing is found, so a failed summon shows up as an exception.
        return level.getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(x, 64, 3)).inflate(1)).get(0);
    }

    /** A mob made by the game's natural spawn path (created, finalized NATURAL, configured) and then added. */
    private static Zombie naturalZombie(ServerLevel level, int x, double ep) {
        // The consumer runs before the mob is added, so the mob already carries its EP (the
        // MAX_MAGICULE base and the stored magicule) when the join handling sees it. NATURAL marks
        // it as a natural spawn, and the two false flags leave the spawn height unshifted.
        Zombie z = EntityType.ZOMBIE.create(level, mob -> {
            mob.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(ep);
            TensuraStorages.getExistenceFrom(mob).setMagicule(ep);
        }, new BlockPos(x, 64, 3), MobSpawnType.NATURAL, false, false);
        // Adding the entity fires the join event, so the zombie returned here has already gone
        // through any scaling.
        level.addFreshEntity(z);
        return z;
    }

    private static void rule(Launcher game, boolean on) {
        // Sets the boolean rule on the shared server. Each test that turns it on turns it back off
        // in finally, so later tests see it off.
        game.server.getGameRules().getRule(ProgressionGameRules.EP_SCALED_MOB_STATS).set(on, game.server);
    }

    @Test
    void aNaturalMobJoiningNearAStrongPlayerIsScaledOnce() {
        Launcher game = Game.launcher();
        ServerPlayer p = playerWithEp(120000, 100_000);
        rule(game, true);
        try {
            // Only the first summon carries the natural argument. The second, 10 blocks away, is
            // the unscaled baseline for health and attack.
            game.line("summon minecraft:zombie 120000.5 64 3.5 natural");
            game.line("summon minecraft:zombie 120010.5 64 3.5");
            Zombie natural = zombieAt(p.serverLevel(), 120000);
            Zombie summoned = zombieAt(p.serverLevel(), 120010);
            // Ratio 100000 / 1: every boost at its cap (health x1.5, attack x1.25).
            assertEquals(30.0F, natural.getMaxHealth(), 1e-4);
            // Current health equals the raised maximum, so scaling refills health as well as
            // raising the cap.
            assertEquals(30.0F, natural.getHealth(), 1e-4);
            // Attack is compared with the baseline zombie rather than a fixed number, so the check
            // doesn't depend on the zombie's default attack value.
            assertEquals(summoned.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() * 1.25,
                    natural.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue(), 1e-6);
            assertEquals(20.0F, summoned.getMaxHealth(), 1e-4);
            // This persistent-data flag is what marks a mob as already scaled.
            assertTrue(natural.getPersistentData().getBoolean("tensura_progression_ep_scaled"));
            // Joining again (marked) scales nothing more.
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(natural, natural.level(), false));
            // The join event is reposted by hand. The flag must keep max health at 30 instead of
            // scaling again to 45 (30 x 1.5).
            assertEquals(30.0F, natural.getMaxHealth(), 1e-4);
        } finally {
            rule(game, false);
        }
    }

    @Test
    void scalingFollowsTheLogOfTheRatioAndRefusesWeakPlayersWeakerThanTheMobOrTheRuleOff() {
        Launcher game = Game.launcher();
        ServerPlayer p = playerWithEp(122000, 50_000);
        ServerLevel level = p.serverLevel();
        rule(game, true);
        try {
            // Ratio 10: EP x4/3, health x7/6, attack x13/12.
            Zombie z = naturalZombie(level, 122000, 5_000);
            IExistence e = TensuraStorages.getExistenceFrom(z);
            // The ratio is 50,000 / 5,000 = 10. Both the attribute base and the stored magicule
            // must end at 5,000 x 4/3 ≈ 6,666.67, so the scaling has to write both values.
            assertEquals(5_000 * 4.0 / 3.0, z.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue(), 1e-6);
            assertEquals(5_000 * 4.0 / 3.0, e.getMagicule(), 1e-6);
            // Max health must be 20 x 7/6 ≈ 23.33. The 1e-4 tolerance allows for the float that
            // getMaxHealth returns.
            assertEquals(20.0 * 7.0 / 6.0, z.getMaxHealth(), 1e-4);
            // A mob as strong as the player is left alone.
            assertEquals(20.0F, naturalZombie(level, 122002, 50_000).getMaxHealth(), 1e-4);
            // Below the first scaled tier (25,000 EP) nothing is scaled.
            game.line("set ep 24000");
            // At 24,000 player EP the ratio to a 10-EP mob is 2,400. Only the tier floor can
            // explain the unscaled 20.
            assertEquals(20.0F, naturalZombie(level, 122004, 10).getMaxHealth(), 1e-4);
            // EP is restored before the rule is switched off, so in the last assert the rule is
            // the only reason nothing is scaled, at a ratio of 5,000.
            game.line("set ep 50000");
            rule(game, false);
            assertEquals(20.0F, naturalZombie(level, 122006, 10).getMaxHealth(), 1e-4);
        } finally {
            rule(game, false);
        }
    }

    @Test
    void densityAndSpawnWeightRules() {
        // Density rises in steps by player EP tier, and 24,999 sits just below the 25,000 floor.
        // The deltas of 0 demand exactly these constants.
        assertEquals(1.00, SpawnScaling.densityMultiplier(24_999), 0);
        assertEquals(1.15, SpawnScaling.densityMultiplier(25_000), 0);
        assertEquals(1.35, SpawnScaling.densityMultiplier(150_000), 0);
        assertEquals(1.60, SpawnScaling.densityMultiplier(500_000), 0);
        assertEquals(1.85, SpawnScaling.densityMultiplier(1_000_000), 0);
        assertEquals(2.00, SpawnScaling.densityMultiplier(5_000_000), 0);
        // Weak players and unknown mobs keep weight 1.
        assertEquals(1.0, SpawnScaling.spawnWeightMultiplier(24_000, 50_000, false), 0);
        // A mob EP of -1 marks an unknown mob, and it must give the neutral weight of 1.
        assertEquals(1.0, SpawnScaling.spawnWeightMultiplier(100_000, -1, false), 0);
        // Player at 100,000: band 10,000..30,000 up to x3, linear inside.
        assertEquals(1.0, SpawnScaling.spawnWeightMultiplier(100_000, 10_000, false), 0);
        // 20,000 is halfway through the 10,000..30,000 band, so the weight is halfway from 1 to 3:
        // 1 + 2 x 10,000 / 20,000 = 2. This value comes from a division and gets a 1e-9 tolerance,
        // while the band ends compare exactly.
        assertEquals(2.0, SpawnScaling.spawnWeightMultiplier(100_000, 20_000, false), 1e-9);
        assertEquals(3.0, SpawnScaling.spawnWeightMultiplier(100_000, 30_000, false), 0);
        // Other tiers give other results: 500,000 against a 2,000,000 player must give 6, and
        // 3,000 against a 30,000 player must give 1.25.
        assertEquals(6.0, SpawnScaling.spawnWeightMultiplier(2_000_000, 500_000, false), 0);
        assertEquals(1.25, SpawnScaling.spawnWeightMultiplier(30_000, 3_000, false), 1e-9);
        // Otherworlders use the flat table.
        assertEquals(1.5, SpawnScaling.spawnWeightMultiplier(30_000, 0, true), 0);
        // With the otherworlder flag the multiplier here depends on player EP alone: 30,000 gives
        // 1.5, 50,000 gives 2 and 1,000,000 gives 5, with the mob EP always 0.
        assertEquals(2.0, SpawnScaling.spawnWeightMultiplier(50_000, 0, true), 0);
        assertEquals(5.0, SpawnScaling.spawnWeightMultiplier(1_000_000, 0, true), 0);
    }

    @Test
    void theNearestPlayerOfAChunkIsWithinTheRadiusAndNotASpectator() {
        Launcher game = Game.launcher();
        ServerPlayer p = playerWithEp(124000, 1_000);
        ServerLevel level = p.serverLevel();
        // This handle is kept so the radius can be reset to 96 at the end. The first two lookups
        // assume 96 is the radius in force when the test starts.
        GameRules.IntegerValue radius = game.server.getGameRules().getRule(ProgressionGameRules.EP_SCALED_SPAWN_RADIUS);
        // Chunk 7750 has its middle at 124008; 96 blocks away is still inside (inclusive).
        p.teleportTo(124008.0 + 96, 64, 8.0);
        // Chunk x 7750 spans blocks 124000..124015 (7750 x 16), so its middle is 124008. With z at
        // 8, the player at 124104 is exactly 96 blocks away, and a distance equal to the radius
        // still counts.
        assertSame(p, SpawnScaling.nearestProgressionPlayer(level, new ChunkPos(7750, 0)));
        p.teleportTo(124008.0 + 97, 64, 8.0);
        // One more block, 97 away, puts the player outside the radius, and no player is found.
        assertNull(SpawnScaling.nearestProgressionPlayer(level, new ChunkPos(7750, 0)));
        // A radius of 200 brings the same player back inside, so the lookup must read the rule on
        // each call.
        radius.set(200, game.server);
        try {
            assertSame(p, SpawnScaling.nearestProgressionPlayer(level, new ChunkPos(7750, 0)));
            // A spectator must be skipped by both the chunk form and the coordinate form of the
            // lookup.
            p.setSpectator(true);
            assertNull(SpawnScaling.nearestProgressionPlayer(level, new ChunkPos(7750, 0)));
            assertNull(SpawnScaling.nearestProgressionPlayer(level, 124008, 64, 8));
        } finally {
            // Resetting both in finally keeps the shared player and rule as other tests expect,
            // even when an assert fails.
            p.setSpectator(false);
            radius.set(96, game.server);
        }
        // Negative energy counts as 0 EP.
        TensuraStorages.getExistenceFrom(p).setMagicule(-5_000);
        // A negative magicule is written straight into the player's storage, and playerEp must
        // floor it at 0.
        assertEquals(0.0, SpawnScaling.playerEp(p), 0);
    }
}

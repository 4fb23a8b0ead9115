/*
 * Adds an extra monster spawn pass per chunk for players with high enough EP, and during that pass
 * only reweights which mob type is picked by comparing player EP with each candidate's EP. The two
 * injections are linked by POWERFUL_BONUS_PASS: the spawnForChunk hook sets it around its nested
 * spawnCategoryForChunk call, and the getRandomSpawnMobAt hook changes the pick only while it is
 * set. Ordinary vanilla passes therefore keep vanilla selection, and both hooks do nothing unless
 * the scaled-spawns game rule is on.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.world.ProgressionGameRules;
import fr.elnezo.tensuraprogression.world.SpawnScaling;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {
	/**
	 * Divisor in the per-chunk monster cap formula; with 289 spawnable chunks the cap equals the
	 * category's plain per-chunk maximum.
	 */
	private static final int VANILLA_SPAWN_AREA = 289;
	/**
	 * True on this thread only while the bonus pass runs; remove() in the finally block returns it
	 * to the initial false.
	 */
	private static final ThreadLocal<Boolean> POWERFUL_BONUS_PASS = ThreadLocal.withInitial(() -> false);

	/**
	 * Calls vanilla's private mobsAt; this body never runs because Mixin links the call to the
	 * real method.
	 */
	@Shadow
	private static WeightedRandomList<MobSpawnSettings.SpawnerData> mobsAt(
			ServerLevel level,
			StructureManager structureManager,
			ChunkGenerator chunkGenerator,
			MobCategory mobCategory,
			BlockPos pos,
			@Nullable Holder<Biome> biome
	) {
		throw new AssertionError();
	}

	@Inject(method = "getRandomSpawnMobAt", at = @At("RETURN"), cancellable = true)
	private static void scaleSpawnSelection(
			ServerLevel level,
			StructureManager structureManager,
			ChunkGenerator chunkGenerator,
			MobCategory mobCategory,
			RandomSource random,
			BlockPos pos,
			CallbackInfoReturnable<Optional<MobSpawnSettings.SpawnerData>> cir
	) {
		// Leaves the result alone when vanilla found no candidate, outside the bonus pass, or when
		// the rule is off.
		if (cir.getReturnValue().isEmpty() || !POWERFUL_BONUS_PASS.get() || !ProgressionGameRules.scaledSpawns(level)) {
			return;
		}
		Player player = SpawnScaling.nearestProgressionPlayer(level, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
		if (player == null) {
			return;
		}
		double playerEp = SpawnScaling.playerEp(player);
		// Below 25000 EP the vanilla pick stands even during the bonus pass.
		if (playerEp < 25000.0D) {
			return;
		}

		List<MobSpawnSettings.SpawnerData> original = mobsAt(level, structureManager, chunkGenerator, mobCategory, pos, level.getBiome(pos)).unwrap();
		if (original.isEmpty()) {
			return;
		}

		List<MobSpawnSettings.SpawnerData> scaled = new ArrayList<>(original.size());
		boolean changed = false;
		for (MobSpawnSettings.SpawnerData spawner : original) {
			double entityEp = SpawnScaling.baseEntityEp(level, spawner.type);
			double multiplier = SpawnScaling.spawnWeightMultiplier(playerEp, entityEp, SpawnScaling.isOtherworlder(level, spawner.type));
			int originalWeight = spawner.getWeight().asInt();
			// Clamps to 1..10000 so each candidate stays pickable: weight 100 times 0.004 rounds
			// to 0 and becomes 1, and times 150 gives 15000 and is capped at 10000.
			int newWeight = Math.max(1, Math.min(10000, (int) Math.round(originalWeight * multiplier)));
			changed |= newWeight != originalWeight;
			scaled.add(new MobSpawnSettings.SpawnerData(spawner.type, newWeight, spawner.minCount, spawner.maxCount));
		}

		if (changed) {
			// Rolls again over the scaled list and maps the pick back by position, so the caller
			// gets the original entry with its unscaled weight; when no weight changed, vanilla's
			// own roll is kept.
			cir.setReturnValue(WeightedRandomList.create(scaled).getRandom(random).map(pick -> original.get(scaled.indexOf(pick))));
		}
	}

	@Inject(method = "spawnForChunk", at = @At("RETURN"))
	private static void addEpScaledHostileDensity(
			ServerLevel level,
			LevelChunk chunk,
			NaturalSpawner.SpawnState spawnState,
			boolean spawnFriendlies,
			boolean spawnEnemies,
			boolean spawnAnimals,
			CallbackInfo ci
	) {
		if (!spawnEnemies || !ProgressionGameRules.scaledSpawns(level) || !ProgressionGameRules.scaledMobDensity(level)) {
			return;
		}

		ServerPlayer player = SpawnScaling.nearestProgressionPlayer(level, chunk.getPos());
		if (player == null) {
			return;
		}

		double multiplier = SpawnScaling.densityMultiplier(SpawnScaling.playerEp(player));
		double extraChance = multiplier - 1.0D;
		// The part of the multiplier above 1 is the per-call chance of a bonus pass: 1.3 gives 30
		// percent, and 2 or more always passes.
		if (extraChance <= 0.0D || level.getRandom().nextDouble() >= extraChance) {
			return;
		}

		int baseCap = MobCategory.MONSTER.getMaxInstancesPerChunk() * spawnState.getSpawnableChunkCount() / VANILLA_SPAWN_AREA;
		// Example: a base cap of 70 with multiplier 1.5 gives ceil(105) = 105, so the pass is
		// skipped once 105 monsters are counted.
		int targetCap = Math.max(baseCap, (int) Math.ceil(baseCap * multiplier));
		if (spawnState.getMobCategoryCounts().getInt(MobCategory.MONSTER) >= targetCap) {
			return;
		}

		NaturalSpawnerSpawnStateAccessor state = (NaturalSpawnerSpawnStateAccessor)spawnState;
		POWERFUL_BONUS_PASS.set(true);
		try {
			// Passes the spawn state's own canSpawn and afterSpawn checks through the accessor, so
			// bonus spawns obey the same checks and are added to the same counts as vanilla ones.
			NaturalSpawner.spawnCategoryForChunk(
					MobCategory.MONSTER,
					level,
					chunk,
					state::tensuraProgression$canSpawn,
					state::tensuraProgression$afterSpawn
			);
		} finally {
			POWERFUL_BONUS_PASS.remove();
		}
	}
}

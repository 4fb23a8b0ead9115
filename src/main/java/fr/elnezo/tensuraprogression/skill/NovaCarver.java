package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.arena.BossArenaManager;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.world.TensuraGameRules;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Spreads Nova destruction over several ticks (budget per tick). Before a chunk is touched,
 * Tensura's {@code SkillGriefEvent} is asked once, so block protection mods can refuse it;
 * every changed block is reported afterwards. Safe zones around the world spawn and player
 * respawn points are never touched.
 */
public final class NovaCarver
{
	/**
	 * Static holder only; all state lives in JOBS.
	 */
	private NovaCarver() {}

	/**
	 * Queued blocks. The carve queue is processed first, the scorch queue only after it,
	 * so scorching never touches blocks of the crater itself.
	 */
	private static final class Job
	{
		final ServerLevel level;
		final UUID owner;
		final ManasSkillInstance instance;
		final long[] queue;
		final long[] scorch;
		int nextQueue;
		int nextScorch;
		/** Cache chunkId → whether access was granted: limits repeated protection calls. */
		final Map<Long, Boolean> chunkAllowed = new HashMap<>();

		Job(ServerLevel level, UUID owner, ManasSkillInstance instance,
				long[] queue, long[] scorch)
		{
			this.level = level;
			this.owner = owner;
			this.instance = instance;
			this.queue = queue;
			this.scorch = scorch;
		}

		/**
		 * Zero means both arrays are used up, and the tick handler then drops the job.
		 */
		int remaining()
		{
			return (this.queue.length - this.nextQueue) + (this.scorch.length - this.nextScorch);
		}
	}

	/** Active queues, consumed by the tick handler. ServerTick runs on the main thread. */
	private static final List<Job> JOBS = new ArrayList<>();

	/** Block cap for a single cast. */
	public static final int MAX_BLOCKS = 200_000;

	/** Larger block cap for a single cast. */
	public static final int MAX_BLOCKS_FIVE = 450_000;

	/** Safety ceiling: aggregate queues coming from several volleys. */
	private static final int MAX_QUEUED = 900_000;

	/**
	 * Shared source for the scorch rolls: fire chance, and which of fire, magma, blackstone or
	 * basalt replaces a block.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * Destruction only outside the boss arena, if NOVA_BREAKS_BLOCKS is enabled and the
	 * world allows skill griefing.
	 */
	public static boolean allowed(ServerLevel level, LivingEntity entity, ManasSkillInstance instance, Vec3 center)
	{
		if (!ProgressionConfig.NOVA_BREAKS_BLOCKS.get()) return false;
		if (level.dimension().equals(BossArenaManager.ARENA_LEVEL)) return false;
		// Respects the Tensura gamerule.
		return TensuraGameRules.canSkillGrief(level);
	}

	/**
	 * Sums the unprocessed positions of all jobs, not their full array lengths.
	 */
	private static int queued()
	{
		int sum = 0;
		for (Job job : JOBS) sum += job.remaining();
		return sum;
	}

	/**
	 * JOBS is static, so jobs holding a stopped server's ServerLevel must not carry over into the
	 * next server started in the same process.
	 */
	public static void stop(ServerStoppedEvent event)
	{
		JOBS.clear();
	}

	public static void carve(ServerLevel level, LivingEntity entity, ManasSkillInstance instance,
			Vec3 from, Vec3 to, double surfaceRadius, double coreRadiusCap, int maxBlocks, @Nullable Vec3 protect)
	{
		// Checked only before a cast, so the total can go past MAX_QUEUED by up to one cast's
		// size.
		if (queued() >= MAX_QUEUED) return;

		Vec3 d = to.subtract(from);
		double length = d.length();
		if (length < 0.001) return;
		double dx = d.x / length;
		double dy = d.y / length;
		double dz = d.z / length;
		List<double[]> safe = safeZones(level);

		LongLinkedOpenHashSet toRemove = new LongLinkedOpenHashSet();
		LongLinkedOpenHashSet toScorch = new LongLinkedOpenHashSet();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

		/*
		 * Spherical crater around the end point. Its radius is limited by the cap passed
		 * in, by 40 blocks, and by a budget of 40% of the block cap.
		 */
		int coreBudget = maxBlocks * 2 / 5; // 40%: preserves blocks for the longer main body.
		// Solves the spheroid volume (4/3)πr³/√1.6 = coreBudget for r, because y is squashed by
		// √1.6. Example: maxBlocks 200_000 gives coreBudget 80_000 and r ≈ 28.9. 450_000 gives
		// 180_000 and r ≈ 37.9, both under the 40 cap.
		double coreRadiusByBudget = Math.cbrt((3d * coreBudget * Math.sqrt(1.6d)) / (4d * Math.PI));
		double coreRadius = Math.min(coreRadiusCap, Math.min(coreRadiusByBudget, 40d));
		if (coreRadius > 0.5)
		{
			// Two spare blocks plus the 1.5 shell keep the scorched rim inside the scanned cube.
			int extent = (int) Math.ceil(coreRadius) + 2;
			double coreSq = coreRadius * coreRadius;
			// Positions between coreSq and scanSq form the scorched shell.
			double scanSq = (coreRadius + 1.5d) * (coreRadius + 1.5d);
			for (int ox = -extent; ox <= extent; ox++)
			for (int oy = -extent; oy <= extent; oy++)
			for (int oz = -extent; oz <= extent; oz++)
			{
				// Oblate spheroid: the y offset weighs 1.6 times, so the crater is flatter.
				double distance = ox * ox + (oy * oy * 1.6d) + oz * oz;
				if (distance > scanSq) continue;
				cursor.set(Mth.floor(to.x + ox), Mth.floor(to.y + oy), Mth.floor(to.z + oz));
				if (shielded(cursor, protect, safe) || !level.isLoaded(cursor)
						|| level.getBlockState(cursor).isAir()) continue;
				if (distance <= coreSq)
				{
					// Once the core budget is full, further core positions are skipped rather than
					// scorched.
					if (toRemove.size() < coreBudget) toRemove.add(cursor.asLong());
				}
				else if (((ox + oy + oz) & 1) == 0) toScorch.add(cursor.asLong());
			}
		}

		/*
		 * Destruction cylinder along the path from start to end, with a scorched
		 * shell around it.
		 */
		// Two unit vectors perpendicular to the ray span the cylinder's cross-section.
		double ax = dz;
		double ay = 0;
		double az = -dx;
		double w = Math.sqrt(ax * ax + ay * ay + az * az);
		if (w < 0.0001)
		{
			ax = 0;
			ay = -dz;
			az = dy;
			w = Math.sqrt(ax * ax + ay * ay + az * az);
		}
		ax /= w;
		ay /= w;
		az /= w;
		// b = d × a, the second axis of the cross-section.
		double bx = dy * az - dz * ay;
		double by = dz * ax - dx * az;
		double bz = dx * ay - dy * ax;

		double remaining = Math.max(0, maxBlocks - toRemove.size());
		// Cylinder volume πr²·len spends what the core left over, with r at least 1.5 and at most
		// surfaceRadius. Example: 200_000 − 80_000 = 120_000 over a length of 100 gives r ≈ 19.5,
		// so the wide branch is used.
		double radius = Math.min(surfaceRadius, Math.max(1.5, Math.sqrt(remaining / (Math.PI * Math.max(1, length)))));
		double radius2 = radius * radius;
		double scatterRadius = radius + 1.6d;
		double scatterRadius2 = scatterRadius * scatterRadius;
		int scatterBudget = (int) (maxBlocks / 4L); // 25%: scorching is secondary.
		if (radius > 14d)
		{
			// For a wide cylinder, scanning the segment's bounding box filtered by distance
			// to the segment is cheaper than sampling cross-sections along the ray.
			int minX = Mth.floor(Math.min(from.x, to.x) - scatterRadius);
			int maxX = Mth.ceil(Math.max(from.x, to.x) + scatterRadius);
			int minY = Mth.floor(Math.min(from.y, to.y) - scatterRadius);
			int maxY = Mth.ceil(Math.max(from.y, to.y) + scatterRadius);
			int minZ = Mth.floor(Math.min(from.z, to.z) - scatterRadius);
			int maxZ = Mth.ceil(Math.max(from.z, to.z) + scatterRadius);
			// Y is clamped to the build height. Columns in chunks the level does not have are
			// skipped whole.
			int minBuildY = Math.max(minY, level.getMinBuildHeight());
			int maxBuildY = Math.min(maxY, level.getMaxBuildHeight() - 1);

			scan:
			for (int x = minX; x <= maxX && toRemove.size() < maxBlocks; x++)
			for (int z = minZ; z <= maxZ && toRemove.size() < maxBlocks; z++)
			{
				if (!level.hasChunk(x >> 4, z >> 4)) continue;
				for (int y = minBuildY; y <= maxBuildY; y++)
				{
					double ox = x + 0.5d - from.x;
					double oy = y + 0.5d - from.y;
					double oz = z + 0.5d - from.z;
					double along = ox * dx + oy * dy + oz * dz;
					// The projection onto the segment cuts both ends flat, with no rounded caps.
					if (along < 0 || along > length) continue;
					double tx = ox - dx * along;
					double ty = oy - dy * along;
					double tz = oz - dz * along;
					double d2 = tx * tx + ty * ty + tz * tz;
					if (d2 > scatterRadius2) continue;

					cursor.set(x, y, z);
					long posLong = cursor.asLong();
					if (toRemove.contains(posLong) || shielded(cursor, protect, safe)) continue;

					if (d2 <= radius2)
					{
						// Leaves all three loops once the removal cap is reached.
						if (toRemove.size() >= maxBlocks) break scan;
						if (!level.getBlockState(cursor).isAir()) toRemove.add(posLong);
					}
					else if (toScorch.size() < scatterBudget && ((x + y + z) & 1) == 0)
						toScorch.add(posLong);
				}
			}
		}
		else
		{
		// A step below one block keeps the sampled cross-sections from skipping cells. The
		// contains checks drop the duplicates this produces.
		double step = 0.55d;
		scan:
		for (double along = 0; along <= length; along += step)
		{
			if (toRemove.size() >= maxBlocks) break;
			double cx = from.x + dx * along;
			double cy = from.y + dy * along;
			double cz = from.z + dz * along;
			for (double t = -scatterRadius; t <= scatterRadius; t += step)
			for (double h = -scatterRadius; h <= scatterRadius; h += step)
			{
				double d2 = t * t + h * h;
				if (d2 > scatterRadius2) continue;
				cursor.set(Mth.floor(cx + ax * t + bx * h),
						Mth.floor(cy + ay * t + by * h),
						Mth.floor(cz + az * t + bz * h));
				long posLong = cursor.asLong();
				if (toRemove.contains(posLong)) continue;
				if (shielded(cursor, protect, safe) || !level.isLoaded(cursor)) continue;

				// Every non-air block inside the radius is removed, fluids included.
				if (d2 <= radius2)
				{
					if (toRemove.size() >= maxBlocks) break scan;
					if (!level.getBlockState(cursor).isAir()) toRemove.add(posLong);
				}
				else if (toScorch.size() < scatterBudget) toScorch.add(posLong);
			}
		}
		}
		// The core's scorch shell can overlap the cylinder's removals.
		toScorch.removeAll(toRemove); // We don't scorch a block that was destroyed.

		// If scorching is disabled, only the carve remains.
		if (!ProgressionConfig.NOVA_SCORCH.get()) toScorch.clear();

		if (toRemove.isEmpty() && toScorch.isEmpty()) return;
		// The owner is stored as a UUID and looked up again each tick. It may be absent by then,
		// and the events then receive null.
		JOBS.add(new Job(level, entity.getUUID(), instance, toRemove.toLongArray(), toScorch.toLongArray()));
	}

	/**
	 * Circles to protect, as {x, z, radius²}: the world spawn in the overworld and the
	 * respawn points of online players in this dimension. If radius ≤ 0, no safe zone
	 * is applied.
	 */
	private static List<double[]> safeZones(ServerLevel level)
	{
		int radius = ProgressionConfig.NOVA_PROTECT_RESPAWN.get();
		List<double[]> zones = new ArrayList<>();
		// Zones are vertical circles: they protect every height within the radius.
		if (radius <= 0) return zones;
		double radius2 = (double) radius * radius;

		if (level.dimension().equals(Level.OVERWORLD))
			zones.add(new double[]{level.getSharedSpawnPos().getX() + 0.5d,
					level.getSharedSpawnPos().getZ() + 0.5d, radius2});

		// Respawn/beds of connected players sharing this dimension.
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers())
		{
			BlockPos spawn = player.getRespawnPosition();
			if (spawn != null && player.getRespawnDimension().equals(level.dimension()))
				zones.add(new double[]{spawn.getX() + 0.5d, spawn.getZ() + 0.5d, radius2});
		}
		return zones;
	}

	private static boolean shielded(BlockPos pos, @Nullable Vec3 protect, List<double[]> zones)
	{
		for (double[] zone : zones)
		{
			double ox = pos.getX() + 0.5d - zone[0];
			double oz = pos.getZ() + 0.5d - zone[1];
			// Strict comparison, so a block exactly on the radius is not shielded.
			if ((ox * ox) + (oz * oz) < zone[2]) return true;
		}
		if (protect == null) return false;
		// Column of radius 2.6 below the protected point (up to 2.5 blocks above it).
		double ox = pos.getX() + 0.5d - protect.x;
		double oz = pos.getZ() + 0.5d - protect.z;
		// 6.76 is 2.6². The column has no lower bound.
		return (ox * ox) + (oz * oz) < 6.760000000000001 && pos.getY() < protect.y + 2.5d;
	}

	/** Processes queues: mutates a batch of blocks per tick, never more, to spare TPS. */
	public static void tick(ServerTickEvent.Post event)
	{
		if (JOBS.isEmpty()) return;
		int budget = ProgressionConfig.NOVA_BLOCKS_PER_TICK.get();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		Iterator<Job> iterator = JOBS.iterator();
		// Jobs run in list order. An unfinished job uses up the budget, so later jobs wait for it.
		while (iterator.hasNext() && budget > 0)
		{
			Job job = iterator.next();
			ServerLevel level = job.level;
			// Drop jobs whose level is no longer the one the server holds.
			if (event.getServer().getLevel(level.dimension()) != level)
			{
				iterator.remove();
				continue;
			}
			LivingEntity entity = level.getEntity(job.owner) instanceof LivingEntity living ? living : null;

			// Phase 1: carve.
			while (budget > 0 && job.nextQueue < job.queue.length)
			{
				// A position that is skipped still costs one unit of budget.
				BlockPos pos = cursor.set(job.queue[job.nextQueue++]).immutable();
				budget--;
				if (!editable(job, level, entity, pos)) continue;
				// Flag 3 both notifies neighbours and sends the change to clients.
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
				TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
						.grief(job.instance, level, entity, pos.getX(), pos.getY(), pos.getZ());
			}
			// Phase 2: scorch, only once the pit has been dug.
			while (budget > 0 && job.nextQueue >= job.queue.length && job.nextScorch < job.scorch.length)
			{
				BlockPos pos = cursor.set(job.scorch[job.nextScorch++]).immutable();
				// The budget may go negative here, and that simply ends the loop.
				budget -= 2; // Heavier pass: two units of budget.
				scorch(job, level, entity, pos);
			}
			if (job.remaining() == 0) iterator.remove();
		}
	}

	/**
	 * Scorches one position: air above a sturdy floor may catch fire (30%); flammable
	 * blocks and leaves become fire or air; solid blocks may turn into magma, blackstone
	 * or basalt; other non-fluid blocks are removed.
	 */
	private static void scorch(Job job, ServerLevel level, @Nullable LivingEntity entity, BlockPos pos)
	{
		if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return;
		BlockState state = level.getBlockState(pos);

		// Air: occasional fire on a sturdy floor.
		if (state.isAir())
		{
			BlockPos below = pos.below();
			if (RANDOM.nextFloat() < 0.30f
					&& level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
					&& chunkOk(job, level, entity, pos))
			{
				level.setBlock(pos, BaseFireBlock.getState(level, pos), 3);
				TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
						.grief(job.instance, level, entity, pos.getX(), pos.getY(), pos.getZ());
			}
			return;
		}
		// Fluids, unbreakable blocks and block entities are left alone.
		if (!editable(job, level, entity, pos) || !state.getFluidState().isEmpty()) return;

		if (state.isFlammable(level, pos, Direction.UP) || state.is(BlockTags.LEAVES))
			// Flammable blocks: half fire, half air.
			level.setBlock(pos, RANDOM.nextFloat() < 0.50f ? BaseFireBlock.getState(level, pos)
					: Blocks.AIR.defaultBlockState(), 3);
		else if (state.isSolid())
		{
			float pick = RANDOM.nextFloat();
			if (pick < 0.18f) level.setBlock(pos, Blocks.MAGMA_BLOCK.defaultBlockState(), 3);
			else if (pick < 0.50f) level.setBlock(pos, Blocks.BLACKSTONE.defaultBlockState(), 3);
			else if (pick < 0.62f) level.setBlock(pos, Blocks.BASALT.defaultBlockState(), 3);
			else return; // The rest stays untouched.
		}
		else
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3); // Non-solid blocks are removed.
		TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
				.grief(job.instance, level, entity, pos.getX(), pos.getY(), pos.getZ());
	}

	/** Whether a block may be changed: loaded, breakable, no block entity, and its chunk allowed. */
	private static boolean editable(Job job, ServerLevel level, @Nullable LivingEntity entity, BlockPos pos)
	{
		if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return false;
		BlockState state = level.getBlockState(pos);
		// A destroy speed below zero marks unbreakable blocks, such as bedrock.
		if (state.isAir() || state.getDestroySpeed(level, pos) < 0f) return false;
		if (level.getBlockEntity(pos) != null) return false;
		return chunkOk(job, level, entity, pos);
	}

	private static boolean chunkOk(Job job, ServerLevel level, @Nullable LivingEntity entity, BlockPos pos)
	{
		long chunk = ChunkPos.asLong(pos);
		Boolean allowed = job.chunkAllowed.get(chunk);
		if (allowed == null)
		{
			// Only an explicit false from the pre-event denies the chunk. Any other result allows
			// it.
			allowed = !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
					.grief(job.instance, level, entity,
							pos.getX(), pos.getY(), pos.getZ()).isFalse();
			job.chunkAllowed.put(chunk, allowed);
		}
		return allowed;
	}
}

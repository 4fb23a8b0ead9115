/*
 * Exposes the private canSpawn and afterSpawn methods of NaturalSpawner.SpawnState, so a spawn
 * pass started outside vanilla can reuse a state's spawn checks and record the mobs it spawns.
 */
package fr.elnezo.tensuraprogression.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NaturalSpawner.SpawnState.class)
public interface NaturalSpawnerSpawnStateAccessor {
	@Invoker("canSpawn")
	boolean tensuraProgression$canSpawn(EntityType<?> type, BlockPos pos, ChunkAccess chunk);

	@Invoker("afterSpawn")
	void tensuraProgression$afterSpawn(Mob mob, ChunkAccess chunk);
}

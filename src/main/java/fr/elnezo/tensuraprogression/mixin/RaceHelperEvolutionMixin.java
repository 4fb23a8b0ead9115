/*
 * Steps into RaceHelper.evolveRace only for a server player who holds the divine dragon lord race
 * and is evolving into DragonEvolution.TARGET. At the head, DragonEvolution.beforeNativeEvolution
 * may veto the change; at the return, afterNativeEvolution is told whether the native evolution
 * succeeded.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.dragon.DragonEvolution;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.RaceHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates the native evolution of a Divine Dragon Lord player into the dragon
 * evolution target behind this mod's checks, and reports the outcome back.
 */
@Mixin(value = RaceHelper.class, remap = false)
public abstract class RaceHelperEvolutionMixin {
	/**
	 * All four conditions must hold; a null race or a client-side entity never takes the dragon
	 * path.
	 */
	private static boolean tensuraProgression$dragonPath(LivingEntity entity, ManasRace race) {
		return entity instanceof ServerPlayer
				&& race != null
				&& DragonEvolution.TARGET.equals(race.getRegistryName())
				&& "trnightmare:divine_dragon_lord".equals(DragonEvolution.race(entity));
	}

	@Inject(
			method = "evolveRace(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/race/api/ManasRace;ZZ)Z",
			at = @At("HEAD"), cancellable = true, remap = false
	)
	private static void tensuraProgression$gate(LivingEntity entity, ManasRace race,
			boolean dragonTypeEvolution, boolean ignoreConditions,
			CallbackInfoReturnable<Boolean> cir) {
		// Only the server side decides whether the evolution may proceed.
		if (entity.level().isClientSide() || !tensuraProgression$dragonPath(entity, race)) {
			return;
		}

		// A false answer cancels evolveRace before its body runs, so the method returns false and
		// the finish hook at RETURN is never reached.
		if (!DragonEvolution.beforeNativeEvolution((ServerPlayer) entity)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(
			method = "evolveRace(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/race/api/ManasRace;ZZ)Z",
			at = @At("RETURN"), remap = false
	)
	private static void tensuraProgression$finish(LivingEntity entity, ManasRace race,
			boolean dragonTypeEvolution, boolean ignoreConditions,
			CallbackInfoReturnable<Boolean> cir) {
		// The isEvolving check limits the report to players DragonEvolution is tracking, and a
		// null return value counts as a failure.
		if (entity instanceof ServerPlayer player && DragonEvolution.isEvolving(player)) {
			DragonEvolution.afterNativeEvolution(player, Boolean.TRUE.equals(cir.getReturnValue()));
		}
	}
}

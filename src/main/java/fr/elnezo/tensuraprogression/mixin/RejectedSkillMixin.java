package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.synthesis.SynthesisManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks SkillHelper.learnSkill: when a skill fails to be learned by a player
 * who doesn't already hold it, it is handed to the synthesis manager as a
 * rejected skill.
 */
@Mixin(value = SkillHelper.class, remap = false)
public abstract class RejectedSkillMixin {
	@Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;ILnet/minecraft/network/chat/MutableComponent;)Z",
			at = @At("RETURN"), remap = false)
	private static void rememberRejectedSkill(LivingEntity entity, ManasSkillInstance instance,
											  int mastery, MutableComponent defaultMessage,
											  CallbackInfoReturnable<Boolean> cir) {
		// A null result counts as not learned, the same as false.
		if (Boolean.TRUE.equals(cir.getReturnValue())) return;
		// Only server players can have rejected skills recorded.
		if (!(entity instanceof ServerPlayer player)) return;
		if (instance == null || instance.getSkillId() == null) return;
		// Only a skill the player doesn't already hold counts as rejected.
		if (SkillAPI.getSkillsFrom(player).getSkill(instance.getSkillId()).isPresent()) return;

		// Reached only for a failed learn of a skill the player does not hold.
		SynthesisManager.recordRejectedSkill(player, instance);
	}
}

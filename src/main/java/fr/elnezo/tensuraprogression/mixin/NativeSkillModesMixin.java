/*
 * Intercepts onPressed at the start for five unique skills and diverts specific modes. Lust mode 2
 * is blocked with a message. Predator mode 3 and Gluttony mode 2 open NativeSkillManager in mimic
 * form, while Gluttony 6, Starved 3 and Gourmet 4 open it in provide form. Every other skill and
 * mode falls through to the native code.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.NativeSkillManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GourmetSkill;
import io.github.manasmods.tensura.ability.skill.unique.LustSkill;
import io.github.manasmods.tensura.ability.skill.unique.PredatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.StarvedSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {PredatorSkill.class, GluttonySkill.class, StarvedSkill.class,
        GourmetSkill.class, LustSkill.class}, remap = false)
public abstract class NativeSkillModesMixin {
    // One injector serves all five target classes, so the skill type is read from the instance to
    // decide which rule applies.
    @Inject(method = "onPressed",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void implementNativeMode(ManasSkillInstance instance, LivingEntity living,
                                     int keyNumber, int mode, CallbackInfo ci) {

        ManasSkill skill = instance.getSkill();
        if (skill instanceof LustSkill && mode == 2) {
            ci.cancel();
            // The message goes only to server players; other entities are still blocked, with no
            // message.
            if (living instanceof ServerPlayer) {
                NativeSkillManager.message(living, "requires_asmodeus");
            }
            return;
        }

        // && binds tighter than ||, so each line pairs one skill with one mode: Gluttony on mode 2
        // is mimic, while on mode 6 it is provide.
        boolean mimic = skill instanceof PredatorSkill && mode == 3
                || skill instanceof GluttonySkill && mode == 2;
        boolean provide = skill instanceof GluttonySkill && mode == 6
                || skill instanceof StarvedSkill && mode == 3
                || skill instanceof GourmetSkill && mode == 4;
        if (!mimic && !provide) {
            return;
        }

        // Cancelled before the player check, so a non-player using a diverted mode gets no effect.
        ci.cancel();

        if (living instanceof ServerPlayer player) {
            NativeSkillManager.open(player, instance, mode, mimic ? "mimic" : "provide");
        }
    }
}

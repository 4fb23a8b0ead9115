/*
 * Lets Starved gain unique skills when the copy-unique-skills game rule is on in the overworld. It
 * answers true only for skills that are Skill instances of type UNIQUE and not tagged
 * NO_PLUNDERING, and leaves every other case to the original canGain.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.world.ProgressionGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.StarvedSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// When the copy-unique-skills rule is on, Starved may gain unique skills not tagged NO_PLUNDERING.
@Mixin(value = StarvedSkill.class, remap = false)
public abstract class StarvedSkillMixin {

    @Inject(method = "canGain", at = @At("HEAD"), cancellable = true, remap = false)
    private static void allowUniqueSkills(ManasSkillInstance skillInstance, CallbackInfoReturnable<Boolean> cir) {
        // With no server available, or with the rule off, the original result stands.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !ProgressionGameRules.copyUniqueSkills(server.overworld())) {
            return;
        }
        if (skillInstance.is(TensuraSkillTags.NO_PLUNDERING)
                || !(skillInstance.getSkill() instanceof Skill skill)
                || skill.getType() != Skill.SkillType.UNIQUE) {
            return;
        }
        // Setting a return value cancels the original canGain, so its own checks are skipped for
        // these skills.
        cir.setReturnValue(true);
    }
}

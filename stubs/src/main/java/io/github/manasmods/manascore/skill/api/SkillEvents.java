// Stand-in for ManasCore's SkillEvents: the skill events the addon listens to (fired by SkillStorage).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.entity.LivingEntity;

/**
 * Declares three Architectury events (unlock, activate and release) whose listeners return an
 * EventResult; SkillStorage fires them.
 */
public final class SkillEvents {
    private SkillEvents() {}

    public static final Event<UnlockSkillEvent> UNLOCK_SKILL = Event.of(UnlockSkillEvent.class);
    public static final Event<ActivateSkillEvent> ACTIVATE_SKILL = Event.of(ActivateSkillEvent.class);
    public static final Event<ReleaseSkillEvent> RELEASE_SKILL = Event.of(ReleaseSkillEvent.class);

    @FunctionalInterface
    public interface UnlockSkillEvent {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, boolean isFirstTime);
    }

    @FunctionalInterface
    public interface ActivateSkillEvent {
        EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode);
    }

    @FunctionalInterface
    public interface ReleaseSkillEvent {
        EventResult releaseSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int keyNumber, int mode, int heldTicks);
    }
}

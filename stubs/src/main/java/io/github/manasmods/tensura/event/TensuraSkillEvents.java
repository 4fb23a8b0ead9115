// Stand-in for Tensura's TensuraSkillEvents: plunder (fired by a devouring mist) and skill grief events.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class TensuraSkillEvents {
    private TensuraSkillEvents() {}

    public static final Event<SkillPlunder> SKILL_PLUNDER = Event.of(SkillPlunder.class);
    public static final Event<SkillGriefPre> SKILL_GRIEF_PRE = Event.of(SkillGriefPre.class);
    public static final Event<SkillGriefPos> SKILL_GRIEF_POS = Event.of(SkillGriefPos.class);

    /** The skill of {@code source} goes to {@code target}; interruptFalse refuses it. */
    @FunctionalInterface
    public interface SkillPlunder {
        EventResult plunder(@Nullable Entity source, @Nullable Entity target, boolean canceled, Changeable<ManasSkill> skill);
    }

    /** Before a skill changes the block at x y z; interruptFalse forbids it. */
    @FunctionalInterface
    public interface SkillGriefPre {
        EventResult grief(ManasSkillInstance instance, Level level, @Nullable LivingEntity entity, int x, int y, int z);
    }

    /** After a skill changed the block at x y z. */
    @FunctionalInterface
    public interface SkillGriefPos {
        void grief(ManasSkillInstance instance, Level level, @Nullable LivingEntity entity, int x, int y, int z);
    }
}

// Stand-in for Tensura's ObjectSelectionHelper: the entity an entity is looking at.
package io.github.manasmods.tensura.util;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {}

    /**
     * The nearest entity of the class whose box, grown by {@code inflate}, the look ray of {@code looker} meets
     * within {@code range}. With {@code aliveOnly} dead entities are skipped, with {@code skipSpectators}
     * spectators, with {@code skipAllies} entities on the looker's team. The looker itself never counts.
     */
    public static <T extends Entity> @Nullable T getTargetingEntity(Class<T> type, LivingEntity looker, double range, double inflate,
                                                                      boolean aliveOnly, boolean skipSpectators, boolean skipAllies) {
        Vec3 eye = looker.getEyePosition();
        Vec3 end = eye.add(looker.getLookAngle().scale(range));
        AABB area = looker.getBoundingBox().expandTowards(end.subtract(eye)).inflate(inflate + 1.0);
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T candidate : looker.level().getEntitiesOfClass(type, area, e -> e != looker)) {
            if (aliveOnly && !candidate.isAlive()) continue;
            if (skipSpectators && candidate.isSpectator()) continue;
            if (skipAllies && candidate.isAlliedTo(looker)) continue;
            AABB box = candidate.getBoundingBox().inflate(inflate);
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (hit.isEmpty()) continue;
            double distance = eye.distanceToSqr(hit.get());
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }
}

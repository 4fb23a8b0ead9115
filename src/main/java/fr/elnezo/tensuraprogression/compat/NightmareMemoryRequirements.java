/*
 * Reports whether the entity has an Amnesiac ego from the nightmare addon's registry that has been
 * given a name, checked against every ego returned by EgoAPI.
 */
package fr.elnezo.tensuraprogression.compat;

import com.github.hvnbael.trnightmare.main.ego_extension.api.EgoAPI;
import com.github.hvnbael.trnightmare.registry.main.PersonalityRegistry;

import net.minecraft.world.entity.LivingEntity;

public final class NightmareMemoryRequirements {
    private NightmareMemoryRequirements() {}

    public static boolean hasNamedAmnesiac(LivingEntity entity) {
        return EgoAPI.getFrom(entity).getEgos().stream()
                .anyMatch(instance -> instance.getEgo() == PersonalityRegistry.AMNESIAC.get() && instance.hasName());
    }
}

/*
 * Declares every entity type of the tensura_progression_addon namespace in one deferred register:
 * ten hostile LnChampion types that share a single builder setup, and five passive TempestResident
 * types that differ only in hitbox size. The holders are bound only when ENTITIES runs its
 * registration, so residents() and attributes(), which call get() on them, work only after that.
 * attributes handles EntityAttributeCreationEvent and supplies an attribute set for each type
 * declared here, with two numbers per champion and one shared set for all residents.
 */
package fr.elnezo.tensuraprogression.arena;

import fr.elnezo.tensuraprogression.structure.TempestResident;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * This field must stay above the holder fields, because static initializers run in textual
     * order and champion() and resident() call ENTITIES.register while those fields are being set.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "tensura_progression_addon");

    /**
     * Champion ids are the bare path, so "diablo" becomes tensura_progression_addon:diablo, while
     * resident ids get a "resident_" prefix.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> GUY_CRIMSON = champion("guy_crimson");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> DIABLO = champion("diablo");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> MILIM_NAVA = champion("milim_nava");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> LEON_CROMWELL = champion("leon_cromwell");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> BENIMARU = champion("benimaru");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> SHION = champion("shion");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> CLAYMAN = champion("clayman");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> CARILLON = champion("carillon");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> LUMINOUS = champion("luminous");
    public static final DeferredHolder<EntityType<?>, EntityType<LnChampion>> RIMURU_TEMPEST = champion("rimuru_tempest");

    /** Passive colony residents. */
    public static final DeferredHolder<EntityType<?>, EntityType<TempestResident>> RESIDENT_SHUNA  = resident("shuna",  0.55f, 1.65f);
    public static final DeferredHolder<EntityType<?>, EntityType<TempestResident>> RESIDENT_GOBTA  = resident("gobta",  0.50f, 1.40f);
    public static final DeferredHolder<EntityType<?>, EntityType<TempestResident>> RESIDENT_RIGURD = resident("rigurd", 0.70f, 2.00f);
    public static final DeferredHolder<EntityType<?>, EntityType<TempestResident>> RESIDENT_HAKUROU = resident("hakurou",0.60f, 1.75f);
    public static final DeferredHolder<EntityType<?>, EntityType<TempestResident>> RESIDENT_KAIJIN = resident("kaijin", 0.60f, 1.45f);

    private ModEntities() {}

    /**
     * w and h are the hitbox width and height in blocks, for example 0.70 by 2.00 for rigurd; the
     * id passed to build repeats the registered name with its namespace so the two match.
     */
    private static DeferredHolder<EntityType<?>, EntityType<TempestResident>> resident(String path, float w, float h) {
        return ENTITIES.register("resident_" + path, () ->
                EntityType.Builder.of(TempestResident::new, MobCategory.CREATURE)
                        .sized(w, h).clientTrackingRange(10)
                        .build("tensura_progression_addon:resident_" + path));
    }

    /**
     * The list order is fixed, shuna first and kaijin last, and each get() needs the holder to be
     * bound already.
     */
    public static List<EntityType<TempestResident>> residents() {
        return List.of(RESIDENT_SHUNA.get(), RESIDENT_GOBTA.get(), RESIDENT_RIGURD.get(),
                RESIDENT_HAKUROU.get(), RESIDENT_KAIJIN.get());
    }

    /**
     * Every champion gets the same 0.6 by 1.8 hitbox, the MONSTER category, a tracking range of 10
     * and fire immunity, so they differ only in their attribute values.
     */
    private static DeferredHolder<EntityType<?>, EntityType<LnChampion>> champion(String path) {
        return ENTITIES.register(path, () -> EntityType.Builder.of(LnChampion::new, MobCategory.MONSTER)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .fireImmune()
                .build("tensura_progression_addon:" + path));
    }

    /**
     * The two values given to LnChampion.attributes differ per champion: the first runs from 1600
     * to 3400 and the second from 20 to 40.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(GUY_CRIMSON.get(), LnChampion.attributes(3200.0, 34.0).build());
        event.put(DIABLO.get(), LnChampion.attributes(2600.0, 30.0).build());
        event.put(MILIM_NAVA.get(), LnChampion.attributes(3000.0, 40.0).build());
        event.put(LEON_CROMWELL.get(), LnChampion.attributes(2300.0, 28.0).build());
        event.put(BENIMARU.get(), LnChampion.attributes(1800.0, 26.0).build());
        event.put(SHION.get(), LnChampion.attributes(2000.0, 32.0).build());
        event.put(CLAYMAN.get(), LnChampion.attributes(1600.0, 20.0).build());
        event.put(CARILLON.get(), LnChampion.attributes(2200.0, 30.0).build());
        event.put(LUMINOUS.get(), LnChampion.attributes(2600.0, 28.0).build());
        event.put(RIMURU_TEMPEST.get(), LnChampion.attributes(3400.0, 36.0).build());
        // Every resident type receives the same attribute set, iterated in the order that
        // residents() returns.
        for (EntityType<TempestResident> resident : residents()) {
            event.put(resident, TempestResident.attributes().build());
        }
    }
}

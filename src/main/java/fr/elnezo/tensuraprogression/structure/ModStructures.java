/*
 * Registers the Tempest structure type and its piece type under the mod namespace through deferred
 * registers. It also defines the registry key that TempestManager uses to look the structure up in
 * a level's structure registry.
 */
package fr.elnezo.tensuraprogression.structure;

import com.mojang.serialization.MapCodec;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModStructures {
    public static final DeferredRegister<StructureType<?>> TYPES = DeferredRegister.create(Registries.STRUCTURE_TYPE, "tensura_progression_addon");
    public static final DeferredRegister<StructurePieceType> PIECES = DeferredRegister.create(Registries.STRUCTURE_PIECE, "tensura_progression_addon");
    /**
     * The supplier returns a StructureType whose codec is TempestStructure.CODEC, so saved or
     * data-defined Tempest structures decode through that codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<TempestStructure>> TEMPEST_TYPE = TYPES.register("tempest", () -> () -> TempestStructure.CODEC);
    /**
     * A contextless piece type rebuilds TempestPiece from its saved tag alone.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TEMPEST_PIECE = PIECES.register("tempest", () -> (StructurePieceType.ContextlessType) TempestPiece::new);
    public static final ResourceKey<Structure> TEMPEST = ResourceKey.create(Registries.STRUCTURE, TensuraProgressionAddon.id("tempest"));

    private ModStructures() {
    }

    /**
     * Package-level access to the same codec held in TempestStructure.CODEC.
     */
    static MapCodec<TempestStructure> codec() {
        return TempestStructure.CODEC;
    }
}

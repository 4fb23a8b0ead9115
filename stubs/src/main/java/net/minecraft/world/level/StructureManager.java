// Stand-in for Minecraft's StructureManager: the structure starts placed in a level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    /** Records a placed structure start (the stand-in generates none by itself). */
    public void addStart(StructureStart start) { if (start.isValid()) starts.add(start); }

    /**
     * Scans every recorded start; Minecraft takes a chunk or section position and looks only at
     * starts referenced there.
     */
    public List<StructureStart> startsForStructure(Structure structure) {
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart s : starts) if (s.getStructure() == structure) out.add(s);
        return out;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart s : startsForStructure(structure))
            for (StructurePiece piece : s.getPieces()) if (piece.getBoundingBox().isInside(pos)) return s;
        return StructureStart.INVALID_START;
    }
}

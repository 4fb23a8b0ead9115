/*
 * Builds a fixed village layout around a stored origin as one structure piece: a turf foundation,
 * a paved plaza with a pool, a timber pavilion, two houses with dirt paths, a lantern avenue, a
 * gate and six cherry trees. The piece keeps only its origin and saves and reloads it as three
 * integers in its tag. Each postProcess call creates a Build bound to that call's level and chunk
 * box and replays the whole layout in a fixed order. Later writes overwrite earlier ones at the
 * same spot. Every coordinate is relative to the origin and is checked against the chunk box
 * before writing, so each call places only the blocks inside its own chunk.
 */
package fr.elnezo.tensuraprogression.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Procedurally built Tempest Capital, centered on the structure origin.
 * Every block write is clipped to the chunk being generated; the post-process
 * calls of the neighbouring chunks place the rest.
 *
 * Relative Y levels:
 *   y=-1  grass foundation / plaza paving      y=0  floors
 */
public final class TempestPiece extends StructurePiece {

    /** Extent: the compound spans x,z in [-24, 24]. */
    static final int R = 24;

    /**
     * Centre of the layout. Every relative offset in Build is added to it, and it is the only
     * per-instance state that gets saved.
     */
    private final BlockPos origin;

    /**
     * The box spans 49 blocks on x and z (R=24 on each side, inclusive) and runs from four blocks
     * below to 26 blocks above the origin.
     */
    public TempestPiece(final BlockPos origin) {
        super(ModStructures.TEMPEST_PIECE.get(), 0,
                new BoundingBox(
                        origin.getX() - R, origin.getY() - 4, origin.getZ() - R,
                        origin.getX() + R, origin.getY() + 26, origin.getZ() + R));
        this.origin = origin;
    }

    /**
     * Restores the origin from the keys written by addAdditionalSaveData. CompoundTag.getInt
     * returns 0 for a missing key, so renaming a key on only one side would reload the origin at 0
     * on that axis.
     */
    public TempestPiece(final CompoundTag tag) {
        super(ModStructures.TEMPEST_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("ox"), tag.getInt("oy"), tag.getInt("oz"));
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        // Only the origin is stored. The layout itself is recomputed from it on every postProcess
        // call.
        tag.putInt("ox", this.origin.getX());
        tag.putInt("oy", this.origin.getY());
        tag.putInt("oz", this.origin.getZ());
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structureManager,
                            final ChunkGenerator generator, final RandomSource random,
                            final BoundingBox chunkBox, final ChunkPos chunkPos, final BlockPos pivot) {
        // A fresh Build per call ties the helpers to this call's level and clip box. The full
        // layout is walked on each call and clipped, so every chunk the compound touches pays for
        // a pass over all of it.
        new Build(level, chunkBox).run();
    }

    /**
     * Holds the per-call level and clip box so the drawing helpers need no extra parameters, and
     * reads the origin of the enclosing piece.
     */
    private final class Build {

        private final WorldGenLevel level;
        private final BoundingBox chunk;

        Build(final WorldGenLevel level, final BoundingBox chunk) {
            this.level = level;
            this.chunk = chunk;
        }

        /**
         * Each later step overwrites earlier blocks at the same position. For example, the plaza
         * paving and the house paths replace the foundation turf at y=-1, and the trunks replace
         * canopy leaves.
         */
        void run() {
            foundation();
            plaza();
            // The pavilion footprint is x -9..9 and z -22..-12, with eaves at y=5. Its z2 wall at
            // -12 faces the plaza rim at z=-9.
            residence(-9, -22, 9, -12, 5);
            // The two houses mirror each other across x=0, each with its door on the side facing
            // the plaza.
            house(-22, -5, -14, 5, Direction.EAST);
            house(14, -5, 22, 5, Direction.WEST);
            avenue();
            gate(19);
            // the four plaza cherries and two by the gate
            for (int[] tree : new int[][]{{-12, -12}, {12, -12}, {-12, 12}, {12, 12}, {-19, 16}, {19, 16}}) {
                cherry(tree[0], tree[1]);
            }
        }

        //#region core helpers --------------------------------------------

        /** Sets one positioned block, clipped to the chunk being generated. */
        private void set(final int x, final int y, final int z, final BlockState state) {
            // Coordinates are relative to the origin, so (0,-1,0) is the block just below it.
            final BlockPos pos = TempestPiece.this.origin.offset(x, y, z);
            if (!this.chunk.isInside(pos)) {
                return;
            }
            // UPDATE_CLIENTS only syncs the change to clients and runs no neighbour updates. That
            // is why connecting blocks and fluids are handled by hand below.
            this.level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            // connecting blocks need their chunk told to post-process so
            // their shape gets updated to the neighbours
            final Block block = state.getBlock();
            if (block instanceof FenceBlock || block instanceof IronBarsBlock
                    || block instanceof WallBlock || block instanceof StairBlock) {
                this.level.getChunk(pos).markPosForPostprocessing(pos);
            }
            // Any state with a non-empty fluid gets a tick here, waterlogged blocks included, not
            // only plain water.
            if (!state.getFluidState().isEmpty()) {
                // schedule a tick so the placed fluid starts flowing
                this.level.scheduleTick(pos, state.getFluidState().getType(), 0);
            }
        }

        /**
         * Fills the inclusive cuboid between two corners given in any order, because min and max
         * are taken per axis: box(2,0,0,0,0,0) fills x 0..2. Each block goes through set and is
         * clipped individually.
         */
        private void box(final int x1, final int y1, final int z1,
                         final int x2, final int y2, final int z2, final BlockState state) {
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                        set(x, y, z, state);
                    }
                }
            }
        }

        /** State with an explicit facing; roofs orient by these. */
        static BlockState stairs(final BlockState stair, final Direction facing) {
            return stair.setValue(StairBlock.FACING, facing);
        }

        /**
         * Sets the pillar axis. Callers pass Y for upright posts and X or Z for beams lying along
         * a wall.
         */
        static BlockState log(final BlockState log, final Direction.Axis axis) {
            return log.setValue(RotatedPillarBlock.AXIS, axis);
        }

        //#endregion

        /** Clears the footprint, lays turf and fills down to solid ground. */
        private void foundation() {
            final BlockState turf = Blocks.GRASS_BLOCK.defaultBlockState();
            final BlockState earth = Blocks.DIRT.defaultBlockState();
            final BlockState stone = Blocks.STONE.defaultBlockState();
            for (int x = -R; x <= R; x++) {
                for (int z = -R; z <= R; z++) {
                    // Edge marks the two outermost square rings (Chebyshev distance 23 or 24 from
                    // the origin). The fill beneath them is dirt instead of stone.
                    final boolean edge = Math.max(Math.abs(x), Math.abs(z)) >= R - 1;
                    // clear the terrain above
                    box(x, 0, z, x, 24, z, Blocks.AIR.defaultBlockState());
                    // a turf top everywhere, dirt below it
                    set(x, -1, z, turf);
                    set(x, -2, z, earth);
                    set(x, -3, z, earth);
                    // fill downwards until the first solid block
                    for (int y = -4; y >= -9; y--) {
                        // Probes at most six blocks, from y=-4 down to y=-9. A position outside
                        // the chunk is skipped with continue rather than ending the loop.
                        final BlockPos pos = TempestPiece.this.origin.offset(x, y, z);
                        if (!this.chunk.isInside(pos)) {
                            continue;
                        }
                        final BlockState below = this.level.getBlockState(pos);
                        // Stops at the first block that is non-air, holds no fluid and is not
                        // replaceable. Air, water and replaceable plants are overwritten, so the
                        // fill bridges gaps under the turf down to at most nine blocks below the
                        // origin.
                        if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) {
                            break;
                        }
                        // Writes directly because the inside check is already done, using the same
                        // flag as set.
                        this.level.setBlock(pos, edge ? earth : stone, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        private void plaza() {
            final BlockState tile = Blocks.STONE_BRICKS.defaultBlockState();
            final BlockState band = Blocks.POLISHED_ANDESITE.defaultBlockState();
            final BlockState accent = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            for (int x = -9; x <= 9; x++) {
                for (int z = -9; z <= 9; z++) {
                    final int ring = Math.max(Math.abs(x), Math.abs(z));
                    // The rim is the outer square ring of the 19x19 paving. Java's % keeps the
                    // sign, but -4 % 4 is still 0, so stripes fall on every fourth diagonal on
                    // both sides of x+z=0: (1,3) and (-2,-2) are accented, while (1,2) is plain.
                    final boolean rim = ring == 9;
                    // diagonal inlay stripes inside the rim
                    final boolean inlay = ((x + z) % 4 == 0) && !rim;
                    set(x, -1, z, rim ? band : (inlay ? accent : tile));
                }
            }
            // pool: water basin ringed by a low wall
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    final int ring = Math.max(Math.abs(x), Math.abs(z));
                    // Ring 3 gets a wall at floor level. Rings 0..2 become a 5x5 water surface at
                    // paving height, with stone bricks one block beneath it.
                    if (ring == 3) {
                        set(x, 0, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
                    }
                    if (ring <= 2) {
                        set(x, -2, z, tile);
                        set(x, -1, z, Blocks.WATER.defaultBlockState());
                    }
                }
            }
            // Runs after the pool, so the centre water block becomes the base of a mossy column
            // that rises to y=2 and is topped by the lantern.
            box(0, -1, 0, 0, 2, 0, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
            set(0, 3, 0, Blocks.LANTERN.defaultBlockState());
            // four posts with lanterns at the plaza corners
            for (final int[] corner : new int[][]{{-8, -8}, {8, -8}, {-8, 8}, {8, 8}}) {
                // Corner posts sit at ring 8, just inside the andesite rim. Each is a two-high
                // fence with a lantern on top.
                box(corner[0], 0, corner[1], corner[0], 1, corner[1],
                        Blocks.DARK_OAK_FENCE.defaultBlockState());
                set(corner[0], 2, corner[1], Blocks.LANTERN.defaultBlockState());
            }
        }

        /** Timber-framed pavilion, entrance facing the plaza. */
        private void residence(final int x1, final int z1, final int x2, final int z2, final int eaveY) {
            final BlockState foundation = Blocks.STONE_BRICKS.defaultBlockState();
            final BlockState postY = log(Blocks.DARK_OAK_LOG.defaultBlockState(), Direction.Axis.Y);
            final BlockState beamX = log(Blocks.DARK_OAK_LOG.defaultBlockState(), Direction.Axis.X);
            final BlockState beamZ = log(Blocks.DARK_OAK_LOG.defaultBlockState(), Direction.Axis.Z);
            final BlockState plank = Blocks.BIRCH_PLANKS.defaultBlockState();
            final BlockState floor = Blocks.SPRUCE_PLANKS.defaultBlockState();

            // foundation + floor
            box(x1, -1, z1, x2, 0, z2, foundation);
            // The floor replaces the foundation bricks at y=0 everywhere except the outer ring,
            // which stays as the wall sill.
            box(x1 + 1, 0, z1 + 1, x2 - 1, 0, z2 - 1, floor);

            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    final boolean shell = x == x1 || x == x2 || z == z1 || z == z2;
                    if (!shell) {
                        // clear the interior
                        box(x, 1, z, x, eaveY, z, Blocks.AIR.defaultBlockState());
                        continue;
                    }
                    final boolean corner = (z == z1 || z == z2) && (x == x1 || x == x2);
                    // Posts stand at the corners, every fourth block from x1 along the z walls and
                    // every fourth block from z1 along the x walls. For the pavilion this gives x
                    // = -9,-5,-1,3,7,9 and z = -22,-18,-14,-12.
                    final boolean post = corner || (z == z1 || z == z2) && (x - x1) % 4 == 0
                            || (x == x1 || x == x2) && (z - z1) % 4 == 0;
                    for (int y = 1; y <= eaveY; y++) {
                        final BlockState state;
                        // Posts run full height. Other wall blocks get a log beam at eaveY, glass
                        // panes at y 2 and 3, and birch planks at the remaining levels, which are
                        // y 1 and 4 for eaveY=5.
                        if (post) {
                            state = postY;
                        } else if (y == eaveY) {
                            // eave band: beams run along their wall
                            state = z == z1 || z == z2 ? beamX : beamZ;
                        } else if (y == 2 || y == 3) {
                            state = Blocks.GLASS_PANE.defaultBlockState();  // windows
                        } else {
                            state = plank;
                        }
                        set(x, y, z, state);
                    }
                }
            }
            // doorway on the plaza-facing wall + a red carpet runner
            final int doorX = (x1 + x2) / 2;
            // Integer division truncates toward zero, so (-9+9)/2 puts the door at x=0. It cuts a
            // two-high opening in the z2 wall, the side nearest the plaza.
            box(doorX, 1, z2, doorX, 2, z2, Blocks.AIR.defaultBlockState());
            // The carpet runs from the back wall to the door, and the lectern set afterwards
            // replaces its first block at z1+1. The lanterns land at z1+2 and every third block
            // while below z2, which is z = -20, -17 and -14 for the pavilion.
            box(doorX, 1, z1 + 1, doorX, 1, z2 - 1, Blocks.RED_CARPET.defaultBlockState());
            // lantern rows + a lectern at the far end
            for (int z = z1 + 2; z < z2; z += 3) {
                set(x1 + 1, 1, z, Blocks.LANTERN.defaultBlockState());
                set(x2 - 1, 1, z, Blocks.LANTERN.defaultBlockState());
            }
            set(doorX, 1, z1 + 1, Blocks.LECTERN.defaultBlockState());

            // The roof starts one block above the eave beams. For this pavilion its rungs run from
            // y=6 to y=11 and it closes with slabs at y=12.
            roof(x1, z1, x2, z2, eaveY + 1);
        }

        /**
         * Hipped roof with explicit, per-rung stair facings: stairs at the rim,
         * solid planks in the middle, slabs closing the apex.
         */
        private void roof(final int x1, final int z1, final int x2, final int z2, final int y0) {
            final BlockState slope = Blocks.DARK_OAK_STAIRS.defaultBlockState();
            final BlockState midRoof = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            // The first ring lies one block outside the walls on every side, giving a one-block
            // overhang. The counter h raises each later ring by one.
            int ax = x1 - 1, az = z1 - 1, bx = x2 + 1, bz = z2 + 1, h = 0;
            while (ax <= bx && az <= bz) {
                // The north and south rows span the full ring width including the corners. Their
                // stairs face inward (SOUTH on the north row, NORTH on the south row), so each row
                // rises toward the middle.
                for (int x = ax; x <= bx; x++) {
                    set(x, y0 + h, az, stairs(slope, Direction.SOUTH));
                    set(x, y0 + h, bz, stairs(slope, Direction.NORTH));
                }
                // The east and west rows skip the corner positions already set by the rows above.
                for (int z = az + 1; z < bz; z++) {
                    set(ax, y0 + h, z, stairs(slope, Direction.EAST));
                    set(bx, y0 + h, z, stairs(slope, Direction.WEST));
                }
                // Stops once either span is 2 or less. In the pavilion example z runs -23..-11, a
                // span of 12 that shrinks by 2 per rung and reaches 2 at h=5. That last ring is
                // filled with planks and capped with slabs one block higher.
                if (bx - ax <= 2 || bz - az <= 2) {
                    box(ax + 1, y0 + h, az + 1, bx - 1, y0 + h, bz - 1, midRoof);
                    // closing slab so the apex isn't open to the sky
                    box(ax, y0 + h + 1, az, bx, y0 + h + 1, bz,
                            Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
                    break;
                }
                // fill this ring's interior with planks, then step inwards
                box(ax + 1, y0 + h, az + 1, bx - 1, y0 + h, bz - 1, midRoof);
                // Each rung narrows by one block on every side and climbs one block. The plank
                // fill of lower rungs stays underneath, so the roof is solid.
                ax++; az++; bx--; bz--; h++;
            }
        }

        /** A planked house with timber framing and a band of windows. */
        private void house(final int x1, final int z1, final int x2, final int z2,
                           final Direction doorSide) {
            // Eaves at y=3 make the walls three blocks high and put the roof base at y=4.
            final int eaveY = 3;
            final BlockState beamY = log(Blocks.SPRUCE_LOG.defaultBlockState(), Direction.Axis.Y);
            final BlockState frame = Blocks.BIRCH_PLANKS.defaultBlockState();
            // Cobblestone covers y -1 and 0. The next box swaps the inside of y=0 for a spruce
            // floor, leaving a cobble sill under the walls.
            box(x1, -1, z1, x2, 0, z2, Blocks.COBBLESTONE.defaultBlockState());
            box(x1 + 1, 0, z1 + 1, x2 - 1, 0, z2 - 1, Blocks.SPRUCE_PLANKS.defaultBlockState());
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    final boolean shell = x == x1 || x == x2 || z == z1 || z == z2;
                    if (!shell) {
                        box(x, 1, z, x, eaveY, z, Blocks.AIR.defaultBlockState());
                        continue;
                    }
                    final boolean corner = (x == x1 || x == x2) && (z == z1 || z == z2);
                    // Unlike the pavilion, posts stand only on the x1 and x2 walls, every fourth
                    // block from z1. For z -5..5 that is z = -5, -1 and 3, plus the corner at 5.
                    final boolean post = corner || (x == x1 || x == x2) && (z - z1) % 4 == 0;
                    for (int y = 1; y <= eaveY; y++) {
                        // Non-post wall blocks get a glass pane at y=2 and birch planks at y 1 and
                        // 3.
                        final BlockState state = post ? beamY
                                : y == 2 ? Blocks.GLASS_PANE.defaultBlockState() : frame;
                        set(x, y, z, state);
                    }
                }
            }
            // door on the given side, furnishings inside
            final int doorZ = (z1 + z2) / 2;
            // Only EAST is tested, and any other side puts the door on x1. The house at x -22..-14
            // therefore opens at x=-14, toward the plaza.
            final int doorX = doorSide == Direction.EAST ? x2 : x1;
            box(doorX, 1, doorZ, doorX, 2, doorZ, Blocks.AIR.defaultBlockState());
            set((x1 + x2) / 2, 1, z1 + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
            set((x1 + x2) / 2 + 1, 1, z1 + 1, Blocks.BARREL.defaultBlockState());
            set((x1 + x2) / 2, 3, doorZ, Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));
            // With an x span of 10 the roof rungs run from y=4 to y=8, and the slab cap sits at
            // y=9.
            roof(x1, z1, x2, z2, eaveY + 1);

            // a dirt path from the door to the plaza edge
            final int pathFrom = doorSide == Direction.EAST ? x2 + 1 : x1 - 1;
            // The path is three blocks wide (doorZ-1..doorZ+1) at turf height and ends at x=±10,
            // the column just outside the plaza rim at ±9. The east house's path runs from x=-13
            // to x=-10.
            final int pathTo = doorSide == Direction.EAST ? -10 : 10;
            for (int x = Math.min(pathFrom, pathTo); x <= Math.max(pathFrom, pathTo); x++) {
                box(x, -1, doorZ - 1, x, -1, doorZ + 1, Blocks.DIRT_PATH.defaultBlockState());
            }
        }

        /** Dirt approach from the plaza to the gate, lanterns every fourth block. */
        private void avenue() {
            // Covers z 10..24, from just outside the plaza rim to the edge of the compound, five
            // blocks wide at turf level.
            for (int z = R - 14; z <= R; z++) {
                box(-2, -1, z, 2, -1, z, Blocks.DIRT_PATH.defaultBlockState());
                // z%4==0 selects z = 12, 16, 20 and 24. The lantern posts stand at x=±3, one block
                // outside the path.
                if (z % 4 == 0) {
                    for (int side = -1; side <= 1; side += 2) {
                        box(side * 3, 0, z, side * 3, 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
                        set(side * 3, 2, z, Blocks.LANTERN.defaultBlockState());
                    }
                }
            }
        }

        /** Arch: two stripped mangrove posts, a plank and log lintel under a slab cap, hanging lantern. */
        private void gate(final int z) {
            final BlockState post = log(Blocks.STRIPPED_MANGROVE_LOG.defaultBlockState(), Direction.Axis.Y);
            // The posts at x=±4 rise over y 0..5. The plank row at y=4 and the log beam at y=5
            // both span x -5..5 and replace the post tops, leaving mangrove posts at y 0..3.
            for (int side = -1; side <= 1; side += 2) {
                box(side * 4, 0, z, side * 4, 5, z, post);
            }
            box(-5, 4, z, 5, 4, z, Blocks.MANGROVE_PLANKS.defaultBlockState());
            // The slab cap at y=6 overhangs the beam by one block on each side.
            box(-6, 6, z, 6, 6, z,
                    Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            // The beam logs lie along x. The hanging lantern below at y=3 sits directly under the
            // plank row.
            box(-5, 5, z, 5, 5, z, log(Blocks.DARK_OAK_LOG.defaultBlockState(), Direction.Axis.X));
            set(0, 3, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        /** 5-wide crown of persistent leaves on a short trunk. */
        private void cherry(final int cx, final int cz) {
            final BlockState trunk = log(Blocks.CHERRY_LOG.defaultBlockState(), Direction.Axis.Y);
            // Persistent leaves do not decay, whatever their distance from the trunk.
            final BlockState canopy = Blocks.CHERRY_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true);
            // a rounded blob centered on y=4, flattened vertically
            for (int dx = -2; dx <= 2; dx++) {
                for (int y = 3; y <= 6; y++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // Vertical distance counts double. At y=4 the test keeps dx²+dz²≤6, a 5x5
                        // square without its four corners (21 leaves). At y=3 and y=5 it keeps
                        // dx²+dz²≤4, a rounded 13-block layer.
                        if (dx * dx + (y - 4) * (y - 4) * 2 + dz * dz <= 6) {
                            set(cx + dx, y, cz + dz, canopy);
                        }
                    }
                }
            }
            // The trunk is placed after the canopy, so it replaces the centre leaves at y 3 and 4,
            // and the centre leaf at y=5 stays as its cap.
            box(cx, 0, cz, cx, 4, cz, trunk);
        }
    }
}

/*
 * Gives the block for one position relative to the hall centre, for a given arena radius, so a
 * caller can place the Walpurgis hall in any order. at() chooses by height and by horizontal
 * distance r: below y 0 it defers to ArenaArchitecture.underside; at y 0 it gives the floor; at
 * MAX_Y a barrier; beyond radius+7.5 the outer wall; at y 20 the ceiling; inside it gives
 * furniture, then chandeliers, then a grid of light blocks. Most patterns go through arc(), which
 * measures how far a point lies sideways from the nearest of evenly spaced radial spokes, so a
 * spoke keeps about the same width in blocks at any radius.
 */
package fr.elnezo.tensuraprogression.arena;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Walpurgis Hall layer for the boss arena (see {@link ArenaArchitecture}).
 * Pure function of the position.
 */
final class WalpurgisArchitecture {
    private WalpurgisArchitecture() {}

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState BARRIER = Blocks.BARRIER.defaultBlockState();
    private static final BlockState LIGHT = Blocks.LIGHT.defaultBlockState();

    private static final BlockState WALL = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState WALL_DARK = Blocks.DEEPSLATE_TILES.defaultBlockState();
    private static final BlockState TRIM = Blocks.GILDED_BLACKSTONE.defaultBlockState();
    private static final BlockState CHISEL = Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
    private static final BlockState PILLAR = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
    private static final BlockState GLASS = Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
    private static final BlockState GLASS_LIGHT = Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();
    private static final BlockState CRIMSON = Blocks.RED_NETHER_BRICKS.defaultBlockState();
    private static final BlockState RUNE = Blocks.CRYING_OBSIDIAN.defaultBlockState();
    private static final BlockState OBSIDIAN = Blocks.OBSIDIAN.defaultBlockState();
    private static final BlockState TABLE = Blocks.DARK_OAK_SLAB.defaultBlockState();
    private static final BlockState SEAT = Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
    private static final BlockState LANTERN = Blocks.SOUL_LANTERN.defaultBlockState();
    private static final BlockState ROD = Blocks.END_ROD.defaultBlockState();
    private static final BlockState CHAIN = Blocks.CHAIN.defaultBlockState();

    private static final int CEILING = 20;

    static BlockState at(int x, int y, int z, int radius) {
        // With radius 20 the wall band is r in (27.5, 29.5], a ring two blocks thick, and anything
        // farther out is air.
        double r = Math.sqrt((double) x * x + (double) z * z);
        double wall = radius + 7.5;
        double outer = radius + 9.5;

        // The underside check comes before the outer cutoff, so only ArenaArchitecture decides how
        // far the part below y 0 reaches.
        if (y < 0) return ArenaArchitecture.underside(x, y, z, r, outer);
        if (r > outer) return AIR;
        // atan2 gives degrees from -180 to 180, with 0 along +x and 90 along +z.
        double angle = Math.toDegrees(Math.atan2(z, x));

        if (y == 0) return floor(x, z, r, radius, angle);
        // A barrier lid covers the whole disc at MAX_Y (y 31).
        if (y == ArenaArchitecture.MAX_Y) return BARRIER;
        // Above the ceiling only a two-block parapet at y 21 and 22 over the wall ring stays
        // solid; this test comes before the wall test, so wall() only ever sees y from 1 to 20.
        if (y > CEILING) return y <= CEILING + 2 && r > wall ? WALL : AIR;
        // The wall test runs before the ceiling test, so the ceiling disc stops at the inner face
        // of the wall.
        if (r > wall) return wall(y, r, wall, outer, angle);
        if (y == CEILING) return ceiling(x, z, r, angle);

        // Furniture wins over chandelier parts, and both win over the light grid and air.
        BlockState furniture = furniture(x, y, z, r, radius, angle);
        if (furniture != null) return furniture;
        BlockState light = chandelier(x, y, z, r, radius, angle);
        if (light != null) return light;
        // Invisible light blocks sit at y 9 on coordinates congruent to 4 mod 8, for example (4,
        // 9, 4) and (-4, 9, 12).
        if (y == 9 && Math.floorMod(x, 8) == 4 && Math.floorMod(z, 8) == 4) return LIGHT;
        return AIR;
    }

    /** Arc-length distance at radius r from the angle to the nearest spoke. */
    private static double arc(double angle, double r, double workSpacing, double workOffset) {
        // Subtracting the offset and rounding to the nearest multiple of the spacing picks the
        // spoke; the leftover angle in radians times r is the sideways distance. Angle 40, spacing
        // 36, offset 0 and r 10 leave 4 degrees, about 0.70 blocks.
        double a = angle - workOffset;
        double n = Math.round(a / workSpacing);
        return Math.abs(Math.toRadians(a - n * workSpacing)) * r;
    }

    private static BlockState floor(int x, int z, double r, int radius, double angle) {
        // Two braziers on the x axis.
        for (int side = -1; side <= 1; side += 2) {
            // The braziers are centred at x = 8 and x = -8 with z = 0: a sea lantern within 0.8
            // and chiselled stone out to 2.0. They are checked first, so they override every floor
            // pattern below.
            double sr = Math.sqrt(Math.pow(x - 8 * side, 2) + z * (double) z);
            if (sr <= 0.8) return Blocks.SEA_LANTERN.defaultBlockState();
            if (sr <= 2.0) return CHISEL;
        }
        // The core radius is at least 7; radius 20 gives 10, with crimson rings near r 10 and r 5.
        double core = Math.max(7, radius * 0.5);
        if (r <= 1.2) return RUNE;
        if (Math.abs(r - core) < 0.6 || Math.abs(r - core * 0.5) < 0.5) return CRIMSON;
        // Rune dots sit every 36 degrees on the ring at core+1.6.
        if (Math.abs(r - (core + 1.6)) < 0.5 && arc(angle, r, 36, 0) < 0.6) return RUNE;
        // Five crimson spokes run inside the core, 72 degrees apart starting at 90 degrees.
        if (r < core && arc(angle, r, 72, 90) < 0.5) return CRIMSON;
        if (r < core) return Math.floorMod(Math.floorDiv(x, 2) + Math.floorDiv(z, 2), 2) == 0
                ? OBSIDIAN : Blocks.POLISHED_DEEPSLATE.defaultBlockState();

        // Entrance carpet along the negative x axis.
        if (Math.abs(z) <= 1 && x < 0) return CRIMSON;

        if (r < radius - 4.5) return Math.floorMod(Math.floorDiv(x, 3) + Math.floorDiv(z, 3), 2) == 0
                ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState();
        if (r < radius + 6.5) return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        return WALL_DARK;
    }

    private static BlockState furniture(int x, int y, int z, double r, int radius, double angle) {
        // Audience tables ring.
        if (y == 1 && Math.abs(r - (radius - 7.5)) < 0.6 && arc(angle, r, 36, 18) < 0.5) return ROD;
        if (y == 1 && r >= radius - 8.5 && r <= radius - 6.5) return TABLE;

        // Colonnade: 10 pillars with floor rings.
        if (y == 1 && r >= radius - 4.5 && r < radius + 6.5) return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        // Ten spokes every 36 degrees: within 1.6 blocks come a seat at y 2, a column from y 2 to
        // 4 capped with trim, and a narrower trim tip at y 5; from 1.6 to 2.3 a chiselled step
        // surrounds each pillar at y 2.
        double a = arc(angle, r, 36, 0);
        if (a < 1.6) {
            if (y == 2 && r >= radius - 3.2 && r <= radius - 1.8) return SEAT;
            if (y >= 2 && y <= 4 && r > radius - 1.8 && r <= radius - 0.6) {
                return y == 4 ? TRIM : CHISEL;
            }
            if (y == 5 && r > radius - 1.8 && r <= radius - 0.6 && a < 0.6) return TRIM;
        } else if (a < 2.3 && y == 2 && r >= radius - 3.2 && r <= radius - 0.6) {
            return CHISEL;
        }
        // Heraldic spires between pillars.
        double b = arc(angle, r, 30, 15);
        if (b < 1.4 && r > radius + 5 && r <= radius + 7.5) {
            if (y == 1 || y == 19) return CHISEL;
            if (y == 6 || y == 13) return TRIM;
            return PILLAR;
        }
        if (b < 0.6 && r > radius + 4 && r <= radius + 5 && y == 8) return LANTERN;
        return null;
    }

    private static BlockState wall(int y, double r, double wall, double outer, double angle) {
        // Gothic arch windows: tall slits hugging each spoke line.
        double s = arc(angle, r, 30, 0);
        // The slit narrows with height into a pointed top: 2.2 blocks up to y 10, then 1.6, 1.0
        // and 0.4 at y 11 to 13; glass appears only inside outer-0.5, so the outermost shell
        // behind it stays dark wall.
        boolean window = y >= 4 && y <= 13 && s < (y <= 10 ? 2.2 : y == 11 ? 1.6 : y == 12 ? 1.0 : 0.4);
        if (window && r < outer - 0.5) return y == 7 || y == 10 ? GLASS_LIGHT : GLASS;
        if (y == 1 || y == 14 || y == 19) return TRIM;
        if (window) return WALL_DARK;
        // Courses three blocks high alternate: y 0 to 2 WALL, y 3 to 5 WALL_DARK, and so on.
        return Math.floorMod((int) Math.floor(y / 3.0), 2) == 0 ? WALL : WALL_DARK;
    }

    private static BlockState ceiling(int x, int z, double r, double angle) {
        // Great chandelier axis.
        if (r < 2.5) return TRIM;
        // These rings sit at r 10 and r 20 whatever the radius, and trim ribs run every 30
        // degrees, offset 15.
        if (Math.abs(r - 10) < 0.6 || Math.abs(r - 20) < 0.6) return CHISEL;
        double a = arc(angle, r, 30, 15);
        if (a < 0.6) return TRIM;
        return Math.floorMod(Math.floorDiv(x, 2) + Math.floorDiv(z, 2), 2) == 0 ? WALL : WALL_DARK;
    }

    private static BlockState chandelier(int x, int y, int z, double r, int radius, double angle) {
        // Central chain and lantern.
        if (r < 0.6 && y >= CEILING - 5 && y < CEILING) return y == CEILING - 5 ? TRIM : CHAIN;
        if (y == CEILING - 5 && Math.abs(r - 2.5) < 0.6 && arc(angle, r, 45, 0) < 0.6) return ROD;
        if (y == CEILING - 6 && r < 2.2 && arc(angle, r, 90, 45) < 0.6) return LANTERN;
        // Four lanterns hanging on chains from the ceiling around the center.
        double ring = Math.max(8, radius * 0.55);
        for (int k = 0; k < 4; k++) {
            double ang = Math.toRadians(45 + k * 90.0);
            double px = Math.cos(ang) * ring;
            double pz = Math.sin(ang) * ring;
            double d = Math.sqrt((x - px) * (x - px) + (z - pz) * (z - pz));
            if (d < 0.7 && y >= CEILING - 4 && y < CEILING) return y == CEILING - 4 ? TRIM : CHAIN;
            if (d < 0.7 && y == CEILING - 5) return LANTERN;
            // With r set to 1, arc returns the angle offset in radians, so 0.3 is about 17
            // degrees, and rods appear 1.6 blocks from each chain along the four axis directions.
            if (y == CEILING - 4 && Math.abs(d - 1.6) < 0.55 && arc(Math.toDegrees(Math.atan2(z - pz, x - px)), 1, 90, 0) < 0.3) {
                return ROD;
            }
        }
        return null;
    }
}

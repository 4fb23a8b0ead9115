package fr.elnezo.tensuraprogression.arena;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pure block math for the arena: a function from a relative position to a {@link BlockState}.
 * Kept separate from {@link ArenaGuard}, which only places what this class returns.
 *
 * <p>Coordinates are arena-centred ({@code x,z}) and floor relative ({@code y}): {@code y=0}
 * is the floor layer, negative {@code y} only ever appears for the underside.
 */
final class ArenaArchitecture {

    private ArenaArchitecture() {}

    /**
     * Lowest built layer. The underside taper reaches zero radius at depth 9, so this must stay
     * above -9.
     */
    static final int MIN_Y = -7;
    /** Highest built layer; the duel area is capped by a barrier here. */
    static final int MAX_Y = 31;
    /** Horizontal margin around the arena radius that the build covers. */
    static final int BUILT_EXTENT_PAD = 10;

    /**
     * Covers rIsle (radius + 9.5) with half a block to spare. With radius 20 the build spans x and
     * z from -30 to 30.
     */
    static int extent(int radius) {
        return radius + BUILT_EXTENT_PAD;
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState BARRIER = Blocks.BARRIER.defaultBlockState();
    private static final BlockState LIGHT = Blocks.LIGHT.defaultBlockState();

    static final int COLOSSEUM = 0;
    static final int WALPURGIS = 1;

    static BlockState at(int x, int y, int z, int radius, int style) {
        // Any style value other than WALPURGIS, including unknown ones, builds the colosseum.
        if (style == WALPURGIS) return WalpurgisArchitecture.at(x, y, z, radius);
        return at(x, y, z, radius);
    }

    static BlockState at(int x, int y, int z, int radius) {
        // Squares are taken in double so large coordinates cannot overflow int.
        double dist = Math.sqrt((double) x * x + (double) z * z);
        double rArena = radius + 0.5;      // duel area ends here
        double rMouth = radius + 2.0;      // podium wall ring ends here
        double rStand = radius + 8.0;      // stands end here
        double rIsle  = radius + 9.5;      // outer extent of the build

        // Everything below the floor is rock, tapering with depth.
        if (y < 0) return underside(x, y, z, dist, rIsle);
        // Checked after the underside, which tapers from rIsle on its own.
        if (dist > rIsle) return AIR;
        // The floor layer spans every ring, so it is decided before the ring tests.
        if (y == 0) return floor(x, z, dist, radius);

        // Angular distance to the nearest gate axis (every 30 degrees).
        double toGate = arcDistance(x, z, dist, 30.0, 0.0);
        // Duel area: open up to the barrier ceiling, with light blocks on an 8-block grid at y=9.
        if (dist <= rArena) {
            // The duel area is closed only at MAX_Y. The ring beyond it is barrier from y=7
            // upwards.
            if (y == MAX_Y) return BARRIER;
            // floorMod keeps the 8-block grid aligned across negative coordinates and puts a light
            // above the centre.
            if (y == 9 && Math.floorMod(x, 8) == 0 && Math.floorMod(z, 8) == 0) return LIGHT;
            return AIR;
        }

        // Podium wall ring around the duel area, with gates on the gate axes.
        if (dist <= rMouth) {
            // Street axes sit halfway between gate axes (15, 45, ... degrees).
            double fromStreet = arcDistance(x, z, dist, 30.0, 15.0);
            return podiumWall(y, dist, radius, toGate, fromStreet);
        }
        // Stands: terraces rising with distance from the podium.
        if (dist <= rStand) {
            double fromStreet = arcDistance(x, z, dist, 30.0, 15.0);
            return stand(y, dist, radius, fromStreet);
        }

        // Outer shell.
        return outerWall(x, y, z, dist);
    }

    /** Angle offset to the nearest multiple of {@code step}, converted to arc length. */
    private static double arcDistance(int x, int z, double dist, double step, double offset) {
        double deg = Math.toDegrees(Math.atan2(z, x)) - offset;
        // The angle is rounded to the nearest multiple of step, so the offset is at most step/2.
        // For x=10, z=1 with step 30: 5.71 degrees = 0.0997 rad, times dist 10.05, gives about 1.0
        // block.
        return Math.abs(Math.toRadians(deg - Math.round(deg / step) * step)) * dist;
    }

    /** Rock mass under the floor, narrowing with depth, with a carved rim and scattered blackstone and amethyst. */
    static BlockState underside(int x, int y, int z, double dist, double rIsle) {
        int depth = -y;
        // Depth 1 gives factor 1 (full rIsle). Depth 5 gives 0.5^1.25 ≈ 0.42, and depth 9 gives 0.
        double r = rIsle * Math.pow(1.0 - (depth - 1) / 8.0, 1.25);
        if (dist > r) return AIR;
        // The rim is tested before depth 1, so the outer 1.3 blocks stay blackstone bricks even
        // just under the floor.
        if (dist > r - 1.3) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(); // carved rim
        if (depth == 1) return Blocks.DEEPSLATE_BRICKS.defaultBlockState();               // layer just under the floor
        // A deterministic hash of the position, so regeneration always restores the same scatter.
        // floorMod keeps it in 0..10 for negative or overflowed products, giving about 1 in 11
        // each for blackstone and amethyst.
        int h = Math.floorMod(x * 734287 + z * 912931 + y * 438289, 11);
        if (h == 0) return Blocks.BLACKSTONE.defaultBlockState();
        if (h == 1 && depth > 3) return Blocks.AMETHYST_BLOCK.defaultBlockState(); // rare crystal vein
        return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
    }

    /** Floor layer: outer paving, the arena rim, and the patterned duel floor. */
    private static BlockState floor(int x, int z, double dist, int radius) {
        if (dist > radius + 0.5) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();

        // Two lantern plinths on the X axis at x = -8 and x = +8.
        for (int side = -1; side <= 1; side += 2) {
            double d4 = Math.sqrt(Math.pow(x - 8 * side, 2) + (double) z * z);
            if (d4 <= 0.8) return Blocks.SEA_LANTERN.defaultBlockState();      // lamp
            if (d4 <= 2.0) return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(); // plinth
        }

        // Rim of the duel floor: alternating 15-degree sectors, then a quartz band.
        double angle = Math.toDegrees(Math.atan2(z, x));
        if (dist > radius - 1.5) {
            // floorMod keeps negative angles alternating, giving 24 sectors around the rim.
            return Math.floorMod((int) Math.floor(angle / 15.0), 2) == 0
                    ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        }
        if (dist > radius - 2.5) return Blocks.SMOOTH_QUARTZ.defaultBlockState();

        // Example: radius 20 gives 12, and radius 8 or less gives 6.
        double inner = Math.max(6.0, radius * 0.6);

        // Centre: a lantern surrounded by chiseled quartz.
        if (dist <= 1.0) return Blocks.SEA_LANTERN.defaultBlockState();
        if (dist <= 2.2) return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();

        // Two quartz rings, at the inner radius and at 45% of it.
        if (Math.abs(dist - inner) < 0.55 || Math.abs(dist - inner * 0.45) < 0.5) return Blocks.QUARTZ_BRICKS.defaultBlockState();

        // Lantern ring just outside the inner ring, with chiseled marks every 10 degrees before it.
        if (Math.abs(dist - (inner + 1.8)) < 0.5) return Blocks.SEA_LANTERN.defaultBlockState();
        if (dist > inner + 0.6 && dist < inner + 1.3 && arcDistanceAngle(angle, dist, 10.0) < 0.5) {
            return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        }

        // Inside the inner ring: two overlapping triangles of quartz lines on a checkered floor.
        if (dist < inner) {
            // h=0 uses vertices at -90, 30 and 150 degrees, and h=1 rotates them by 60. The i=2
            // edge returns to the first vertex (270 ≡ -90).
            for (int h = 0; h < 2; h++) {
                for (int i = 0; i < 3; i++) {
                    double a1 = Math.toRadians(-90 + h * 60 + i * 120);
                    double a2 = Math.toRadians(-90 + h * 60 + (i + 1) * 120);
                    double vx = inner * Math.cos(a1);
                    double vz = inner * Math.sin(a1);
                    double wx = inner * Math.cos(a2);
                    double wz = inner * Math.sin(a2);
                    if (segmentDistance(x, z, vx, vz, wx, wz) < 0.55) return Blocks.SMOOTH_QUARTZ.defaultBlockState();
                }
            }
            // floorDiv keeps the 2×2 checker aligned across negative coordinates.
            return Math.floorMod(Math.floorDiv(x, 2) + Math.floorDiv(z, 2), 2) == 0
                    ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState();
        }

        // Between the inner ring and the rim: coarser checkered paving with spokes every 45 degrees.
        if (dist > inner + 2.4 && arcDistanceAngle(angle, dist, 45.0) < 0.6) return Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        return Math.floorMod(Math.floorDiv(x, 3) + Math.floorDiv(z, 3), 2) == 0
                ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState();
    }

    /** Arc-length offset to the nearest multiple of an arbitrary angular {@code step}. */
    private static double arcDistanceAngle(double deg, double dist, double step) {
        return Math.abs(Math.toRadians(deg - Math.round(deg / step) * step)) * dist;
    }

    private static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
        double abx = bx - ax;
        double abz = bz - az;
        // The projection is clamped to the segment's ends. The divisor is the squared length,
        // which here is never zero because inner is at least 6.
        double t = Mth.clamp(((px - ax) * abx + (pz - az) * abz) / (abx * abx + abz * abz), 0.0, 1.0);
        double dx = ax + t * abx - px;
        double dz = az + t * abz - pz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Podium wall: a low stone wall topped by barriers up to {@link #MAX_Y}; on the gate axes a
     * pillared gate with a soul lantern instead.
     */
    private static BlockState podiumWall(int y, double dist, int radius, double toGate, double fromStreet) {
        // An arc offset under 1.3 makes each gate about 2.6 blocks wide at any distance.
        if (toGate < 1.3) {
            if (y == 1) return Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();            // gate sill
            if (y <= 8) return Blocks.QUARTZ_PILLAR.defaultBlockState();                           // gate pillars
            if (y == 9) return Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();                   // pillar cap
            // Only on the gate centreline and the middle of the ring, one layer above the cap.
            if (y == 10 && toGate < 0.5 && dist > radius + 0.9 && dist < radius + 1.6) {
                return Blocks.SOUL_LANTERN.defaultBlockState();
            }
            // At gates, barrier runs from y=11 to MAX_Y - 1.
            return y >= 11 && y < MAX_Y ? BARRIER : AIR;
        }

        if (y == 1) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        // Must come before the y<=5 test, or the lanterns on the street axes would be tiles.
        if (y == 3 && fromStreet < 0.6) return Blocks.SEA_LANTERN.defaultBlockState();
        if (y == 4) return Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        if (y <= 5) return Blocks.DEEPSLATE_TILES.defaultBlockState();
        if (y == 6) return Blocks.QUARTZ_BRICKS.defaultBlockState(); // wall cap
        // Above the wall: invisible barrier up to the ceiling.
        if (y <= MAX_Y) return BARRIER;
        return AIR;
    }

    /** Stands: terraces two blocks higher per block of distance from the podium, with quartz strips on the street axes. */
    private static BlockState stand(int y, double dist, int radius, double fromStreet) {
        // Example with radius 20 and dist 25.3: (int) 3.3 = 3, so top = 13. The clamp keeps top
        // between 7 and 17.
        int terrace = Mth.clamp((int) (dist - (radius + 2.0)), 0, 5);
        int top = 7 + 2 * terrace;

        // Terraces are solid from y=1 up to top.
        if (y > top) return AIR;
        boolean strip = fromStreet < 0.8;
        if (y == top) return strip ? Blocks.QUARTZ_BRICKS.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState();

        return y == top - 1 ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
    }

    /** Outer wall up to y=22: banded blackstone, window openings, a quartz cornice and crenellations. */
    private static BlockState outerWall(int x, int y, int z, double dist) {
        if (y > 22) return AIR;

        // Segments of about 3 blocks along the circumference.
        int segment = (int) Math.floor(Math.toRadians(Math.toDegrees(Math.atan2(z, x)) + 180.0) * dist / 3.0);

        if (y == 22) return Math.floorMod(segment, 2) == 0 ? Blocks.QUARTZ_BLOCK.defaultBlockState() : AIR;
        if (y == 21) return Blocks.QUARTZ_BRICKS.defaultBlockState(); // cornice
        // Openings in every other segment from y=16 to y=19, with a quartz slab sill at y=15.
        if (y >= 15 && y <= 19 && Math.floorMod(segment, 2) == 0) return y == 15 ? Blocks.QUARTZ_SLAB.defaultBlockState() : AIR;

        // Chiseled bands every 5 blocks.
        if (y == 20 || y % 5 == 0) return Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();

        return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    }
}

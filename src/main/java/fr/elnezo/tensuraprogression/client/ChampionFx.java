/*
 * Builds the client-side visuals for a family of skills, chosen by the count field of a
 * SkillFxPayload. tick runs once per game tick and only raises the shared SkillFxRenderer.shake
 * and flash values, scaled by how close the local player is to the effect. render is called per
 * frame with a fractional age and routes each count to a routine that composes beams, discs,
 * billboards and star flares around positions anchored into fx.last() slots through
 * SkillFxRenderer.anchor. Each routine re-creates its RandomSource from the payload seed on every
 * frame, so random layouts stay put while age animates them. timeMode is a separate dispatch with
 * its own count numbering, animated by the global SkillFxRenderer.ticks counter.
 */
package fr.elnezo.tensuraprogression.client;

import static fr.elnezo.tensuraprogression.client.SkillFxRenderer.clamp01;

import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holder of static routines only. Every routine takes the Ctx to draw into and the Fx whose
 * payload supplies the source and target entity ids, the seed, the duration, the count that picks
 * the effect, and a value a() that several effects use as a radius.
 */
final class ChampionFx {
    /**
     * Values compared against the payload's count in both tick and render; a count not listed
     * falls to the default branch and draws nothing. timeMode matches the bare literals 2 to 6
     * instead of these names.
     */
    static final int DEATH_STREAK = 1;
    static final int CALAMITY_CLAW = 2;
    static final int BLACK_FLAME = 3;
    static final int TEMPTATION = 4;
    static final int DRAGON_DASH = 5;
    static final int HOLY_LIGHT = 6;
    static final int HELL_FLARE = 7;
    static final int GROUND_SMASH = 8;
    static final int COOKING = 9;
    static final int STRINGS = 10;
    static final int PUPPETS = 11;
    static final int ROAR = 12;
    static final int POUNCE = 13;
    static final int MEGIDDO = 14;
    static final int BLACK_LIGHTNING = 15;
    /** Aura de mort */
    static final int DEATH_BLESSING = 16;
    /** Rayon de drainage de sang */
    static final int BLOOD_DRAIN = 17;

    /**
     * Normal for discs that lie flat on the ground, and the reference axis for building side
     * vectors across a beam's direction.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private ChampionFx() {}

    // ---------------- shake / flash selon count -------------------------

    static void tick(SkillFxRenderer.Fx fx, long age) {
        // Shake and flash are only added while a local player and level exist.
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        var src = mc.level.getEntity(fx.p().source());
        // When the target id is not positive, or the target is not loaded, the distance is
        // measured from the source entity instead.
        var target = fx.p().target() > 0 ? mc.level.getEntity(fx.p().target()) : null;
        var ref = target != null ? target : src;
        // If neither entity is loaded in the client level, nothing is added on this tick.
        if (ref == null) return;
        // Distance falloff: close is 1 at the reference entity and drops linearly to 0 at 40
        // blocks. At 10 blocks it is 1 - 10/40 = 0.75, so the Death Streak kick becomes 1.1 * 0.75
        // = 0.825.
        float close = SkillFxRenderer.clamp01(1f
                - (float) Math.sqrt(mc.player.distanceToSqr(ref)) / 40f);

        // Each case combines with Math.max against the current shared values, so an overlapping
        // weaker effect never lowers a stronger shake already queued; it can only raise it. Counts
        // without a case add nothing.
        switch (fx.p().count()) {
            case DEATH_STREAK -> {
                // age is a whole tick count here, so an exact match fires once per effect, on its
                // second tick.
                if (age == 2) {
                    SkillFxRenderer.shake = Math.max(SkillFxRenderer.shake, 1.1f * close);
                    SkillFxRenderer.flash = Math.max(SkillFxRenderer.flash, 0.5f * close);
                }
            }
            case CALAMITY_CLAW -> {
                // Small repeated shakes on ticks 4, 6, 8, 10, 12 and 14, overlapping the staggered
                // strikes that calamityClaw starts between ages 2 and 10.
                if (age >= 4 && age <= 14 && age % 2 == 0) {
                    SkillFxRenderer.shake = Math.max(SkillFxRenderer.shake, 0.3f * close);
                }
            }
            // Both effects share one kick on tick 2.
            case HELL_FLARE, GROUND_SMASH -> {
                if (age == 2) SkillFxRenderer.shake = Math.max(SkillFxRenderer.shake, 0.8f * close);
            }
            case ROAR -> {
                // Pulses on ticks 0, 2, 4, 6 and 8, early in the roar while its first rings are
                // launching.
                if (age <= 8 && age % 2 == 0) {
                    SkillFxRenderer.shake = Math.max(SkillFxRenderer.shake, 0.5f * close);
                }
            }
            case MEGIDDO -> {
                // Tick 6 falls inside megiddo's strike window, which opens at age 5 and reaches
                // full width at age 7.
                if (age == 6) {
                    SkillFxRenderer.shake = Math.max(SkillFxRenderer.shake, 0.4f * close);
                    SkillFxRenderer.flash = Math.max(SkillFxRenderer.flash, 0.35f * close);
                }
            }
            case BLACK_LIGHTNING -> {
                // Three kicks four ticks apart, one tick after the first three blackLightning
                // strike onsets at ages 0, 4 and 8.
                if (age == 1 || age == 5 || age == 9) {
                    SkillFxRenderer.shake = Math.max(SkillFxRenderer.shake, 0.45f * close);
                }
            }
            default -> {}
        }
    }

    /** Ancre pour une position qui "se place" une fois puis reste figée. */
    private static Vec3 fixed(SkillFxRenderer.Fx fx, int slot, int entity, float pt, boolean chest) {
        // Anchors only while the slot is empty; once fx.last() holds a position there, later
        // frames skip anchor and reuse it, so the effect stays where it started even if the entity
        // moves.
        if (fx.last()[slot] == null) {
            SkillFxRenderer.anchor(fx, slot, entity, pt, chest);
        }
        // The result is read from fx.last() rather than taken from anchor's return value, so it is
        // null whenever the slot is still empty after the call; every caller checks for that
        // before drawing.
        return fx.last()[slot];
    }

    // ============================== RENDU ==============================================

    static void render(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p();
        // Duration is floored at 1, so the age / dur and (dur - age) / dur ratios in the routines
        // never divide by zero or by a negative.
        float dur = Math.max(1f, p.duration());
        // Dispatches on the same count constants as tick; unknown counts draw nothing.
        switch (p.count()) {
            case DEATH_STREAK -> deathStreak(ctx, fx, age, dur, pt);
            case CALAMITY_CLAW -> calamityClaw(ctx, fx, age, dur, pt);
            case BLACK_FLAME -> blackFlame(ctx, fx, age, dur, pt);
            case TEMPTATION -> temptation(ctx, fx, age, dur, pt);
            case DRAGON_DASH -> dragonDash(ctx, fx, age, dur, pt);
            case HOLY_LIGHT -> holyLight(ctx, fx, age, dur, pt);
            case HELL_FLARE -> hellFlare(ctx, fx, age, dur, pt);
            case GROUND_SMASH -> groundSmash(ctx, fx, age, dur, pt);
            case COOKING -> cooking(ctx, fx, age, dur, pt);
            case STRINGS -> strings(ctx, fx, age, dur, pt);
            case PUPPETS -> puppets(ctx, fx, age, dur, pt);
            case ROAR -> roar(ctx, fx, age, dur, pt);
            case POUNCE -> pounce(ctx, fx, age, dur, pt);
            case MEGIDDO -> megiddo(ctx, fx, age, dur, pt);
            case BLACK_LIGHTNING -> blackLightning(ctx, fx, age, dur, pt);
            case DEATH_BLESSING -> deathBlessing(ctx, fx, age, dur, pt);
            case BLOOD_DRAIN -> bloodDrain(ctx, fx, age, dur, pt);
            default -> {}
        }
    }

    /** Pic au milieu, zéro aux extrémités. */
    private static float bell(float t) {
        // Maps t to sin(t * PI) after clamping: 0 at t = 0 and t = 1, 1 at t = 0.5, about 0.71 at
        // t = 0.25. Used to make widths, heights and alphas swell and then vanish over a
        // particle's life.
        return Mth.sin(SkillFxRenderer.clamp01(t) * Mth.PI);
    }

    /**
     * Draws a jagged line from a to b in segs straight pieces, each as a coloured beam plus a
     * thinner white core at 40 percent of the width and 80 percent of the alpha.
     */
    private static void bolt(SkillFxRenderer.Ctx ctx, RandomSource rng, Vec3 a, Vec3 b,
                             int segs, float jag, float w, float r, float g, float bb, float al) {
        Vec3 prev = a;
        for (int i = 1; i <= segs; i++) {
            Vec3 pt = a.lerp(b, i / (double) segs);
            // Only interior points are jittered, each axis by up to jag/2 either way, so the bolt
            // starts exactly at a and ends exactly at b. It takes three draws per interior point,
            // segs - 1 points in all.
            if (i < segs) {
                pt = pt.add((rng.nextDouble() - 0.5) * jag, (rng.nextDouble() - 0.5) * jag,
                        (rng.nextDouble() - 0.5) * jag);
            }
            SkillFxRenderer.beam(ctx, prev, pt, w, r, g, bb, al);
            SkillFxRenderer.beam(ctx, prev, pt, w * 0.4f, 1f, 1f, 1f, al * 0.8f);
            // prev carries the last jittered point forward so consecutive segments join.
            prev = pt;
        }
    }

    /**
     * Vertical light column of height h: an outer beam twice r wide, a white inner beam, four
     * rings stacked up the column and a glow disc at its foot.
     */
    private static void pillar(SkillFxRenderer.Ctx ctx, Vec3 base, float h, float r,
                               float cr, float cg, float cb, float a, float tw) {
        SkillFxRenderer.beam(ctx, base, base.add(0, h, 0), r * 2f, cr, cg, cb, a * 0.7f);
        SkillFxRenderer.beam(ctx, base, base.add(0, h, 0), r * 0.8f, 1f, 1f, 1f, a * 0.6f);
        for (int i = 0; i < 4; i++) {
            // Rings sit at the middle of each quarter of the height: for h = 8 they are at 1, 3, 5
            // and 7. Their radii widen upward by 0.15 r per ring, and each ring gets its own
            // rotation tw + i.
            float th = (i + 0.5f) * h / 4f;
            SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, base.add(0, th, 0), UP,
                    r * (1.1f + 0.15f * i), tw + i, cr, cg, cb, a * 0.5f);
        }
        SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, true, base.add(0, 0.05, 0), UP,
                r * 2.2f, 0f, cr, cg, cb, a * 0.6f);
    }

    // ==== Death Streak =================================================================

    private static void deathStreak(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                    float dur, float pt) {
        // Chest-height anchor of the caster, frozen through fixed so the burst stays where it was
        // cast.
        Vec3 self = fixed(fx, 0, fx.p().source(), pt, true);
        if (self == null) return;
        // R is the payload's a() with a floor of 4.
        float R = Math.max(4, fx.p().a());
        // grow reaches 1 at 55 percent of the duration, and fade starts falling exactly then,
        // since dur - age equals dur * 0.45 at that point. For dur = 20, grow is full at age 11
        // and fade reaches 0 at age 20.
        float grow = clamp01(age / (dur * .55f));
        float fade = clamp01((dur - age) / (dur * .45f));
        // Cubic ease-out, 1 - (1 - grow)^3: at grow 0.5 it is 0.875, so the core reaches most of
        // its size early and then settles.
        float ease = 1 - (1 - grow) * (1 - grow) * (1 - grow);
        float r = R * ease;
        // Re-seeded every frame from the payload seed, so the fourteen energy lines and the
        // twenty-four sparks get the same directions and offsets on every frame; changing the
        // number or order of draws moves every later element.
        var rng = RandomSource.create(fx.p().seed());

        // noyau : shell sombre + cœur or + noyau blanc qui pulse
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, false, self,
                r * 1.15f, age * .02f, .25f, .02f, .02f, .75f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, self,
                r, -age * .03f, 1f, .25f, .08f, .8f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, self,
                r * .55f, age * .05f, 1f, .85f, .55f, .9f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, self,
                r * .25f * (1f + .3f * Mth.sin(age * .9f)), 0f, 1f, 1f, 1f, fade);

        // lignes d'énergie rayonnant vers l'extérieur
        for (int i = 0; i < 14; i++) {
            // The vertical component is damped by 0.6 before normalising, which flattens the spray
            // of lines toward the horizontal.
            Vec3 d = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.6, rng.nextGaussian()).normalize();
            // Length is a random 1.3 to 2.1 times the current radius, times a bell factor that is
            // 0.6 at the start and end of growth and 1 when grow is 0.5.
            float len = r * (1.3f + rng.nextFloat() * 0.8f) * (0.6f + 0.4f * bell(grow));
            SkillFxRenderer.beam(ctx, self.add(d.scale(r * 0.3)), self.add(d.scale(len)),
                    0.35f * ease, 1f, 0.5f, 0.15f, 0.7f * fade);
            SkillFxRenderer.beam(ctx, self.add(d.scale(r * 0.3)), self.add(d.scale(len * 0.7)),
                    0.14f * ease, 1f, 0.95f, 0.8f, 0.8f * fade);
        }

        // anneaux de choc au sol
        Vec3 feet = self.add(0, -0.9, 0);
        // Ground rings expand over 80 percent of the duration and fade as they grow, reaching
        // alpha 0 at full size.
        float gr = clamp01(age / (dur * .8f));
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, feet.add(0, 0.08, 0), UP,
                0.8f + R * 1.6f * gr, 0f, 1f, 0.4f, 0.1f, 0.9f * (1f - gr));
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, false, feet.add(0, 0.1, 0), UP,
                0.6f + R * 1.2f * gr, age * 0.1f, 0.15f, 0.02f, 0.02f, 0.7f * (1f - gr));
        SkillFxRenderer.disc(ctx, SkillFxRenderer.SMOKE, false, feet.add(0, 0.12, 0), UP,
                R * (0.6f + 0.5f * grow), age * 0.03f, 0.12f, 0.05f, 0.05f, 0.6f * fade);

        // étincelles qui montent
        for (int i = 0; i < 24; i++) {
            // Each spark starts up to 0.4 of the duration late: t is the shared progress minus a
            // random delay, so sparks with a larger delay stay hidden longer.
            float t = age / dur - rng.nextFloat() * 0.4f;
            float lt = clamp01(t);
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = R * (0.3f + rng.nextFloat() * 0.8f);
            float hv = 3 + rng.nextFloat() * 4;
            float sz = 0.18f + 0.1f * rng.nextFloat();
            // All five random draws for a spark happen before this skip, so a hidden spark takes
            // the same draws as a visible one and later sparks keep their values.
            if (lt <= 0) continue;
            // Sparks climb to hv blocks (3 to 7) as lt goes to 1, while their alpha falls by 1 -
            // lt.
            SkillFxRenderer.starFlare(ctx, feet.add(Mth.cos(a) * rd, lt * hv,
                            Mth.sin(a) * rd), sz,
                    age * .1f + i, 1f, 0.6f, 0.2f, 0.8f * (1f - lt) * fade);
        }
    }

    // ==== Calamity Claw ================================================================

    private static void calamityClaw(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                     float dur, float pt) {
        // Strikes are centred on the target's ground position, frozen on first render.
        Vec3 ground = fixed(fx, 0, fx.p().target(), pt, false);
        if (ground == null) return;
        var rng = RandomSource.create(fx.p().seed());
        // plusieurs frappes échelonnées autour de la cible
        for (int i = 0; i < 6; i++) {
            // Both Gaussian draws happen before the drop check, so every strike keeps its random
            // spot whether or not it is visible yet.
            Vec3 hit = ground.add(rng.nextGaussian() * 2, 0, rng.nextGaussian() * 2);
            // Strikes begin 1.6 ticks apart, at ages 2, 3.6, 5.2, 6.8, 8.4 and 10.
            float onset = 2 + i * 1.6f;
            // drop goes from 0 to 1 over the seven ticks after a strike's onset and drives its
            // fall from 14 blocks above.
            float drop = clamp01((age - onset) / 7f);
            // fade counts up here: 0 until six ticks after onset, then rising to 1 at the end of
            // the duration. For onset 2 and dur 30 it is 0 at age 8 and 0.5 at age 19. The drawing
            // uses f = 1 - fade for alpha and fade for the spread of rings and cracks.
            float fade = clamp01((age - onset - 6f) / (dur - onset - 6f));
            if (drop <= 0) continue;

            Vec3 head = hit.add(0.6, 14, -0.4);
            Vec3 impact = hit.add(0, 0.1, 0);
            // The tip runs 15 percent ahead of drop and reaches the ground when drop is about
            // 0.87, while the tail trails it by 0.45, so the claw is a moving segment rather than
            // one line from the sky.
            Vec3 tip = head.lerp(impact, Math.min(1f, drop * 1.15f));
            Vec3 tail = head.lerp(impact, Math.max(0f, drop * 1.15f - 0.45f));

            // The falling streak is drawn only until drop reaches 1; ground marks start at 0.9, so
            // the two overlap briefly at impact.
            if (drop < 1f) {
                SkillFxRenderer.beam(ctx, tail, tip, 0.55f, 0.35f, 0.05f, 0.5f, 0.85f);
                SkillFxRenderer.beam(ctx, tail, tip, 0.22f, 0.9f, 0.7f, 1f, 0.95f);
                SkillFxRenderer.beam(ctx, tip.add(0, 0.6, 0), tip, 0.9f, 0.1f, 0f, 0.15f, 0.9f);
            }
            if (drop >= 0.9f) {
                float f = 1f - fade;
                // marque au sol + anneau de force
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, impact.add(0, 0.1, 0), UP,
                        0.6f + 2.4f * fade, 0f, 0.6f, 0.2f, 1f, 0.9f * f);
                SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, false, impact.add(0, 0.08, 0), UP,
                        1.4f, i, 0.05f, 0f, 0.1f, 0.8f * f);
                // colonne d'onde de choc verticale
                SkillFxRenderer.beam(ctx, impact, impact.add(0, 2.5f + 2f * f, 0),
                        0.8f * f, 0.5f, 0.15f, 0.9f, 0.7f * f);
                // crevasses qui se propagent
                for (int j = 0; j < 5; j++) {
                    // Five cracks evenly spaced around the impact, rotated by the strike index so
                    // neighbouring strikes do not line up.
                    float a = j * Mth.TWO_PI / 5f + i;
                    Vec3 end = impact.add(Mth.cos(a) * (0.8 + 1.6 * fade), 0.15,
                            Mth.sin(a) * (0.8 + 1.6 * fade));
                    SkillFxRenderer.beam(ctx, impact.add(0, 0.15, 0), end, 0.12f,
                            0.1f, 0f, 0.2f, 0.8f * f);
                }
            }
        }
    }

    // ==== Black Flame ==================================================================

    private static void blackFlame(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                   float dur, float pt) {
        // anchor is called directly on every frame here rather than through fixed, for slot 0
        // (caster) and slot 1 (target).
        Vec3 hand = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, true);
        Vec3 tgt = SkillFxRenderer.anchor(fx, 1, fx.p().target(), pt, true);
        if (hand == null || tgt == null) return;
        Vec3 origin = hand.add(0, 0.4, 0);
        // The flow reaches the target after six ticks; fade drops over the last eight ticks of the
        // duration.
        float travel = clamp01(age / 6f);
        float fade = clamp01((dur - age) / 8f);

        Vec3 dirv = tgt.subtract(origin);
        double len = dirv.length();
        // Skips when the two anchors nearly coincide, since the direction would be divided by a
        // length near zero.
        if (len < 0.1) return;
        Vec3 d = dirv.scale(1 / len);
        // Side axis across the beam; when the direction is straight up or down the cross product
        // with UP vanishes, so a fixed X axis is used instead.
        Vec3 sideA = d.cross(UP);
        if (sideA.lengthSqr() < 1e-4) sideA = new Vec3(1, 0, 0);
        sideA = sideA.normalize();
        // sideB is perpendicular to both the beam and sideA, giving a frame in which the strands
        // can spiral with cos and sin.
        Vec3 sideB = sideA.cross(d).normalize();

        // le flux : 3 brins en spirale vers la cible
        int segs = 18;
        // Three strands, each offset by a third of a turn and drawn as 18 segments.
        for (int s = 0; s < 3; s++) {
            Vec3 prev = null;
            for (int i = 0; i <= segs; i++) {
                float t = (float) i / segs;
                // Points beyond the travelled fraction are cut off: at age 3 travel is 0.5, so
                // only points 0 to 9 of 18 are drawn.
                if (t > travel) break;
                // The angle advances 7 radians along the length and 0.5 per tick, so the spiral
                // twists along its length and also rotates in time.
                float ang = t * 7f + age * 0.5f + s * Mth.TWO_PI / 3f;
                // Spiral radius is 0.1 at both ends and 0.55 midway, so the strands leave the hand
                // and meet the target close to the axis.
                float wob = 0.45f * bell(t) + 0.1f;
                Vec3 pos = origin.add(d.scale(t * len))
                        .add(sideA.scale(Mth.cos(ang) * wob)).add(sideB.scale(Mth.sin(ang) * wob));
                if (prev != null) {
                    SkillFxRenderer.beam(ctx, prev, pos, 0.5f, 0.05f, 0f, 0.08f, 0.9f * fade);
                    SkillFxRenderer.beam(ctx, prev, pos, 0.18f, 0.3f, 0.6f, 1f, 0.9f * fade);
                }
                prev = pos;
            }
        }
        SkillFxRenderer.beam(ctx, origin, origin.add(d.scale(travel * len)),
                0.28f, 0.25f, 0.5f, 1f, 0.6f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, origin, 0.9f,
                age * .1f, 0.3f, 0.5f, 1f, 0.8f * fade);

        // à l'arrivée : éruption OMBRE/BLEU sous la cible
        if (travel >= 1f) {
            // The eruption only starts once the flow has arrived at age 6; bloom scales its height
            // and smoke from 0 at age 6 to full at age 12.
            float bloom = clamp01((age - 6) / 6f);
            var rng = RandomSource.create(fx.p().seed());
            for (int i = 0; i < 10; i++) {
                float a = rng.nextFloat() * Mth.TWO_PI;
                // Adding age and taking the remainder loops each plume through 0 to 1 again and
                // again; the random start keeps the ten plumes out of step.
                float lift = (rng.nextFloat() + age * 0.06f) % 1f;
                float h = (1.2f + rng.nextFloat()) * bloom;
                Vec3 col = tgt.add(Mth.cos(a) * 0.5, -0.8 + lift * 0.6, Mth.sin(a) * 0.5);
                SkillFxRenderer.beam(ctx, col, col.add(Mth.cos(a) * 0.2, h * bell(lift), Mth.sin(a) * 0.2),
                        0.35f * bell(lift), 0.03f, 0f, 0.05f, 0.85f * fade);
                SkillFxRenderer.beam(ctx, col, col.add(0, h * 0.6f * bell(lift), 0),
                        0.14f, 0.35f, 0.65f, 1f, 0.9f * fade);
            }
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, tgt.add(0, 0.6 * bloom, 0),
                    1.4f * bloom, age * .05f, 0.02f, 0f, 0.04f, 0.7f * fade);
        }
    }

    // ==== Temptation ===================================================================

    private static void temptation(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                   float dur, float pt) {
        // Rings are centred on the caster's feet-level anchor, fetched again on every frame.
        Vec3 ctr = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, false);
        if (ctr == null) return;
        float R = Math.max(4, fx.p().a());
        // grow ramps over 8 ticks, and fade multiplies it by the end fade, so the seal fades in
        // over the first 8 ticks and out over the last 10.
        float grow = clamp01(age / 8f);
        float fade = grow * clamp01((dur - age) / 10f);

        // sceau au sol : deux disques contrarotatifs + onde pulsée
        SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, ctr.add(0, 0.08, 0), UP,
                2.5f + R * 0.35f * grow, -age * 0.04f, 0.55f, 0.15f, 0.9f, 0.85f * fade);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, 0.1, 0), UP,
                1.5f + R * 0.55f * grow, age * 0.06f, 0.8f, 0.3f, 1f, 0.6f * fade);
        // Repeating ripple with a period of 1/0.03, about 33 ticks. It expands from 0.5 to 0.5 +
        // 1.1 R while its alpha falls to zero.
        float pulse = age * 0.03f % 1f;
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, false, ctr.add(0, 0.12, 0), UP,
                0.5f + R * 1.1f * pulse, 0f, 0.3f, 0f, 0.4f, 0.7f * (1f - pulse) * fade);

        // lois flottantes : petites étincelles orbitantes au-dessus
        var rng = RandomSource.create(fx.p().seed());
        // Sixteen orbiting sparks. Each takes its angle, radius, speed and height from the
        // per-frame reseeded generator, so the orbits stay the same and only the age terms move
        // the sparks.
        for (int i = 0; i < 16; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = R * (0.3f + 0.6f * rng.nextFloat());
            float spd = 0.02f + 0.02f * rng.nextFloat();
            float ang = a + age * spd;
            // Height is fixed per spark at 0.6 to 2.2 blocks, plus a shared bob of up to 0.25.
            float hh = 0.6f + 1.6f * rng.nextFloat() + 0.25f * Mth.sin(age * 0.2f + i);
            Vec3 p = ctr.add(Mth.cos(ang) * rd, hh, Mth.sin(ang) * rd);
            // Twinkle factor between 0.2 and 1, with a phase per spark, applied to both the glow
            // and the small vertical streak.
            float tw = 0.6f + 0.4f * Mth.sin(age * .5f + i * 1.3f);
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, p, 0.45f, 0f, 0.6f, 0.2f, 1f, 0.8f * fade * tw);
            SkillFxRenderer.beam(ctx, p.add(0, -0.12, 0), p.add(0, 0.12, 0), 0.07f, 1f, 0.85f, 0.3f, fade * tw);
            // Only even-indexed sparks add a star flare.
            if (i % 2 == 0) SkillFxRenderer.starFlare(ctx, p.add(0.3, 0.2, 0), 0.2f,
                    age * .05f + i, 1f, 0.6f, 1f, 0.6f * fade);
        }
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, ctr.add(0, 1.1, 0), 2.2f,
                age * .02f, 0.45f, 0.1f, 0.8f, 0.35f * fade);
    }

    // ==== Dragon Dash ==================================================================

    private static void dragonDash(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                   float dur, float pt) {
        // Burst sits at the target's chest, frozen on first render.
        Vec3 pos = fixed(fx, 0, fx.p().target(), pt, true);
        if (pos == null) return;
        // Linear progress through the whole duration: the glow, flare and ring grow with t while
        // everything fades with 1 - t.
        float t = clamp01(age / dur);
        float fade = 1f - t;
        // boule d'énergie draconique qui s'étend
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, pos, 2.2f * (0.4f + 0.6f * t),
                0f, 1f, 0.4f, 0.85f, 0.9f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, pos, 0.9f, 0f, 1f, 1f, 1f, fade);
        SkillFxRenderer.starFlare(ctx, pos, 3.5f * (0.3f + 0.7f * t), age * .2f, 1f, 0.55f, 0.9f, 0.9f * fade);
        // anneau qui s'élargit
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, pos, UP, 0.5f + 4f * t,
                0f, 1f, 0.5f, 0.9f, 0.9f * fade);
        // éclats rayonnants vers l'extérieur
        var rng = RandomSource.create(fx.p().seed());
        // Ten shards along random directions, flattened vertically by 0.5. Their inner and outer
        // ends move outward at different rates, so each shard lengthens from 0.4 to 1.4 blocks.
        for (int i = 0; i < 10; i++) {
            Vec3 jitter = new Vec3(rng.nextGaussian(), rng.nextGaussian() * .5, rng.nextGaussian()).normalize();
            Vec3 inner = pos.add(jitter.scale(0.4 + 2.5 * t));
            Vec3 outer = pos.add(jitter.scale(0.8 + 3.5 * t));
            SkillFxRenderer.beam(ctx, inner, outer, 0.14f, 1f, 0.7f, 0.95f, 0.9f * fade);
        }
    }

    // ==== Holy Light ===================================================================

    private static void holyLight(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                  float dur, float pt) {
        // Centred on the caster's feet anchor.
        Vec3 ctr = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, false);
        if (ctr == null) return;
        // Radius is a() floored at 4; the pillars stand on a circle of 0.75 R.
        float R = Math.max(4, fx.p().a());
        float grow = clamp01(age / 6f);
        float fade = clamp01((dur - age) / 8f);
        // e combines a fade-in over 6 ticks with a fade-out over the last 8, and scales most
        // alphas in this effect.
        float e = grow * fade;

        // sol sacré + anneau doré + 8 colonnes lumineuses
        SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, ctr.add(0, 0.08, 0), UP,
                R * 0.6f, age * .03f, 1f, 0.9f, 0.5f, 0.8f * e);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, 0.1, 0), UP,
                R * 0.95f * grow, -age * .02f, 1f, 0.95f, 0.7f, 0.7f * e);
        for (int i = 0; i < 8; i++) {
            // Eight pillars evenly spaced, slowly turning at 0.01 radians per tick.
            float a = i * Mth.TWO_PI / 8f + age * 0.01f;
            Vec3 base = ctr.add(Mth.cos(a) * R * 0.75, 0.05, Mth.sin(a) * R * 0.75);
            // Pillars rise one after another, 0.8 ticks apart, and each reaches its full 7-block
            // height six ticks after its own start; the last one starts at age 5.6.
            float rise = clamp01((age - i * 0.8f) / 6f);
            float ph = 7f * rise;
            pillar(ctx, base, ph, 0.35f, 1f, 0.9f, 0.55f, 0.8f * rise * fade, age * 0.1f + i);
        }
        // étoile au-dessus + faisceau central
        SkillFxRenderer.starFlare(ctx, ctr.add(0, 3.2 + 0.2 * Mth.sin(age * .3f), 0),
                2.4f * grow, age * .03f, 1f, 0.95f, 0.7f, 0.9f * e);
        SkillFxRenderer.beam(ctx, ctr.add(0, 0.1, 0), ctr.add(0, 12, 0),
                1.2f, 1f, 0.9f, 0.6f, 0.5f * e);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, ctr.add(0, 1.2, 0), R * 0.9f,
                0f, 1f, 0.95f, 0.75f, 0.3f * e);

        // étincelles qui descendent
        var rng = RandomSource.create(fx.p().seed());
        for (int i = 0; i < 20; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = rng.nextFloat() * R;
            // Sparks fall from 6 blocks to the ground on a loop of about 33 ticks; bell(lift)
            // makes each appear and disappear at the ends of its fall.
            float lift = (rng.nextFloat() + age * 0.03f) % 1f;
            Vec3 p = ctr.add(Mth.cos(a) * rd, 6 * (1 - lift), Mth.sin(a) * rd);
            SkillFxRenderer.starFlare(ctx, p, 0.2f, age * .05f + i, 1f, 0.95f, 0.75f,
                    0.8f * bell(lift) * e);
        }
    }

    // ==== Hell Flare ===================================================================

    private static void hellFlare(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                  float dur, float pt) {
        // Zone is the target's ground position, frozen on first render.
        Vec3 zone = fixed(fx, 0, fx.p().target(), pt, false);
        if (zone == null) return;
        // Radius floor is 2 here, not 4 as in the other radius-based effects.
        float R = Math.max(2, fx.p().a());
        float grow = clamp01(age / 4f);
        float fade = clamp01((dur - age) / 8f);
        float e = grow * fade;

        // cercle infernal + anneau
        SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, zone.add(0, 0.08, 0), UP,
                R * 1.15f, age * .05f, 1f, 0.45f, 0.1f, 0.85f * e);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, zone.add(0, 0.1, 0), UP,
                R * 1.05f, 0f, 1f, 0.3f, 0.05f, 0.9f * e);
        var rng = RandomSource.create(fx.p().seed());
        for (int i = 0; i < 28; i++) {
            // 28 flames placed evenly on the circle of radius R, each leaning slightly outward.
            float a = i * Mth.TWO_PI / 28f;
            // Each flame cycles at 0.08 per tick, a 12.5-tick period, with a random phase; its
            // height follows bell(lift), so it rises and sinks.
            float lift = (rng.nextFloat() + age * 0.08f) % 1f;
            float h = (1.2f + rng.nextFloat() * 1.2f) * bell(lift);
            Vec3 base = zone.add(Mth.cos(a) * R, 0.1, Mth.sin(a) * R);
            // flammes sur le pourtour
            SkillFxRenderer.beam(ctx, base, base.add(Mth.cos(a) * 0.3, h, Mth.sin(a) * 0.3),
                    0.4f * bell(lift), 1f, 0.35f, 0.05f, 0.9f * e);
            SkillFxRenderer.beam(ctx, base, base.add(0, h * 0.6f, 0),
                    0.16f, 1f, 0.9f, 0.5f, 0.95f * e);
        }
        // noyau solaire battant
        float pump = 0.85f + 0.15f * Mth.sin(age * 1.3f);
        // The column beats between 0.7 and 1 of its height; at full grow and peak pump it is 7
        // blocks. The three nested beams reach 1, 0.85 and 0.6 of that height, narrowing and
        // whitening toward the centre.
        float core = (4f + 3f * grow) * pump;
        SkillFxRenderer.beam(ctx, zone, zone.add(0, core, 0), R * 1.6f, 1f, 0.3f, 0.05f, 0.75f * e);
        SkillFxRenderer.beam(ctx, zone, zone.add(0, core * 0.85f, 0), R * 0.9f, 1f, 0.8f, 0.35f, 0.85f * e);
        SkillFxRenderer.beam(ctx, zone, zone.add(0, core * 0.6f, 0), R * 0.4f, 1f, 1f, 0.9f, 0.9f * e);
        // anneaux de feu ascendants
        for (int i = 0; i < 5; i++) {
            // Five rings spread evenly up the column by i/5. Each climbs to the top, shrinking
            // from 1.2 R to 0.7 R and fading as it rises, then wraps back to the base.
            float lift = (i / 5f + age * 0.05f) % 1f;
            SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, zone.add(0, 0.2 + lift * core, 0), UP,
                    R * (1.2f - 0.5f * lift), age * .2f + i, 1f, 0.5f, 0.1f, 0.8f * (1f - lift) * e);
        }
        // colonne de fumée noire au-dessus
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, zone.add(0, core + 1.2, 0),
                R * 1.3f, age * .04f, 0.08f, 0.03f, 0.02f, 0.75f * e);
        // Smoke is placed above the current core height, so it moves with the beating column.
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, zone.add(0.6, core + 2.2, -0.4),
                R * 1.0f, -age * .03f, 0.1f, 0.04f, 0.02f, 0.6f * e);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, zone.add(0, core * .5, 0),
                R * 2.2f, 0f, 1f, 0.4f, 0.1f, 0.3f * e);
    }

    // ==== Ground Smash =================================================================

    private static void groundSmash(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                    float dur, float pt) {
        // Ground position of the caster, frozen on first render.
        Vec3 feet = fixed(fx, 0, fx.p().source(), pt, false);
        if (feet == null) return;
        float R = Math.max(4, fx.p().a());
        // Expansion takes 60 percent of the duration and the fade starts at that point, the same
        // split as deathStreak but with a quadratic ease-out: grow 0.5 gives ease 0.75.
        float grow = clamp01(age / (dur * 0.6f));
        float fade = clamp01((dur - age) / (dur * 0.4f));
        float ease = 1 - (1 - grow) * (1 - grow);

        // frappe : double anneau + sol qui se crevasse
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, feet.add(0, 0.1, 0), UP,
                0.6f + R * 1.3f * ease, 0f, 1f, 0.9f, 0.6f, 0.9f * (1f - grow));
        // Rings and the central glow use 1 - grow, so they are gone once expansion completes; the
        // smoke disc uses fade instead and lingers.
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, false, feet.add(0, 0.12, 0), UP,
                0.4f + R * ease, 0f, 0.35f, 0.3f, 0.25f, 0.8f * (1f - grow));
        SkillFxRenderer.disc(ctx, SkillFxRenderer.SMOKE, false, feet.add(0, 0.14, 0), UP,
                R * 0.8f * ease, age * .05f, 0.45f, 0.4f, 0.35f, 0.6f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, feet.add(0, 0.5, 0),
                2.5f * (1f - grow), 0f, 1f, 0.9f, 0.7f, 0.9f * (1f - grow));

        // crevasses au sol (rayons bruts)
        var rng = RandomSource.create(fx.p().seed());
        // Nine cracks. Each uses one draw for its heading and four for the wobble of its steps, so
        // the debris loop below starts at the same point of the sequence on every frame.
        for (int i = 0; i < 9; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            // segmentation : direction légèrement bruitée
            Vec3 prev = feet.add(0, 0.12, 0);
            for (int s = 1; s <= 4; s++) {
                // Crack length reaches R once ease hits 1/1.2, about 0.83; each of the four steps
                // adds a quarter of the current length.
                float rd = Math.min(1f, ease * 1.2f) * R * s / 4f;
                // Each step strays up to 0.3 radians from the crack heading, which makes a broken
                // line.
                float na = a + (rng.nextFloat() - 0.5f) * 0.6f;
                Vec3 nxt = feet.add(Mth.cos(na) * rd, 0.12, Mth.sin(na) * rd);
                SkillFxRenderer.beam(ctx, prev, nxt, 0.18f, 0.1f, 0.08f, 0.06f, 0.9f * fade);
                SkillFxRenderer.beam(ctx, prev, nxt, 0.07f, 1f, 0.75f, 0.3f, 0.8f * (1f - grow));
                prev = nxt;
            }
        }
        // gravats projetés
        for (int i = 0; i < 18; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = R * (0.2f + 0.6f * rng.nextFloat());
            float vh = 2 + 3 * rng.nextFloat();
            // Debris follows a simple arc with t = age / 20: y = vh t - 4 t². For vh = 4, y peaks
            // at 1 block at t = 0.5 (age 10) and returns to 0 at t = 1 (age 20).
            float t = age / 20f;
            float y = vh * t - 4 * t * t;
            float sz = 0.25f + 0.2f * rng.nextFloat();
            // Debris below ground is skipped after all its draws are taken, so each piece keeps
            // its values.
            if (y < 0) continue;
            // Horizontal spread grows with 0.5 + t, pushing pieces outward as they fly.
            Vec3 p = feet.add(Mth.cos(a) * rd * (0.5f + t), y, Mth.sin(a) * rd * (0.5f + t));
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, p,
                    sz, age * .3f + i, 0.3f, 0.26f, 0.22f, 0.95f * fade);
        }
    }

    // ==== Cooking Skill ================================================================

    private static void cooking(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                float dur, float pt) {
        // Centred on the caster's feet anchor.
        Vec3 ctr = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, false);
        if (ctr == null) return;
        float R = Math.max(4, fx.p().a());
        float grow = clamp01(age / 10f);
        // fade includes grow, so the vapour fades in over 10 ticks and out over the last 12.
        float fade = grow * clamp01((dur - age) / 12f);

        // bouillon : colonne de fumée instable + vapeurs qui montent
        var rng = RandomSource.create(fx.p().seed());
        // Each vapour puff takes five draws in a fixed order, the last one for its size inside the
        // billboard call; the droplet loop then continues the same generator.
        for (int i = 0; i < 26; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            // Puff spread radius is scaled by grow, so the cloud widens from the centre during the
            // first 10 ticks.
            float rd = R * rng.nextFloat() * grow;
            float lift = rng.nextFloat();
            float h = 0.3f + 1.2f * rng.nextFloat() + 0.2f * Mth.sin(age * .15f + i);
            Vec3 p = ctr.add(Mth.cos(a + age * 0.01f) * rd, h, Mth.sin(a + age * 0.01f) * rd);
            // Every third puff uses the alternate colour, and even and odd puffs spin in opposite
            // directions.
            boolean alt = i % 3 == 0;
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, p,
                    1.2f + 0.8f * rng.nextFloat(), age * .02f * (i % 2 == 0 ? 1 : -1) + lift * 6,
                    alt ? 0.35f : 0.45f, alt ? 0.6f : 0.15f,
                    alt ? 0.2f : 0.55f, 0.7f * fade);
        }
        // gouttelettes / étincelles qui sautent
        for (int i = 0; i < 14; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = R * 0.8f * rng.nextFloat();
            // Droplets loop upward from 0.4 to 2.6 blocks on a 25-tick cycle.
            float lift = (rng.nextFloat() + age * 0.04f) % 1f;
            Vec3 p = ctr.add(Mth.cos(a) * rd, 0.4f + lift * 2.2f, Mth.sin(a) * rd);
            // Below lift 0.9 the size grows from 0.18 to 0.36; in the final tenth it jumps to 0.5
            // and shrinks linearly to 0, for example 0.25 at lift 0.95, while a star flare marks
            // the pop.
            float sz = lift > 0.9f ? 0.5f * (1f - (lift - 0.9f) * 10f) : 0.18f + 0.18f * lift;
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, p, sz, 0f,
                    0.6f, 1f, 0.4f, 0.7f * fade);
            if (lift > 0.9f) SkillFxRenderer.starFlare(ctx, p, 0.5f, i, 0.7f, 1f, 0.5f,
                    0.8f * fade);
        }
        SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, true, ctr.add(0, 0.1, 0), UP,
                R * 0.9f * grow, 0f, 0.5f, 0.2f, 0.6f, 0.35f * fade);
    }

    // ==== String Demonic Art ===========================================================

    private static void strings(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                float dur, float pt) {
        // Both ends are anchored again on each frame, and the hand point is lifted 0.5 blocks.
        Vec3 hand = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, true);
        Vec3 part = SkillFxRenderer.anchor(fx, 1, fx.p().target(), pt, true);
        if (hand == null || part == null) return;
        hand = hand.add(0, 0.5, 0);
        // Strings shoot out over the first 4 ticks and fade over the last 6.
        float grow = clamp01(age / 4f);
        float fade = clamp01((dur - age) / 6f);
        float e = grow * fade;

        // barre d'invocation devant la main
        Vec3 dirv = part.subtract(hand);
        // Bails out when the two anchors nearly coincide, since the side axis needs a usable
        // direction.
        if (dirv.length() < 0.1) return;
        Vec3 d = dirv.normalize();
        Vec3 side = d.cross(UP);
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // A horizontal bar 1.2 blocks wide, 0.6 above the raised hand point, plus a short stub
        // pointing toward the target.
        Vec3 barA = hand.add(side.scale(-0.6)).add(0, 0.6, 0);
        Vec3 barB = hand.add(side.scale(0.6)).add(0, 0.6, 0);
        SkillFxRenderer.beam(ctx, barA, barB, 0.12f, 0.85f, 0.8f, 1f, 0.9f * e);
        SkillFxRenderer.beam(ctx, hand.add(0, 0.6, 0), hand.add(0, 0.6, 0).add(d.scale(0.8)),
                0.12f, 0.85f, 0.8f, 1f, 0.9f * e);

        // 5 fils tendus avec courbe flottante
        Vec3[] targets = {
                part.add(side.scale(0.45)).add(0, 0.3, 0),
                part.add(side.scale(-0.45)).add(0, 0.3, 0),
                part.add(0, 0.9, 0),
                part.add(side.scale(0.25)).add(0, -0.8, 0),
                part.add(side.scale(-0.25)).add(0, -0.8, 0)
        };
        // The seed shifts with age * 2, so the jitter changes twice per tick and the strings
        // tremble instead of holding still.
        var rng = RandomSource.create(fx.p().seed() + (long) (age * 2));
        for (int i = 0; i < targets.length; i++) {
            // Five origins spread along the bar at 0, 0.25, 0.5, 0.75 and 1 of its length, one per
            // target point.
            Vec3 orig = barA.lerp(barB, i / 4.0);
            // Each string's end moves from its origin toward its jittered target as grow rises: at
            // grow 0.5 it is halfway there.
            Vec3 tgtp = orig.lerp(targets[i].add((rng.nextFloat() - 0.5f) * 0.12f,
                    (rng.nextFloat() - 0.5f) * 0.12f, (rng.nextFloat() - 0.5f) * 0.12f), grow);
            // The midpoint sags 0.25 blocks and sways by 0.1, and the string is drawn as two
            // straight beams through it.
            Vec3 mid = orig.lerp(tgtp, 0.5).add(0, -0.25 + 0.1 * Mth.sin(age * .4f + i), 0);
            SkillFxRenderer.beam(ctx, orig, mid, 0.045f, 0.9f, 0.9f, 1f, 0.95f * fade);
            SkillFxRenderer.beam(ctx, mid, tgtp, 0.045f, 0.9f, 0.9f, 1f, 0.95f * fade);
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, tgtp, 0.3f, 0f,
                    0.7f, 0.6f, 1f, 0.8f * e);
        }
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, hand.add(0, 0.6, 0), 0.8f,
                age * .1f, 0.6f, 0.5f, 1f, 0.6f * e);
    }

    // ==== Puppet Art ===================================================================

    private static void puppets(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                float dur, float pt) {
        // Circle under the caster, frozen on first render.
        Vec3 ctr = fixed(fx, 0, fx.p().source(), pt, false);
        if (ctr == null) return;
        float grow = clamp01(age / 6f);
        float fade = clamp01((dur - age) / 8f);
        float e = grow * fade;

        // 3 pantins qui s'élèvent sur leur cercle magique
        SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, ctr.add(0, 0.08, 0), UP,
                3.0f * grow, age * .05f, 0.6f, 0.3f, 0.95f, 0.9f * e);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, 0.1, 0), UP,
                3.6f * grow, -age * .03f, 0.8f, 0.5f, 1f, 0.6f * e);
        for (int p = 0; p < 3; p++) {
            // Three puppets a third of a turn apart on a 1.8-block circle that turns at 0.04
            // radians per tick.
            float a = p * Mth.TWO_PI / 3f + age * 0.04f;
            Vec3 puppetPos = ctr.add(Mth.cos(a) * 1.8, 0.1, Mth.sin(a) * 1.8);
            // Puppets rise in turn at ages 4, 6 and 8, each taking 8 ticks to reach 3 blocks;
            // before its onset rise is 0, so its halo and glow have zero alpha.
            float onset = 4f + p * 2f;
            float rise = clamp01((age - onset) / 8f);
            // fils d'invocation vers le haut
            SkillFxRenderer.beam(ctx, puppetPos, puppetPos.add(0, 3.0f * rise, 0),
                    0.5f, 0.55f, 0.25f, 0.95f, 0.8f * e);
            // halo du pantin
            SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, puppetPos.add(0, 0.2 + 2.6 * rise, 0),
                    new Vec3(Mth.cos(a), 0, Mth.sin(a)), 0.9f, age * 0.2f,
                    0.85f, 0.6f, 1f, 0.9f * rise * fade);
            // The halo disc just above uses the puppet's outward radial direction as its normal,
            // so it faces away from the centre; this glow rises along with it.
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, puppetPos.add(0, 1.2 + 1.6 * rise, 0),
                    1.2f, 0f, 0.5f, 0.2f, 0.9f, 0.6f * rise * fade);
        }
        // étincelles violettes
        var rng = RandomSource.create(fx.p().seed());
        for (int i = 0; i < 16; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = 1 + 2 * rng.nextFloat();
            // Sparks spiral up to 3.5 blocks on a loop of about 29 ticks, turning 2 radians and
            // closing in to half their radius as they climb.
            float lift = (rng.nextFloat() + age * .035f) % 1f;
            SkillFxRenderer.starFlare(ctx, ctr.add(Mth.cos(a + lift * 2) * rd * (1 - 0.5f * lift), lift * 3.5f,
                            Mth.sin(a + lift * 2) * rd * (1 - 0.5f * lift)), 0.2f, age * .1f + i,
                    0.8f, 0.5f, 1f, 0.8f * bell(lift) * e);
        }
    }

    // ==== Roar =========================================================================

    private static void roar(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                             float dur, float pt) {
        // The roar starts at the source's chest anchor, lifted 0.6 blocks, anchored again on every
        // frame.
        Vec3 mouth = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, true);
        if (mouth == null) return;
        Entity src = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(fx.p().source());
        // The cone follows the source's current view direction at the partial tick; if the entity
        // is not loaded it points along +Z.
        Vec3 dir = src != null ? src.getViewVector(pt) : new Vec3(0, 0, 1);
        Vec3 origin = mouth.add(0, 0.6, 0);
        float R = Math.max(4, fx.p().a());
        // Everything fades over the last 30 percent of the duration.
        float fade = clamp01((dur - age) / (dur * 0.3f));

        // ondes de choc sonores : anneaux qui avancent en cône
        for (int i = 0; i < 5; i++) {
            // Five rings launched 2.5 ticks apart, each travelling over 60 percent of the
            // duration.
            float wave = clamp01((age - i * 2.5f) / (dur * 0.6f));
            // Rings not yet launched or already at the end of their travel are skipped.
            if (wave <= 0 || wave >= 1) continue;
            float e = (1 - wave) * fade;
            // The ring centre moves up to 0.9 R along the view direction while its radius grows,
            // forming a cone; the same direction is the disc normal, so the rings face forward.
            Vec3 c = origin.add(dir.scale(R * wave * 0.9));
            SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, c, dir, 0.6f + R * 0.55f * wave,
                    i, 1f, 0.8f, 0.3f, 0.85f * e);
            SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, true, c, dir, 0.4f + R * 0.35f * wave,
                    0f, 1f, 0.9f, 0.5f, 0.4f * e);
        }
        // onde au sol
        float gwave = age * 0.06f % 1f;
        // Ground ripple loops with a period of about 17 ticks, widening by R and fading out in
        // each cycle.
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, mouth.add(0, -0.8, 0), UP,
                0.8f + R * gwave, 0f, 1f, 0.75f, 0.3f, 0.7f * (1f - gwave) * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, origin, 1.6f + 0.3f * Mth.sin(age * 1.5f),
                0f, 1f, 0.85f, 0.4f, 0.7f * fade);
        // jets d'air sonore
        var rng = RandomSource.create(fx.p().seed());
        for (int i = 0; i < 16; i++) {
            // Jet directions scatter around the view direction, more sideways (0.35) than
            // vertically (0.25).
            Vec3 d = dir.add(rng.nextGaussian() * 0.35, rng.nextGaussian() * 0.25,
                    rng.nextGaussian() * 0.35).normalize();
            // Each jet starts up to 30 percent later than the shared progress, which reaches 1 at
            // 70 percent of the duration; jets not yet started are skipped after their draws,
            // keeping later jets stable.
            float len = clamp01(age / (dur * 0.7f) - rng.nextFloat() * 0.3f);
            if (len <= 0) continue;
            Vec3 tip = origin.add(d.scale(len * R));
            SkillFxRenderer.beam(ctx, tip, tip.add(d.scale(0.6)),
                    0.12f, 1f, 0.8f, 0.35f, 0.9f * (1 - len) * fade);
        }
    }

    // ==== Pounce =======================================================================

    private static void pounce(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                               float dur, float pt) {
        // Slot 1 may stay null; only the source is required here, and the arrival part checks the
        // target on its own.
        Vec3 from = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, true);
        Vec3 tgt = SkillFxRenderer.anchor(fx, 1, fx.p().target(), pt, true);
        if (from == null) return;
        float fade = clamp01((dur - age) / 6f);
        // traînée du bond : lignes opposées au mouvement + lueur
        Entity src = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(fx.p().source());
        // Uses the source's current velocity; when the entity is missing the vector is zero and no
        // trail is drawn.
        Vec3 v = src != null ? src.getDeltaMovement() : Vec3.ZERO;
        // Below 0.05 blocks per tick the entity counts as still and no trail is drawn, which also
        // avoids normalising a near-zero vector.
        if (v.length() > 0.05) {
            Vec3 back = v.normalize().scale(-1);
            for (int i = 0; i < 4; i++) {
                // Four trail lines start on a small 0.35-block circle around the source in the X-Y
                // plane and stretch backward 2.5 to 3.7 blocks.
                Vec3 p = from.add(new Vec3(Mth.cos(i * 1.6f + age * .5f) * 0.35,
                        Mth.sin(i * 1.6f + age * .5f) * 0.35, 0));
                SkillFxRenderer.beam(ctx, p, p.add(back.scale(2.5 + i * 0.4)),
                        0.3f, 1f, 0.75f, 0.25f, 0.7f * fade);
            }
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, from, 1.4f, 0f, 1f, 0.8f, 0.4f, 0.6f * fade);
        }
        // à l'arrivée : gerbe de griffes jaunes sur la cible
        if (tgt != null && age > 4) {
            // Claws sweep over ten ticks starting at age 4; by drives both the sweep and the
            // fade-out of the claws and the flare.
            float by = clamp01((age - 4) / 10f);
            for (int i = 0; i < 3; i++) {
                // Three claws at angles -0.6, 0 and 0.6 radians. Each starts 1.4 blocks on one
                // side of the target and sweeps to the opposite side, ending 0.8 blocks lower;
                // their start heights are stacked 0.4 blocks apart.
                float a = -0.6f + i * 0.6f;
                Vec3 off = new Vec3(Mth.cos(a), Mth.sin(a), 0).scale(1.4);
                Vec3 claw = tgt.add(off.scale(-1)).add(0, 0.5 - i * 0.4, 0);
                SkillFxRenderer.beam(ctx, claw, claw.lerp(tgt.add(off).add(0, -0.3 - i * 0.4, 0), by),
                        0.22f, 1f, 0.9f, 0.5f, 0.9f * (1 - by) * fade);
            }
            SkillFxRenderer.starFlare(ctx, tgt, 2.2f * (1 - by), age * .2f, 1f, 0.8f, 0.3f,
                    0.9f * (1 - by));
        }
    }

    // ==== Megiddo ======================================================================

    private static void megiddo(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                float dur, float pt) {
        // Strike zone is the target's ground position, frozen on first render.
        Vec3 zone = fixed(fx, 0, fx.p().target(), pt, false);
        if (zone == null) return;
        // The focus hangs 9 blocks above the zone, with a faint beam coming down from 14 blocks
        // higher.
        Vec3 sky = zone.add(0, 9, 0);
        float grow = clamp01(age / 5f);
        // grow builds the focus over ages 0 to 5, and strike widens the column from age 5 to 7;
        // tick adds its shake and flash at age 6, inside that window.
        float strike = clamp01((age - 5f) / 2f);
        float fade = clamp01((dur - age) / 8f);
        // foyer d'énergie dans le ciel, puis frappe
        SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, true, sky, UP,
                1.6f * grow, 0f, 0.6f, 0.85f, 1f, 0.6f * grow * fade);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, sky, UP,
                1.4f * grow, age * .1f, 0.8f, 0.95f, 1f, 0.9f * grow * fade);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, false, sky.add(0, 0.05, 0), UP,
                1.0f * grow, -age * .1f, 0.5f, 0.8f, 1f, 0.6f * grow * fade);
        SkillFxRenderer.starFlare(ctx, sky.add(0, 0.3, 0), 1.2f * grow, age * .02f, 1f, 1f, 0.9f,
                0.9f * grow * fade);
        SkillFxRenderer.beam(ctx, sky.add(0, 14, 0), sky, 2.4f * grow, 1f, 1f, 0.8f,
                0.3f * grow * fade);
        if (strike > 0) {
            // Column width flickers between 0.7 and 1 of its size.
            float flick = 0.85f + 0.15f * Mth.sin(age * 2f);
            Vec3 g = zone.add(0, 0.1, 0);
            // colonne de frappe
            SkillFxRenderer.beam(ctx, sky, g, 1.5f * strike * flick, 1f, 0.95f, 0.6f, 0.8f * fade);
            SkillFxRenderer.beam(ctx, sky, g, 0.6f * strike * flick, 1f, 1f, 1f, 0.95f * fade);
            SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, true, g, UP,
                    2.6f * strike, 0f, 1f, 0.9f, 0.5f, 0.8f * fade);
            // onde de choc au sol
            float shock = clamp01((age - 7f) / (dur - 7f));
            // Shockwave expands from age 7 to the end of the duration: for dur 27, shock is 0.5 at
            // age 17, giving a ring radius of 2.5.
            SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, g.add(0, 0.02, 0), UP,
                    0.5f + 4f * shock, 0f, 1f, 0.85f, 0.4f, 0.9f * (1 - shock));
            var rng = RandomSource.create(fx.p().seed());
            for (int i = 0; i < 12; i++) {
                float a = rng.nextFloat() * Mth.TWO_PI;
                // Sparks spread and rise over the 14 ticks after age 7, each delayed by up to 0.3
                // of that span; hidden ones have already taken their draws.
                float lt = clamp01((age - 7f) / 14f - rng.nextFloat() * 0.3f);
                if (lt <= 0) continue;
                SkillFxRenderer.starFlare(ctx, g.add(Mth.cos(a) * (0.3 + 2.5 * lt), lt * 3f,
                                Mth.sin(a) * (0.3 + 2.5 * lt)),
                        0.25f, i + age * .1f, 1f, 0.9f, 0.5f, 0.9f * (1 - lt) * fade);
            }
        }
    }

    // ==== Black Lightning ==============================================================

    private static void blackLightning(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                       float dur, float pt) {
        // Strike area is the target's ground position, frozen on first render.
        Vec3 over = fixed(fx, 0, fx.p().target(), pt, false);
        if (over == null) return;
        float fade = clamp01((dur - age) / 6f);
        // The storm cloud sits 12 blocks above.
        Vec3 sky = over.add(0, 12, 0);
        // nuage d'orage
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, sky, 5f,
                age * .01f, 0.06f, 0.03f, 0.1f, 0.8f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.SMOKE, false, sky.add(2, -0.5, 1), 4f,
                -age * .015f, 0.08f, 0.04f, 0.12f, 0.7f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, sky, 4f, 0f, 0.5f, 0.2f, 0.9f,
                0.25f * fade);

        // frappes successives rapprochées autour de la zone
        var rng = RandomSource.create(fx.p().seed());
        for (int s = 0; s < 4; s++) {
            // Site and top take their draws before the timing check, so all four strikes keep
            // fixed positions whether or not they are visible.
            Vec3 site = over.add(rng.nextGaussian() * 1.5, 0, rng.nextGaussian() * 1.5);
            Vec3 top = sky.add(rng.nextGaussian() * 2, -1, rng.nextGaussian() * 2);
            // Strikes start four ticks apart, at ages 0, 4, 8 and 12, and each lasts eight ticks.
            float t0 = age - s * 4f;
            if (t0 < 0 || t0 > 8) continue;
            // Full brightness for the first two ticks of a strike, then a linear fall to 0 over
            // the next six: at t0 = 5 it is 0.5.
            float flash = t0 < 2 ? 1f : clamp01(1f - (t0 - 2f) / 6f);
            // This seed changes with t0 / 2, so each strike's bolt shape is redrawn every two
            // ticks, giving a flickering re-strike while the sites stay fixed.
            var brng = RandomSource.create(fx.p().seed() * 31L + s * 7 + (long) (t0 / 2));
            // éclair violet + cœur sombre
            // Each bolt gets its own generator drawn from brng. The number of jitter draws a bolt
            // makes therefore never changes the fork positions that follow.
            bolt(ctx, RandomSource.create(brng.nextLong()), top, site.add(0, 0.1, 0), 9, 2.2f,
                    0.9f, 0.45f, 0.1f, 0.8f, 0.5f * flash);
            bolt(ctx, RandomSource.create(brng.nextLong()), top, site.add(0, 0.1, 0), 9, 1.6f,
                    0.4f, 0.02f, 0f, 0.05f, 0.95f * flash);
            // branches latérales
            for (int b = 0; b < 2; b++) {
                // Forks branch from a random point 30 to 70 percent of the way down the main path,
                // then run 2 to 5 blocks lower with a wide sideways scatter.
                Vec3 fork = top.lerp(site, 0.3 + 0.4 * brng.nextDouble()).add(brng.nextGaussian() , 0,
                        brng.nextGaussian() );
                Vec3 ft = fork.add(brng.nextGaussian() * 2.5, -2 - brng.nextDouble() * 3,
                        brng.nextGaussian() * 2.5);
                bolt(ctx, RandomSource.create(brng.nextLong()), fork, ft, 4, 0.8f,
                        0.25f, 0.05f, 0f, 0.1f, 0.8f * flash);
            }
            // anneau violet + marque sombre à l'impact de chaque éclair
            SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, site.add(0, 0.1, 0), UP,
                    0.5f + 2.5f * clamp01(t0 / 8f), 0f, 0.6f, 0.25f, 1f, 0.9f * flash);
            SkillFxRenderer.disc(ctx, SkillFxRenderer.GLOW, false, site.add(0, 0.08, 0), UP,
                    1.6f, s, 0.02f, 0f, 0.05f, 0.8f * flash);
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, site.add(0, 0.8, 0),
                    2f * flash, 0f, 0.7f, 0.4f, 1f, 0.8f * flash);
        }
    }

    // ==== Death Blessing ===============================================================

    private static void deathBlessing(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                      float dur, float pt) {
        // Centred on the caster's feet anchor.
        Vec3 ctr = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, false);
        if (ctr == null) return;
        float R = Math.max(4, fx.p().a());
        float grow = clamp01(age / 8f);
        // As in temptation, fade includes grow: in over 8 ticks, out over the last 10.
        float fade = grow * clamp01((dur - age) / 10f);

        // champ mortel : disque rouge + anneau sombre + onde pulsée
        SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, ctr.add(0, 0.08, 0), UP,
                R * 0.5f * grow, -age * .05f, 0.9f, 0.1f, 0.2f, 0.85f * fade);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, false, ctr.add(0, 0.1, 0), UP,
                R * 0.9f * grow, age * .02f, 0.2f, 0f, 0.05f, 0.7f * fade);
        // Red ripple repeating roughly every 29 ticks.
        float pulse = age * .035f % 1f;
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, 0.12, 0), UP,
                0.5f + R * 1.2f * pulse, 0f, 0.9f, 0.15f, 0.3f, 0.7f * (1f - pulse) * fade);

        // anneaux contrarotatifs au-dessus
        Vec3 wing = ctr.add(0, 3.4, 0);
        // Two rings 3.4 blocks above the centre turn in opposite directions at 0.08 radians per
        // tick.
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, false, wing, UP,
                1.6f * grow, age * .08f, 0.15f, 0f, 0.05f, 0.9f * fade);
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, wing.add(0, 0.05, 0), UP,
                1.3f * grow, -age * .08f, 1f, 0.2f, 0.3f, 0.7f * fade);
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, wing, 2.4f, 0f, 0.8f, 0.05f,
                0.15f, 0.35f * fade);

        // particules en spirale ascendante
        var rng = RandomSource.create(fx.p().seed());
        for (int i = 0; i < 22; i++) {
            float a = rng.nextFloat() * Mth.TWO_PI;
            float rd = R * (0.25f + 0.65f * rng.nextFloat());
            // Each particle climbs from 0.3 to 3.9 blocks on a loop of about 33 ticks.
            float h = (rng.nextFloat() + age * .03f) % 1f;
            // The angle grows with height (4 radians over a climb) and with time, while the radius
            // shrinks to 40 percent at the top, giving a narrowing upward spiral.
            float arm = a + h * 4f + age * .03f;
            float r2 = rd * (1 - 0.6f * h);
            Vec3 spot = ctr.add(Mth.cos(arm) * r2, 0.3f + h * 3.6f, Mth.sin(arm) * r2);
            // traînée
            Vec3 trail = ctr.add(Mth.cos(arm - 0.35f) * r2, 0.3f + (h - 0.07f) * 3.6f,
                    Mth.sin(arm - 0.35f) * r2);
            // A trail point 0.35 radians behind and slightly lower is joined to the particle by a
            // beam; both fade with bell(h).
            float e = bell(h) * fade;
            SkillFxRenderer.beam(ctx, trail, spot, 0.28f, 0.9f, 0.15f, 0.3f, 0.8f * e);
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, spot, 0.5f, 0f,
                    1f, 0.6f, 0.7f, 0.9f * e);
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, false, spot, 0.3f, 0f,
                    0.1f, 0f, 0.05f, 0.8f * e);
        }
    }

    // ==== Blood Drain ==================================================================

    private static void bloodDrain(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age,
                                   float dur, float pt) {
        // le flux part de la cible (slot 1) vers le lanceur (slot 0)
        Vec3 drained = SkillFxRenderer.anchor(fx, 1, fx.p().target(), pt, true);
        // Both ends are anchored again on each frame, and the caster end is raised 0.4 blocks.
        Vec3 caster = SkillFxRenderer.anchor(fx, 0, fx.p().source(), pt, true);
        if (drained == null || caster == null) return;
        caster = caster.add(0, 0.4, 0);
        float grow = clamp01(age / 5f);
        float fade = clamp01((dur - age) / 6f);
        float e = grow * fade;

        // rayon de sang : deux filaments rouges torsadés
        Vec3 dirv = caster.subtract(drained);
        double len = dirv.length();
        // The stream runs from the drained entity toward the caster; it is skipped when the two
        // are almost at one point.
        if (len < 0.1) return;
        Vec3 d = dirv.scale(1 / len);
        Vec3 sideA = d.cross(UP);
        // Same perpendicular frame as blackFlame, with a fixed X axis when the stream is vertical.
        if (sideA.lengthSqr() < 1e-4) sideA = new Vec3(1, 0, 0);
        sideA = sideA.normalize();
        Vec3 sideB = sideA.cross(d).normalize();
        int segs = 16;
        // Two filaments half a turn apart, 16 segments each, growing out from the drained entity
        // over 5 ticks.
        for (int s = 0; s < 2; s++) {
            Vec3 prev = null;
            for (int i = 0; i <= segs; i++) {
                float t = (float) i / segs;
                if (t > grow) break;
                // The twist runs 5 radians along the length and unwinds at 0.3 per tick; the
                // radius peaks at 0.3 midway and is 0 at both ends.
                float ang = t * 5f - age * 0.3f + s * Mth.PI;
                float wob = 0.3f * bell(t);
                Vec3 pos = drained.add(d.scale(t * len))
                        .add(sideA.scale(Mth.cos(ang) * wob)).add(sideB.scale(Mth.sin(ang) * wob));
                if (prev != null) {
                    SkillFxRenderer.beam(ctx, prev, pos, 0.3f, 0.6f, 0f, 0.08f, 0.85f * fade);
                    SkillFxRenderer.beam(ctx, prev, pos, 0.1f, 1f, 0.3f, 0.35f, 0.9f * fade);
                }
                prev = pos;
            }
        }
        // gouttes de sang qui coulent vers le lanceur
        for (int i = 0; i < 6; i++) {
            // Six drops spaced a sixth apart loop along the stream about every 17 ticks, bobbing
            // by 0.08 blocks; drops past the grown length are hidden.
            float t = (i / 6.0f + age * 0.06f) % 1f;
            if (t > grow) continue;
            Vec3 drop = drained.add(d.scale(t * len)).add(0, 0.08 * Mth.sin(t * 12), 0);
            SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, drop, 0.28f,
                    0f, 1f, 0.15f, 0.2f, 0.9f * fade);
        }
        // cercle de drain sur la cible
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, drained, 1.2f,
                age * .05f, 0.8f, 0.05f, 0.1f, 0.7f * e);
        // The ring at the drained end uses the stream direction as its normal, so it faces the
        // caster; its radius pulses between 0.1 and 0.7.
        SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, drained, d, 0.4f + 0.3f * Mth.sin(age * .5f),
                age * .2f, 1f, 0.2f, 0.3f, 0.8f * e);
        // lueur sur le lanceur
        SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, caster, 0.9f, 0f, 1f, 0.4f, 0.5f, 0.6f * e);
    }

    // ---------------- mode temps -------------------------------------------------

    static void timeMode(SkillFxRenderer.Ctx ctx, SkillFxRenderer.Fx fx, float age, float pt) {
        // Animation runs on the global SkillFxRenderer.ticks plus the partial tick, so rotations
        // and loops follow world time rather than effect age; age still drives fade-in and
        // fade-out.
        SkillFxPayload p = fx.p();
        float time = SkillFxRenderer.ticks + pt;
        float dur = Math.max(1f, p.duration());
        // Uses its own numbering 2 to 6, separate from the constants above; other counts draw
        // nothing.
        switch (p.count()) {
            case 2 -> {
                // traînées opposées au mouvement
                Vec3 ctr = SkillFxRenderer.anchor(fx, 0, p.source(), pt, true);
                if (ctr == null) return;
                // Fades in over 4 ticks and out over the last 10.
                float fade = clamp01((dur - age) / 10f) * clamp01(age / 4f);
                var ent = Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getEntity(p.source());
                // Velocity is read fresh on each frame; when it is under 0.05 blocks per tick or
                // the entity is missing, the streaks point straight down instead.
                Vec3 v = ent != null ? ent.getDeltaMovement() : Vec3.ZERO;
                var rng = RandomSource.create(p.seed());
                for (int i = 0; i < 10; i++) {
                    float a = rng.nextFloat() * Mth.TWO_PI;
                    float rd = 0.5f + rng.nextFloat() * 0.5f;
                    // Streak length runs from 0.6 to 1.8 blocks while alpha falls as lift climbs,
                    // on a 12.5-tick loop of world time.
                    float lift = (rng.nextFloat() + time * 0.08f) % 1f;
                    Vec3 pos = ctr.add(Mth.cos(a) * rd, -0.6 + rng.nextFloat() * 1.6,
                            Mth.sin(a) * rd);
                    SkillFxRenderer.beam(ctx, pos, pos.add((v.length() > 0.05 ? v.normalize().scale(-1)
                                    : new Vec3(0, -1, 0)).scale(0.6 + 1.2 * lift)),
                            0.06f, 0.5f, 1f, 1f, 0.8f * (1 - lift) * fade);
                }
                // deux aiguilles d'horloge à vitesses différentes
                for (int i = 0; i < 2; i++) {
                    // Two hands: a slow one turning 0.02 radians per tick at 0.7 blocks and a fast
                    // one turning 0.25 radians per tick at 1 block.
                    float a = i == 0 ? time * 0.02f : time * 0.25f;
                    float rd = i == 0 ? 0.7f : 1f;
                    SkillFxRenderer.beam(ctx, ctr, ctr.add(Mth.cos(a) * rd, 0, Mth.sin(a) * rd),
                            0.05f, 0.6f, 1f, 1f, 0.7f * fade);
                }
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr, UP,
                        1.2f, time * .1f, 0.4f, 0.95f, 1f, 0.5f * fade);
            }
            case 3 -> {
                // champ : anneau au sol, ceinture ondulante et lueurs internes
                Vec3 ctr = SkillFxRenderer.anchor(fx, 0, p.source(), pt, true);
                if (ctr == null) return;
                // Radius is a() floored at 4.
                float R = Math.max(4, p.a());
                float grow = clamp01(age / 10f);
                float fade = clamp01((dur - age) / 10f);
                // Square-root growth: at grow 0.25 the field is already half its final radius, and
                // at grow 1 it is R.
                float rad = R * (float) Math.sqrt(grow);
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, -0.9, 0), UP,
                        rad, 0f, 0.35f, 0.6f, 1f, 0.6f * fade);
                int segs = 40;
                Vec3 prev = null;
                // 41 points around the circle, each raised or lowered by up to 1.2 blocks on a
                // sine whose phase steps by 0.5 per point, so the belt ripples.
                for (int i = 0; i <= segs; i++) {
                    float a = (float) i / segs * Mth.TWO_PI;
                    Vec3 pos = ctr.add(Mth.cos(a) * rad, -0.8 + 1.2 * Mth.sin(time * 0.02f + i * 0.5f),
                            Mth.sin(a) * rad);
                    if (prev != null) {
                        SkillFxRenderer.beam(ctx, prev, pos, 0.2f, 0.4f, 0.65f, 1f, 0.3f * fade);
                    }
                    prev = pos;
                }
                var rng = RandomSource.create(p.seed());
                for (int i = 0; i < 30; i++) {
                    // Candidate glow points fill a box 1.6 rad wide, from 1.5 below to 3.5 above
                    // the centre; those farther than rad from the centre are dropped.
                    Vec3 pos = ctr.add((rng.nextDouble() - 0.5) * rad * 1.6, rng.nextDouble() * 5.0 - 1.5,
                            (rng.nextDouble() - 0.5) * rad * 1.6);
                    // seulement les points à l'intérieur du champ
                    if (pos.distanceTo(ctr) > rad) continue;
                    // Kept glows drift up 0.8 blocks on a slow loop of 250 ticks of world time.
                    float lift = (rng.nextFloat() + time * 0.004f) % 1f;
                    SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, pos.add(0, lift * 0.8, 0),
                            0.22f, 0f, 0.55f, 0.75f, 1f, 0.5f * bell(lift) * fade);
                }
                SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, ctr, 2.2f, 0f, 0.4f, 0.6f, 1f,
                        0.25f * fade);
            }
            case 4 -> {
                // sceau tournant qui se resserre
                Vec3 ctr = SkillFxRenderer.anchor(fx, 0, p.source(), pt, true);
                if (ctr == null) return;
                // Linear progress through the effect; the outer ring shrinks from 3.6 to 1.6
                // blocks as fade goes from 1 to 0.
                float t = clamp01(age / dur);
                float fade = 1f - t;
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr, UP,
                        1.6f + 2f * fade, -time * 0.5f, 0.8f, 0.6f, 1f, 0.8f * fade);
                SkillFxRenderer.disc(ctx, SkillFxRenderer.CIRCLE, true, ctr.add(0, -0.9, 0), UP,
                        2.5f * (0.4f + 0.6f * fade), time * 0.4f, 0.75f, 0.5f, 1f, 0.9f * fade);
                // trois aiguilles tournantes
                for (int i = 0; i < 3; i++) {
                    // Three hands turning backward at 0.4, 0.7 and 1.0 radians per tick, with
                    // lengths 1.2, 0.9 and 0.6 and a start offset of i radians.
                    float a = -time * (0.4f + i * 0.3f) + i;
                    float rd = 1.2f - i * 0.3f;
                    SkillFxRenderer.beam(ctx, ctr, ctr.add(Mth.cos(a) * rd, 0, Mth.sin(a) * rd),
                            0.07f, 0.9f, 0.8f, 1f, 0.9f * fade);
                }
                // lueurs qui convergent vers le centre
                for (int i = 0; i < 6; i++) {
                    // Six glows spaced a sixth apart move from 3 blocks out to the centre as t
                    // advances, then wrap back outward.
                    float lift = (i / 6f + t) % 1f;
                    Vec3 pos = ctr.add(Mth.cos(i * 1.1f) * 3f * (1f - lift), 0,
                            Mth.sin(i * 1.1f) * 3f * (1f - lift));
                    SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, pos, 1.2f, 0f,
                            0.7f, 0.5f, 1f, 0.5f * (1f - lift) * fade);
                }
                SkillFxRenderer.starFlare(ctx, ctr, 3f * fade, -time * 0.2f, 0.9f, 0.8f, 1f, 0.9f * fade);
            }
            case 5 -> {
                // éclat sur la cible
                Vec3 self = SkillFxRenderer.anchor(fx, 0, p.target(), pt, true);
                if (self == null) return;
                // Same linear progress as the previous case, but centred on the target's chest
                // anchor: the glow and ring grow while everything fades.
                float t = clamp01(age / dur);
                float fade = 1 - t;
                SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, self, 1.8f * (0.4f + 0.6f * t),
                        0f, 0.7f, 0.4f, 1f, 0.9f * fade);
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, self.add(0, -0.8, 0), UP,
                        0.4f + 2f * t, 0f, 0.8f, 0.5f, 1f, 0.9f * fade);
                SkillFxRenderer.starFlare(ctx, self, 1.8f * fade, time * .3f, 0.9f, 0.7f, 1f, 0.9f * fade);
            }
            case 6 -> {
                // spirale ascendante de particules cyan
                Vec3 ctr = SkillFxRenderer.anchor(fx, 0, p.source(), pt, true);
                if (ctr == null) return;
                float e = clamp01(age / 10f) * clamp01((dur - age) / 10f);
                var rng = RandomSource.create(p.seed());
                for (int i = 0; i < 18; i++) {
                    float a = rng.nextFloat() * Mth.TWO_PI;
                    // Each particle climbs at its own rate, between 0.012 and 0.02 per tick of
                    // world time, so the spiral does not move in lockstep.
                    float lift = (rng.nextFloat() + time * (0.012f + 0.008f * rng.nextFloat())) % 1f;
                    // Radius shrinks from 2.2 to 0 as the particle rises 2.2 blocks, narrowing the
                    // spiral to a point at the top; a beam from a point slightly behind and below
                    // draws its tail.
                    float r2 = 2.2f * (1 - lift);
                    float ang = a + lift * 5f + time * 0.02f;
                    Vec3 p2 = ctr.add(Mth.cos(ang) * r2, -1 + lift * 2.2f, Mth.sin(ang) * r2);
                    SkillFxRenderer.beam(ctx, ctr.add(Mth.cos(ang - 0.25f) * (r2 + 0.15f),
                            -1 + (lift - 0.04f) * 2.2f, Mth.sin(ang - 0.25f) * (r2 + 0.15f)),
                            p2, 0.12f, 0.4f, 0.9f, 1f, 0.7f * bell(lift) * e);
                    SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, p2, 0.28f, 0f,
                            0.6f, 1f, 1f, 0.8f * bell(lift) * e);
                }
                // anneaux de champ
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, -0.85, 0), UP,
                        1.6f + 0.2f * Mth.sin(time * .1f), time * .02f, 0.4f, 0.9f, 1f, 0.45f * e);
                SkillFxRenderer.disc(ctx, SkillFxRenderer.RING, true, ctr.add(0, 1.0, 0), UP,
                        1.0f, -time * .03f, 0.5f, 0.95f, 1f, 0.35f * e);
                SkillFxRenderer.billboard(ctx, SkillFxRenderer.GLOW, true, ctr, 1.6f,
                        0f, 0.4f, 0.9f, 1f, 0.2f * e);
            }
            default -> {}
        }
    }
}

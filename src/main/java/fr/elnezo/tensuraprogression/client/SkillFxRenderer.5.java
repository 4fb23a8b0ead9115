package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-side skill and spell visuals, drawn as textured quads (glows, rings and beams).
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {
    static final ResourceLocation GLOW = TensuraProgressionAddon.id(
            "textures/fx/glow.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id(
            "textures/fx/ring.png");

    /**
     * Bundles one breath effect: its payload, its start tick and a two-slot array that breath()
     * fills on first draw with the mouth position (slot 0) and the look direction (slot 1). Later
     * frames reuse both, so the beam stays where it was fired even if the source turns.
     */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {}

    /**
     * Live breath effects; trackProjectiles empties this list whenever the client level object
     * changes.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Shared tick clock. Every timestamp stored in TRAILS, PILLARS, MISTS and FIELDS is a value of
     * it, and ages are computed as ticks minus the stored value.
     */
    static long ticks;

    /**
     * Per-frame draw state handed to beam, disc and billboard: the pose, the buffers and the
     * camera position used for distance checks.
     */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {}

    /**
     * Breath visual: a three-layer beam from the mouth, rings rushing along the cone, a seeded
     * mote stream, a muzzle charge and an end plume. The element colour comes from the payload's
     * count.
     */
    private static void breath(Ctx ctx, Fx fx, float e, float pt) {
        SkillFxPayload p = fx.p;
        Minecraft mc = Minecraft.getInstance();
        // The mouth and axis are captured once. If the source entity is not loaded, nothing is
        // drawn and capture is retried on the next call.
        if (fx.last[0] == null) {
            Entity se = mc.level.getEntity(p.source());
            if (se == null) return;
            Vec3 look = se.getViewVector(pt);
            fx.last[1] = look;
            // When the local player breathes in first person, the mouth is pushed 2.6 blocks
            // forward instead of 0.8. This keeps the beam origin in front of the view, not inside
            // the camera. Both cases then drop the point by 0.15.
            boolean self = se == mc.player && mc.options.getCameraType().isFirstPerson();
            fx.last[0] = se.getEyePosition(pt).add(look.scale(self ? 2.6 : 0.8)).subtract(0, 0.15, 0);
        }
        Vec3 mouth = fx.last[0];
        Vec3 axis = fx.last[1];
        // a is the range, floored at 6 blocks. b is the power, clamped to 0..1 and used only for
        // widths and sizes.
        float range = Math.max(6F, p.a());
        float power = clamp01(p.b());
        // fade stays at 1 until the last 10 ticks, then falls linearly. With duration 40 and e =
        // 35 it gives 5/10 = 0.5. grow ramps from 0 to 1 over the first 6 ticks, so the front
        // reaches full range at e = 6.
        float fade = clamp01((p.duration() - e) / 10f);
        float grow = clamp01(e / 6f);
        float[] core = elementColor(p.count(), false);
        float[] hot = elementColor(p.count(), true);
        // widen is the tangent of the cone's half-angle, so the cone radius at distance d is d *
        // widen. At power 0 that is tan 14° ≈ 0.25, and at power 1 it is tan 24° ≈ 0.45.
        float widen = (float) Math.tan(Math.toRadians(14 + 10 * power));
        Vec3 front = mouth.add(axis.scale(range * grow));

        // The beam: three nested layers around a white core.
        float body = (1.2F + range * widen * 2.0F * 0.55F) * fade;
        // The outer layer's width follows the cone. With range 10 and power 0 it is 1.2 + 10 *
        // 0.25 * 2 * 0.55 ≈ 3.9 before fade.
        beam(ctx, mouth, front, body, core[0], core[1], core[2], 0.55F * fade);
        beam(ctx, mouth, front, (0.8F + range * widen * 2.0F * 0.3F) * fade, hot[0], hot[1], hot[2], 0.8F * fade);
        beam(ctx, mouth, front, (0.35F + range * widen * 2.0F * 0.1F) * fade, 1F, 1F, 1F, 0.9F * fade);

        // Expanding depth rings along the cone — the breath visibly rushes forward.
        int rings = 9;
        // Each ring's position u advances 0.07 per tick from a phase offset of i/9 and wraps at 1.
        // A ring therefore crosses the full length in about 14 ticks. Scaling by grow keeps rings
        // behind the current front, and alpha drops to 40% at the far end.
        for (int i = 0; i < rings; i++) {
            float u = ((e * 0.07F + (float) i / rings) % 1F) * grow;
            Vec3 pos = mouth.add(axis.scale(range * u));
            float radius = 0.4F + range * u * widen * 1.1F;
            disc(ctx, RING, true, pos, axis, radius, e * 0.2F + i, core[0], core[1], core[2],
                    0.7F * fade * (1F - u * 0.6F));
        }

        // Inner particle stream — seeded motes spread through the cone.
        RandomSource rnd = RandomSource.create(p.seed());
        // u1 and u2 form a unit basis perpendicular to the axis. A nearly vertical axis makes the
        // cross product with up almost zero, so the x axis is used instead.
        Vec3 u1 = axis.cross(new Vec3(0, 1, 0));
        if (u1.lengthSqr() < 1.0E-4) u1 = new Vec3(1, 0, 0);
        u1 = u1.normalize();
        Vec3 u2 = u1.cross(axis).normalize();
        // At density 1 this gives 40 motes, and never fewer than 10.
        int motes = Math.max(10, Math.round(40 * ProgressionClientConfig.density()));
        for (int i = 0; i < motes; i++) {
            float u = rnd.nextFloat();
            float ang = rnd.nextFloat() * (float) (Math.PI * 2);
            float rad = rnd.nextFloat();
            float dist = range * u * grow;
            float spread = dist * widen * rad;
            Vec3 pos = mouth.add(axis.scale(dist))
                    .add(u1.scale(Mth.cos(ang + e * 0.1F) * spread))
                    .add(u2.scale(Mth.sin(ang + e * 0.1F) * spread));
            billboard(ctx, GLOW, true, pos, 0.4F + dist * widen * 0.5F, ang, core[0], core[1], core[2], 0.45F * fade);
        }

        // Muzzle charge swelling at the mouth, impact plume billowing at the end.
        float muzzle = easeOutBack(clamp01(e / 5f));
        disc(ctx, RING, true, mouth, axis, (1.1F + 0.6F * power) * muzzle, e * 0.3F, hot[0], hot[1], hot[2], 0.85F * fade);
        disc(ctx, RING, true, mouth.add(axis.scale(0.2)), axis, 0.7F + 0.3F * power, -e * 0.45F, core[0], core[1], core[2], 0.8F * fade);
        billboard(ctx, GLOW, true, mouth, 1.2F + power, 0, hot[0], hot[1], hot[2], 0.8F * fade);
        // The end plume appears only once the front has reached full range, that is from e = 6 on.
        if (grow >= 1F) {
            billboard(ctx, GLOW, true, front, 1.0F + range * widen * 2.0F * 0.6F, e * 0.1F, core[0], core[1], core[2], 0.6F * fade);
        }
    }

    // ==================== PROJECTILES ====================

    /**
     * A tracked magic projectile: its glowing head plus a ring-buffer of past positions forming
     * the tapering tail.
     */
    private static final class Trail {
        /**
         * Newest sample sits at index 0. Each capture shifts the samples one slot toward the end
         * and drops the oldest, keeping at most 14.
         */
        final Vec3[] points = new Vec3[14];
        /**
         * Number of filled slots, capped at the array length.
         */
        int count;
        /**
         * Tick of the last capture. It drives both pruning and the fade-out after the entity dies.
         */
        long seen;
        /**
         * Colour is fixed when the trail is created, while size is refreshed on every capture.
         */
        float[] color;
        float size;
    }

    /**
     * All four maps are keyed by entity id. PILLARS and MISTS store the tick at which the entity
     * was first seen.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    private static final Map<Integer, Long> PILLARS = new HashMap<>();

    private static final Map<Integer, Long> MISTS = new HashMap<>();

    /**
     * A captured spell field: its capture tick, one of the style codes below, and its colour.
     */
    private record Field(long start, int style, float[] color) {}

    private static final Map<Integer, Field> FIELDS = new HashMap<>();
    /**
     * Style codes returned by computeFieldStyle. A value of -1 means the entity is not a field.
     */
    private static final int FLAME = 0;
    private static final int STORM = 1;
    private static final int GRAVITY = 2;
    private static final int HOLY = 3;
    private static final int LIGHTNING = 4;
    private static final int JAIL = 5;

    /**
     * Caches style per entity type. The style depends only on the type's registry key, so
     * computing it from the first entity met is enough.
     */
    private static final Map<EntityType<?>, Integer> STYLE_CACHE = new HashMap<>();
    /**
     * Ids of fields dropped by the two-minute cap. They are skipped so a still-living entity is
     * not captured again.
     */
    private static final Set<Integer> EXPIRED_FIELDS = new HashSet<>();
    /**
     * Compared by identity with mc.level to detect a world change.
     */
    private static Object lastLevel;

    private static int fieldStyle(Entity entity) {
        // Projectiles and living entities are rejected before the cache is consulted, so they
        // never receive a style.
        if (entity instanceof Projectile || entity instanceof LivingEntity) return -1;
        return STYLE_CACHE.computeIfAbsent(entity.getType(), t -> computeFieldStyle(entity));
    }

    private static int computeFieldStyle(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Exclusions run first. The style patterns are then tried in order and the first match
        // wins. For example, "fire_jail" hits the FLAME pattern before JAIL, and "thunder_storm"
        // becomes LIGHTNING before STORM.
        if (!MAGIC_MODS.contains(id.getNamespace())) return -1;
        String path = id.getPath();
        if (path.contains("disintegration") || path.contains("mist") || path.contains("boss_barrier")
                || path.contains("falling") || path.contains("fishing") || path.contains("boat")
                || path.contains("thrown")) return -1;
        if (path.matches(".*(lightning|thunder).*")) return LIGHTNING;
        if (path.matches(".*(gravity|dark_cube|void|black_hole).*")) return GRAVITY;
        if (path.matches(".*(holy|megiddo|healing_rain|blessing|sacred|light_field).*")) return HOLY;
        if (path.matches(".*(tornado|storm|blizzard|cyclone|whirl).*")) return STORM;
        if (path.matches(".*(hell_flare|hellfire|flare_circle|fire_jail|heat|inferno|black_flame|explosion).*")) return FLAME;
        if (path.matches(".*(jail|prison|bubble|cage).*")) return JAIL;
        return -1;
    }

    // Only entity types from these namespaces are considered for magic visuals.
    private static final Set<String> MAGIC_MODS = Set.of(
            "tensura", "trnightmare", "mysticism", "tensuramoreskills", "tensura_iron_spells",
            "tensura_neb", "traddon", "trorigins", "ultimateultimateaddon");

    /**
     * Matched as substrings of the registry path, so "ice_spear" matches "spear".
     */
    private static final String[] MAGIC_WORDS = {"ball", "bolt", "lance", "sphere", "shot",
            "blade", "cutter", "orb", "flare", "beam", "slash", "bullet", "grenade", "tornado",
            "spear", "arrow", "ray", "wave", "breath", "fang", "spike", "missile", "comet",
            "meteor", "echo", "eater", "scale", "projectile", "magic"};

    /** Path fragments of physical projectiles that never get a trail. */
    private static final String[] PHYSICAL = {"kunai", "thrown", "potion", "holy_water",
            "fishing", "boat", "web_bullet", "monster_spit"};

    /**
     * Checks run in order: projectile type, beam and mist exclusions, namespace, physical
     * fragments, then exact-path exclusions. Only after these can the package name or a magic word
     * accept the entity.
     */
    private static boolean isMagicProjectile(Entity entity) {
        if (!(entity instanceof Projectile)) return false;
        if (entity instanceof BeamProjectile) return false;
        // Predator's Eye dispersion packets are the dedicated mist visual — no projectile trail.
        if (entity instanceof PredatorMistProjectile) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (!MAGIC_MODS.contains(id.getNamespace())) return false; // no class-name reflection for other mods
        String path = id.getPath();
        for (String p : PHYSICAL) if (path.contains(p)) return false;
        // These are exact-path matches only. Other paths containing "spear" or "arrow" can still
        // qualify.
        if (path.equals("spear") || path.equals("speared_fin_arrow") || path.equals("unicorn_horn")) return false;
        // A class in a magic package always counts; otherwise the registry path decides.
        if (entity.getClass().getName().contains(".magic.")) return true;
        for (String w : MAGIC_WORDS) if (path.contains(w)) return true;
        return false;
    }

    /**
     * A TensuraProjectile with a listed element takes that element's colour. Otherwise the
     * registry path decides, which also covers the non-projectile field entities passed in here.
     * Each call returns a new array.
     */
    private static float[] projectileColor(Entity entity) {
        if (entity instanceof TensuraProjectile tp && tp.getElement() != null) {
            switch (tp.getElement()) {
                case FLAME: return new float[]{1.00F, 0.45F, 0.12F};
                case WATER: return new float[]{0.30F, 0.65F, 1.00F};
                case WIND: return new float[]{0.45F, 1.00F, 0.60F};
                case EARTH: return new float[]{0.85F, 0.62F, 0.30F};
                case SPACE: return new float[]{0.80F, 0.40F, 1.00F};
                case DARKNESS: return new float[]{0.55F, 0.15F, 0.75F};
                case LIGHT: return new float[]{1.00F, 0.97F, 0.65F};
                case HOLY: return new float[]{1.00F, 0.86F, 0.40F};
                default: break;
            }
        }
        String path = BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType()).getPath();
        // Order matters: "black_flame" is caught here as purple before the fire rule can claim it.
        // A path matching nothing gets the pale blue default.
        if (path.matches(".*(black_flame|chaos|dark|death|blood|curse|void|abyss).*")) return new float[]{0.60F, 0.12F, 0.80F};
        if (path.matches(".*(fire|flame|hell|heat|magma|solar|plasma|blaze|burn).*")) return new float[]{1.00F, 0.45F, 0.12F};
        if (path.matches(".*(ice|frost|snow|blizzard|cold|freez).*")) return new float[]{0.65F, 0.90F, 1.00F};
        if (path.matches(".*(water|aqua|steam|bog|tide).*")) return new float[]{0.30F, 0.65F, 1.00F};
        if (path.matches(".*(lightning|thunder|electro|spark|volt).*")) return new float[]{0.95F, 0.95F, 0.45F};
        if (path.matches(".*(wind|tornado|storm|air|gale).*")) return new float[]{0.45F, 1.00F, 0.70F};
        if (path.matches(".*(earth|stone|mud|boulder|obsidian|rock|sand).*")) return new float[]{0.85F, 0.62F, 0.30F};
        if (path.matches(".*(space|spatial|dimension|gravity|warp).*")) return new float[]{0.80F, 0.40F, 1.00F};
        if (path.matches(".*(poison|acid|toxic|venom).*")) return new float[]{0.55F, 1.00F, 0.25F};
        if (path.matches(".*(holy|light|angel|divine|sacred|star).*")) return new float[]{1.00F, 0.92F, 0.55F};
        if (path.matches(".*(aura|ki|slash|severance|sever).*")) return new float[]{0.60F, 0.95F, 1.00F};
        return new float[]{0.60F, 0.85F, 1.00F};
    }

    private static void trackProjectiles(Minecraft mc) {
        // A new level object resets all tracking, including breath effects and expired-field ids.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            TRAILS.clear(); PILLARS.clear(); MISTS.clear(); FIELDS.clear();
            EXPIRED_FIELDS.clear(); ACTIVE.clear();
        }
        // Without a player, or with world effects turned off, the tracked visuals are emptied.
        // EXPIRED_FIELDS and ACTIVE are kept in this case.
        if (mc.player == null || !ProgressionClientConfig.worldFx()) {
            TRAILS.clear(); PILLARS.clear(); MISTS.clear(); FIELDS.clear();
            return;
        }
        // Trail capture is capped per tick.
        int budget = 96;
        for (Entity entity : mc.level.entitiesForRendering()) {
            // A disintegration entity within 160 blocks keeps its first-seen tick. The continue
            // skips every other check for it.
            if (entity instanceof DisintegrationEntity && entity.isAlive()
                    && entity.distanceToSqr(mc.player) < 160.0 * 160.0) {
                PILLARS.putIfAbsent(entity.getId(), ticks);
                continue;
            }
            // Persistent spell fields are captured once per instance.
            if (entity.isAlive() && !FIELDS.containsKey(entity.getId())
                    && !EXPIRED_FIELDS.contains(entity.getId())
                    && entity.distanceToSqr(mc.player) < 128.0 * 128.0) {
                // Field capture runs before the mist test. Mist packets are projectiles, and
                // fieldStyle returns -1 for those.
                int style = fieldStyle(entity);
                if (style >= 0) FIELDS.put(entity.getId(), new Field(ticks, style, projectileColor(entity)));
            }
            if (entity instanceof PredatorMistProjectile && entity.isAlive()
                    && entity.distanceToSqr(mc.player) < 96.0 * 96.0) {
                MISTS.putIfAbsent(entity.getId(), ticks);
                continue;
            }
            // The loop uses continue rather than break once the budget is spent, so later pillars,
            // fields and mists are still captured.
            if (budget <= 0) continue;
            if (!entity.isAlive() || entity.distanceToSqr(mc.player) > 96.0 * 96.0) continue;
            if (!isMagicProjectile(entity)) continue;
            budget--;
            Trail trail = TRAILS.computeIfAbsent(entity.getId(), id -> {
                Trail t = new Trail();
                t.color = projectileColor(entity);
                return t;
            });
            float s = entity instanceof TensuraProjectile tp ? tp.getVisualSize() : 0F;
            // Size is the largest of 0.3, the projectile's visual size and 0.75 of its larger
            // bounding-box side. For a 0.25 × 0.25 box with visual size 0 this gives 0.1875, which
            // is raised to 0.3.
            trail.size = Math.max(0.3F, Math.max(s, Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.75F));
            System.arraycopy(trail.points, 0, trail.points, 1, trail.points.length - 1);
            trail.points[0] = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            trail.count = Math.min(trail.points.length, trail.count + 1);
            trail.seen = ticks;
        }
        // A trail not sampled for more than 8 ticks is removed. This matches the 8-tick fade in
        // renderProjectiles.
        TRAILS.values().removeIf(t -> ticks - t.seen > 8L);
        FIELDS.entrySet().removeIf(en -> {
            Entity fe = mc.level.getEntity(en.getKey());
            // A field still alive 2400 ticks after capture is moved to EXPIRED_FIELDS instead of
            // being kept.
            if (fe != null && fe.isAlive() && ticks - en.getValue().start() > 1200L * 2) { // 2 min cap
                EXPIRED_FIELDS.add(en.getKey());
                return true;
            }
            return fe == null || !fe.isAlive();
        });
        // Clearing this set once it holds more than 256 ids lets those ids be captured again.
        if (EXPIRED_FIELDS.size() > 256) EXPIRED_FIELDS.clear();
        MISTS.entrySet().removeIf(en -> {
            Entity me = mc.level.getEntity(en.getKey());
            return me == null || !me.isAlive();
        });
        PILLARS.entrySet().removeIf(en -> {
            Entity pe = mc.level.getEntity(en.getKey());
            return pe == null || !pe.isAlive();
        });
    }

    /**
     * Draws each tracked trail. The head uses the entity's interpolated position while it is
     * alive, otherwise the newest sample.
     */
    private static void renderProjectiles(Ctx ctx, float pt) {
        Minecraft mc = Minecraft.getInstance();
        float density = ProgressionClientConfig.density();
        for (Map.Entry<Integer, Trail> en : TRAILS.entrySet()) {
            Trail t = en.getValue();
            Entity entity = mc.level.getEntity(en.getKey());
            Vec3 head = (entity != null && entity.isAlive())
                    ? entity.getPosition(pt).add(0, entity.getBbHeight() * 0.5, 0)
                    : t.points[0];
            if (head == null) continue;
            double dist = head.distanceTo(ctx.cam);
            // Heads closer than 1.6 blocks are skipped. nearFade then reaches full strength at 4.6
            // blocks.
            if (dist < 1.6) continue; // skip heads right at the camera
            float nearFade = clamp01((float) (dist - 1.6) / 3.0F);
            // After death, fade falls from 1 to 0 over 8 ticks since the last capture, reaching 0
            // just as the trail is pruned.
            float fade = (entity != null && entity.isAlive() ? 1F : clamp01(1F - (ticks - t.seen) / 8F)) * nearFade;
            float[] c = t.color;
            float size = t.size;
            // Adding the entity id offsets the pulse phase so trails do not pulse in step. The
            // pulse varies size by ±12%.
            float pulse = 1F + 0.12F * Mth.sin((ticks + pt) * 0.9F + en.getKey());

            // Head: pulsing halos around a white-hot core.
            billboard(ctx, GLOW, true, head, size * 2.6F * pulse, 0, c[0], c[1], c[2], 0.5F * fade);
            billboard(ctx, GLOW, true, head, size * 1.3F, (ticks + pt) * 0.2F, 0.5F + c[0] * 0.5F, 0.5F + c[1] * 0.5F, 0.5F + c[2] * 0.5F, 0.85F * fade);
            billboard(ctx, GLOW, true, head, size * 0.55F, 0, 1F, 1F, 1F, 0.9F * fade);
            // Direction of travel comes from the two newest samples. The ring facing it is drawn
            // only when the projectile has moved.
            Vec3 travel = t.count > 1 && t.points[1] != null ? t.points[0].subtract(t.points[1]) : Vec3.ZERO;
            if (travel.lengthSqr() > 1.0E-4) {
                disc(ctx, RING, true, head, travel, size * 1.5F * pulse, (ticks + pt) * 0.3F, c[0], c[1], c[2], 0.55F * fade);
            }

            // Tail: tapering ribbon with spark motes along it.
            Vec3 prev = head;
            // Density scales the segment count, with a minimum of 2. For example, count 14 at
            // density 0.5 gives 7 segments, with i running from 1 to 7.
            int segs = Math.max(2, Math.round(t.count * density));
            for (int i = 1; i < Math.min(t.count, segs + 1); i++) {
                Vec3 p = t.points[i];
                if (p == null) break;
                // Taper uses the full array length, not count, so a young trail's first segments
                // are as wide as an old trail's.
                float along = (float) i / t.points.length;
                float f = (1F - along) * fade;
                beam(ctx, prev, p, size * 1.6F * (1F - along * 0.8F), c[0], c[1], c[2], 0.55F * f);
                beam(ctx, prev, p, size * 0.6F * (1F - along * 0.8F), 1F, 1F, 1F, 0.6F * f);
                // A spark sits on every third point, shifted by the id. Its sine-based jitter is
                // the same every frame.
                if (((i + en.getKey()) % 3) == 0) {
                    float jx = Mth.sin(i * 12.9898f + en.getKey()) * 0.5F * size;
                    billboard(ctx, GLOW, true, p.add(jx, -jx * 0.6F, jx * 0.4F), size * 0.35F, 0, c[0], c[1], c[2], 0.8F * f);
                }
                prev = p;
            }
        }
    }

    /**
     * Disintegration entities render as layered light pillars with rising rings and a ground
     * halo, scaled by the entity's size and grown in by its visual size.
     */
    private static void renderPillars(Ctx ctx, float pt) {
        Minecraft mc = Minecraft.getInstance();
        for (Map.Entry<Integer, Long> en : PILLARS.entrySet()) {
            Entity entity = mc.level.getEntity(en.getKey());
            if (!(entity instanceof DisintegrationEntity p)) continue;
            // Width is floored at 1. vs is the visual-to-full size ratio, clamped to 0..1, and is
            // taken as 1 when the size is zero or less.
            float width = Math.max(1F, p.getSize());
            float vs = p.getSize() <= 0 ? 1F : clamp01(p.getVisualSize() / p.getSize()); // grows in
            float age = ticks - en.getValue() + pt;
            Vec3 base = entity.getPosition(pt);
            // The column runs from 2 blocks below the base to 10 blocks above the top of the
            // bounding box.
            double top = (entity.getBoundingBox().maxY - base.y) + 10.0;
            Vec3 lo = base.add(0, -2, 0), hi = base.add(0, top, 0);
            // Girth wobbles by ±8% around twice the width times vs.
            float girth = width * 2.0F * vs * (1F + 0.08F * Mth.sin(age * 1.3F));

            beam(ctx, lo, hi, girth * 2.6F, 1.0F, 0.62F, 0.2F, 0.4F * vs);
            beam(ctx, lo, hi, girth * 1.7F, 1.0F, 0.75F, 0.32F, 0.65F * vs);
            beam(ctx, lo, hi, girth * 0.9F, 1.0F, 0.9F, 0.6F, 0.85F * vs);
            beam(ctx, lo, hi, girth * 0.35F, 1.0F, 1.0F, 0.97F, 1.0F * vs);

            // Rising orrery rings along the column.
            for (int i = 0; i < 5; i++) {
                // Five rings spaced a fifth apart rise with a 40-tick cycle. Each shrinks from 1.4
                // to 0.9 girth and fades to zero at the top.
                float u = (age * 0.025F + i / 5F) % 1F;
                Vec3 ring = base.add(0, u * top, 0);
                disc(ctx, RING, true, ring, new Vec3(0, 1, 0), girth * (1.4F - u * 0.5F), 0, 1F, 0.88F, 0.55F, 0.7F * (1F - u) * vs);
            }
            billboard(ctx, GLOW, true, base.add(0, 0.5, 0), girth * 2.2F, age * 0.05F, 1F, 0.9F, 0.6F, 0.6F * vs);
            // A pulsing halo on the ground.
            disc(ctx, RING, true, base.add(0, 0.06, 0), new Vec3(0, 1, 0), girth * (1.6F + 0.3F * Mth.sin(age * 0.2F)), age * 0.04F, 1F, 0.8F, 0.4F, 0.75F * vs);
        }
    }

    /**
     * Predator's Eye mists in first person: hides the native render of the local player's own
     * packets; an ownerless packet is hidden when it is close to the player's body. Other
     * players' packets and other camera modes keep their native look.
     */
    public static boolean hideNativeMist(Entity entity) {
        // Returns true only for PredatorMistProjectile entities, and only when the local player is
        // in first person.
        if (!(entity instanceof PredatorMistProjectile packet)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return false;
        Entity owner = packet.getOwner();
        if (owner != null) return owner == mc.player;
        // An ownerless packet is hidden when it lies within 2.5 blocks of the player's mid-body
        // point.
        return packet.distanceToSqr(mc.player.position().add(0, mc.player.getBbHeight() * 0.5, 0)) < 2.5 * 2.5;
    }

}

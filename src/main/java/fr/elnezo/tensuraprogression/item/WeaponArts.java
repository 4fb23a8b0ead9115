/*
 * Runs the right-click arts of the four Light Novel weapons on the server. use is the entry point:
 * it checks cooldown and magicule, takes the cost, dispatches on the art index, then sets the
 * cooldown and shows the number of targets hit. Crimson, oboro and predation choose targets with
 * inBand, a line-shaped volume. Splitter uses a sphere placed ahead of the player. Each art sends
 * a SkillFxPayload through SkillFx.
 */
package fr.elnezo.tensuraprogression.item;

import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.skill.SkillFx;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Four special moves for the Light Novel weapons. Each art costs magicule (outside creative), puts the
 * item on cooldown and reports how many targets it hit. Line-of-sight is shared by all four.
 */
public final class WeaponArts {
    private WeaponArts() {
    }

    /**
     * Art indexes. They also index COST and COOLDOWN and end the translation key of the result
     * message.
     */
    public static final int CRIMSON = 0;
    public static final int OBORO = 1;
    public static final int SPLITTER = 2;
    public static final int PREDATION = 3;
    /**
     * art must be 0 to 3 because it indexes these arrays directly. At 20 ticks a second the
     * cooldowns are 8, 10, 10 and 8 seconds.
     */
    private static final int[] COST = {20000, 15000, 20000, 10000};
    private static final int[] COOLDOWN = {160, 200, 200, 160};

    public static InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand, int art) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success straight away. The cooldown check, the cost and the damage
        // all happen in the server call.
        if (level.isClientSide()) return InteractionResultHolder.success(stack);
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl))
            return InteractionResultHolder.pass(stack);
        if (sp.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResultHolder.fail(stack);
        IExistence ep = TensuraStorages.getExistenceFrom(sp);
        // Creative players skip both the check and the charge. The cost is taken before the art
        // runs and is kept even when nothing is hit.
        if (!sp.isCreative()) {
            if (ep.getMagicule() < COST[art]) {
                sp.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
                return InteractionResultHolder.fail(stack);
            }
            ep.setMagicule(ep.getMagicule() - COST[art]);
            ep.markDirty();
        }
        // Attack damage with a floor of 4. With 10 attack, crimson and splitter deal 20, oboro 25
        // and predation 18. With 2 attack the base rises to 4, so crimson deals 8.
        float base = (float) Math.max(4.0, sp.getAttributeValue(Attributes.ATTACK_DAMAGE));
        int hits = switch (art) {
            case CRIMSON -> crimson(sl, sp, base);
            case OBORO -> oboro(sl, sp, base);
            case SPLITTER -> splitter(sl, sp, base);
            default -> predation(sl, sp, base);
        };
        // The cooldown is keyed on the item type, so every stack of this weapon waits together.
        sp.getCooldowns().addCooldown(stack.getItem(), COOLDOWN[art]);
        sp.swing(hand, true);
        sp.displayClientMessage(Component.translatable("tensura_progression_addon.weapon_art." + art, hits).withStyle(ChatFormatting.GOLD), true);
        return InteractionResultHolder.consume(stack);
    }

    // --- Shared geometry ---

    /** True when nothing solid sits between {@code from} and the target's eye, so arts do not land
     * through terrain. */
    private static boolean visible(ServerLevel level, Vec3 from, LivingEntity target) {
        // Casts a ray against block collision shapes and ignores fluids, so a wall stops an art
        // but water does not.
        return level.clip(new ClipContext(from, target.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target)).getType() == HitResult.Type.MISS;
    }

    private static List<LivingEntity> inBand(ServerLevel level, ServerPlayer player, double length, double width) {
        return inBand(level, player, player.getEyePosition(), player.getLookAngle().normalize(), length, width);
    }

    private static List<LivingEntity> inBand(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 dir, double length, double width) {
        // A rough box around the segment, widened by width plus one so the exact test below still
        // sees targets whose bodies only reach into the band.
        AABB box = new AABB(from, from.add(dir.scale(length))).inflate(width + 1.0);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == player || !e.isAlive() || e.isAlliedTo(player) || e.isSpectator() || e instanceof net.minecraft.world.entity.decoration.ArmorStand)
                return false;
            if (!visible(level, from, e)) return false;
            // rel runs to the target's mid-height, and its projection on dir must lie in (0,
            // length]. The distance off the axis may be at most width plus half the target's
            // width. With length 16 and width 1.8, a mob 0.6 wide that is 2.0 off the axis passes
            // (limit 2.1), but at 2.2 it fails.
            Vec3 rel = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(from);
            double along = rel.dot(dir);
            if (along <= 0 || along > length) return false;
            return rel.subtract(dir.scale(along)).length() <= width + e.getBbWidth() * 0.5;
        });
    }

    // --- Arts ---

    private static int crimson(ServerLevel level, ServerPlayer player, float base) {
        int hits = 0;
        for (LivingEntity e : inBand(level, player, 16.0, 1.8)) {
            // Clearing invulnerableTime lets a target hit moments ago still take damage. Fire and
            // the hit count apply only when hurt reports that damage was dealt.
            e.invulnerableTime = 0;
            if (e.hurt(level.damageSources().playerAttack(player), base * 2.0f)) {
                e.igniteForSeconds(8f);
                hits++;
            }
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.7f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5f, 0.6f);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(), 0, 0,
                18, player.getRandom().nextLong(), 16.0f, 1.8f));
        return hits;
    }

    private static int oboro(ServerLevel level, ServerPlayer player, float base) {
        Vec3 from = player.position();
        Vec3 look = player.getLookAngle();
        // Dashes along the horizontal look. When looking almost straight up or down, it falls back
        // to body yaw as (-sin, cos).
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1.0E-4) flat = new Vec3(-Math.sin(Math.toRadians(player.getYRot())), 0,
                Math.cos(Math.toRadians(player.getYRot())));
        Vec3 dir = flat.normalize();
        double dist = 0;
        // Moves the player's box forward in 0.25 steps, up to 8, and keeps the last step with no
        // collision. The first blocked step ends the loop. A passenger keeps dist at 0.
        if (!player.isPassenger())
            for (double d = 0.25; d <= 8.0 && level.noCollision(player, player.getBoundingBox().move(dir.scale(d))); d += 0.25)
                dist = d;
        Vec3 dest = from.add(dir.scale(dist));
        int hits = 0;
        Vec3 trailFrom = from.add(0, player.getBbHeight() * 0.5, 0);
        // Hits along the path from mid-body height before the teleport, over dist + 1 but at least
        // 2: a full dash covers 9, a blocked one 2.
        for (LivingEntity e : inBand(level, player, trailFrom, dir, Math.max(2.0, dist + 1.0), 1.4)) {
            e.invulnerableTime = 0;
            if (e.hurt(level.damageSources().playerAttack(player), base * 2.5f)) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3), player);
                hits++;
            }
        }
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(), 0, 1,
                20, player.getRandom().nextLong(), (float) dist, (float) Math.atan2(dir.z, dir.x)));
        // Moves the player only when a free step was found, and resets the fall distance after the
        // jump.
        if (dist > 0) {
            player.teleportTo(dest.x, dest.y, dest.z);
            player.fallDistance = 0;
        }
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.5f, 1.4f);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 1.8f);
        return hits;
    }

    private static int splitter(ServerLevel level, ServerPlayer player, float base) {
        Vec3 caster = player.position();
        // The centre of the impact is 2.5 blocks ahead along the horizontal look, at foot height.
        Vec3 origin = caster.add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(2.5));
        double radius = 5.5;
        int hits = 0;
        // The box reaches ±5.5 horizontally and ±3 vertically. The 5.5 distance check from the
        // feet then cuts off its corners. Line of sight is tested from the player's eyes, not from
        // the centre.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, origin).inflate(radius, 3.0, radius),
                e -> e != player && e.isAlive() && !e.isAlliedTo(player) && !e.isSpectator()
                        && e.position().distanceTo(origin) <= radius
                        && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand)
                        && visible(level, player.getEyePosition(), e))) {
            e.invulnerableTime = 0;
            if (e.hurt(level.damageSources().playerAttack(player), base * 2.0f)) {
                // Pushes away from the centre at 0.9 with a fixed 0.85 lift, and hurtMarked sends
                // the new velocity to clients.
                Vec3 push = e.position().subtract(origin).normalize().scale(0.9);
                e.push(push.x, 0.85, push.z);
                e.hurtMarked = true;
                hits++;
            }
        }
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5f, 0.6f);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2f, 0.5f);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(), 0, 2,
                24, player.getRandom().nextLong(), (float) radius, (float) Math.atan2(player.getLookAngle().z, player.getLookAngle().x)));
        return hits;
    }

    private static int predation(ServerLevel level, ServerPlayer player, float base) {
        int hits = 0;
        for (LivingEntity e : inBand(level, player, 7.0, 3.0)) {
            e.invulnerableTime = 0;
            if (e.hurt(level.damageSources().playerAttack(player), base * 1.8f)) {
                // Each target that takes damage is also drained with a 1/50 factor, four times the
                // katana passive's 1/200.
                EnergyHelper.drainEnergy(e, player, 1.0 / 50.0, true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
                hits++;
            }
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5f, 0.8f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.8f, 0.5f);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(), 0, 3,
                18, player.getRandom().nextLong(), 7.0f, 3.0f));
        return hits;
    }
}

/*
 * Runs a boss monster whose behaviour is chosen by its entity type: kindOf maps the EntityType to
 * a Kind, and the Kind sets the boss-bar colour, the starting weapon and the two scripted
 * abilities the boss uses. On the server, customServerAiStep does all the per-tick work. It
 * updates the boss bar and its list of viewers, learns skills through ChampionSkills once,
 * advances any skill being held until it is released, and when the cooldown runs out starts either
 * a native skill or one of the Kind's two abilities. Most abilities follow the same steps: query
 * for hits using foe or playersAround, send a visual payload through SkillFx, play a sound and
 * show a translated line through say. The brokenSkills set is passed to every ChampionSkills call.
 * The fields pressed, pressedMode and pressedAt together describe the single skill being
 * channelled.
 */
package fr.elnezo.tensuraprogression.arena;

import fr.elnezo.tensuraprogression.item.ModItems;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.skill.SkillFx;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One entity class for all champions. The abilities used depend on the
 * {@linkplain Kind}; the boss bar and AI are shared.
 */
public class LnChampion extends Monster {

    /**
     * Progress is refreshed on every AI tick. The viewer set is kept to living players within 48
     * blocks, compared as a squared distance of 2304.
     */
    private final ServerBossEvent bossBar;

    /**
     * colorFor is a switch expression that must cover every constant, so a new constant needs a
     * case there and usually a branch in kindOf.
     */
    public enum Kind { GUY, DIABLO, MILIM, LEON, BENIMARU, SHION, CLAYMAN, CARILLON, LUMINOUS, RIMURU }
    /**
     * Counts down only while a living target exists, because the decrement comes after the target
     * check. It starts at 60 and is reset to between 90 and 149 ticks after each ability.
     */
    private int abilityCooldown;
    /**
     * Counts ability cycles. Its parity picks the primary or secondary ability, every third cycle
     * tries a native skill first, and for RIMURU the values 1, 5, 9 and so on select megiddo.
     */
    private int abilityCount;
    /**
     * A freshly constructed instance, including one built to load saved data, starts false, so
     * ChampionSkills.learn runs again on its first server AI tick.
     */
    private boolean skillsLearned;
    /** Skills sealed for this champion. */
    private final Set<ResourceLocation> brokenSkills = new HashSet<>();
    /** The hold-to-charge skill being channelled, and its release timer. */
    private ManasSkillInstance pressed;
    /**
     * Mode rolled in useNativeSkill, from 0 to getModes() minus 1, or 0 when the skill reports no
     * modes.
     */
    private int pressedMode;
    /**
     * The tickCount at which the skill was pressed. The AI step subtracts it from the current tick
     * to time the 20-tick hold.
     */
    private int pressedAt;

    public LnChampion(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The first ability fires after 60 ticks spent with a living target, not 60 ticks after
        // spawning.
        this.abilityCooldown = 60;
        // getDisplayName at construction gives the default name only, so setCustomName and
        // readAdditionalSaveData refresh the bar name later. NOTCHED_10 draws the bar in ten
        // segments.
        this.bossBar = new ServerBossEvent(getDisplayName(), colorFor(kindOf(type)), BossEvent.BossBarOverlay.NOTCHED_10);
        this.xpReward = 200;
        // No natural despawn.
        this.setPersistenceRequired();

        // LEON is also what kindOf returns for any type it does not match, so such a type also
        // receives the netherite sword.
        Kind kind = kindOf(type);
        if (kind == Kind.LEON) this.setItemSlot(EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(Items.NETHERITE_SWORD));
        if (kind == Kind.BENIMARU) this.setItemSlot(EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(ModItems.BENITORA.get()));
        if (kind == Kind.SHION) this.setItemSlot(EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(ModItems.GORIKI_MARU.get()));
        // Bosses never drop their weapon.
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    /**
     * Only health and attack damage differ per champion. A knockback resistance of 1.0 cancels
     * knockback, and a step height of 1.5 lets the boss walk up full blocks.
     */
    public static AttributeSupplier.Builder attributes(double hp, double dmg) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, hp)
                .add(Attributes.ATTACK_DAMAGE, dmg)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ARMOR, 20.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    /**
     * Compares references in order against the registered types. LEON has no check of its own and
     * is the result for every type not matched above.
     */
    public static Kind kindOf(EntityType<?> type) {
        if (type == ModEntities.GUY_CRIMSON.get()) return Kind.GUY;
        if (type == ModEntities.DIABLO.get()) return Kind.DIABLO;
        if (type == ModEntities.MILIM_NAVA.get()) return Kind.MILIM;
        if (type == ModEntities.BENIMARU.get()) return Kind.BENIMARU;
        if (type == ModEntities.SHION.get()) return Kind.SHION;
        if (type == ModEntities.CLAYMAN.get()) return Kind.CLAYMAN;
        if (type == ModEntities.CARILLON.get()) return Kind.CARILLON;
        if (type == ModEntities.LUMINOUS.get()) return Kind.LUMINOUS;
        if (type == ModEntities.RIMURU_TEMPEST.get()) return Kind.RIMURU;
        return Kind.LEON;
    }

    /**
     * Recomputed through the comparison chain on every call, and customServerAiStep calls it
     * several times in some ticks.
     */
    public Kind kind() { return kindOf(this.getType()); }

    /**
     * Some colours are shared, so the colour alone does not identify the Kind: RED, PURPLE, YELLOW
     * and BLUE each cover two kinds.
     */
    private static BossEvent.BossBarColor colorFor(Kind k) {
        return switch (k) {
            case GUY -> BossEvent.BossBarColor.RED;
            case DIABLO -> BossEvent.BossBarColor.PURPLE;
            case MILIM -> BossEvent.BossBarColor.PINK;
            case LEON -> BossEvent.BossBarColor.WHITE;
            case BENIMARU -> BossEvent.BossBarColor.RED;
            case SHION -> BossEvent.BossBarColor.PURPLE;
            case CLAYMAN -> BossEvent.BossBarColor.YELLOW;
            case CARILLON -> BossEvent.BossBarColor.YELLOW;
            case LUMINOUS -> BossEvent.BossBarColor.BLUE;
            case RIMURU -> BossEvent.BossBarColor.BLUE;
        };
    }

    /**
     * Lower priority numbers win. HurtByTargetGoal at 1 makes whoever hurt the boss the target
     * ahead of the nearest player. The true flag on MeleeAttackGoal keeps the chase going when the
     * target is out of sight.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Bosses never despawn when far from players.
    @Override
    public boolean removeWhenFarAway(double distToNearestPlayer) { return false; }

    // Bosses never take fall damage.
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier,
                                   DamageSource source) {
        return false;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only show the bar to players within 48 blocks; the AI tick keeps
        // the list in sync afterwards.
        if (player.distanceToSqr(this) <= 48 * 48) {
            bossBar.addPlayer(player);
        }
    }

    // Keep the boss bar name in sync with the display name.
    @Override
    public void setCustomName(@Nullable net.minecraft.network.chat.Component name) {
        super.setCustomName(name);
        bossBar.setName(this.getDisplayName());
    }

    /**
     * Refreshes the bar name after super has read the stored data, so a saved name appears on the
     * bar.
     */
    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        bossBar.setName(this.getDisplayName());
    }

    /** A legitimate target: alive, not a spectator, not the boss itself, not kin, not its own vex. */
    private boolean foe(LivingEntity e) {
        // Used as the filter for the LivingEntity box queries in the abilities. Unlike
        // playersAround, it also accepts non-player mobs and creative players.
        return e != this && e.isAlive() && !(e instanceof LnChampion)
                && !e.isAlliedTo(this) && !e.isSpectator()
                && !(e instanceof net.minecraft.world.entity.monster.Vex vx && vx.getOwner() == this);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removal does not depend on distance, so a player whose client stops tracking the boss
        // loses the bar at once.
        bossBar.removePlayer(player);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Health as a fraction from 0 to 1. For example, 300 of 1200 health shows a quarter of the
        // bar.
        bossBar.setProgress(this.getHealth() / this.getMaxHealth());
        if (!(this.level() instanceof ServerLevel sl)) return;

        // Every second, remove players that are out of range or dead from
        // the boss bar.
        if (this.tickCount % 20 == 0) {
            // Iterates over a copy because removePlayer changes the set being looped over.
            for (ServerPlayer p : java.util.List.copyOf(bossBar.getPlayers())) {
                if (p.distanceToSqr(this) > 48 * 48 || !p.isAlive()) {
                    bossBar.removePlayer(p);
                }
            }
            // Re-add anyone newly close enough (idempotent).
            for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class,
                    this.getBoundingBox().inflate(48.0))) {
                // addPlayer is called for every living player in range each second, so adding an
                // existing member must not duplicate it.
                if (p.distanceToSqr(this) <= 48 * 48 && p.isAlive()) {
                    bossBar.addPlayer(p);
                }
            }
        }

        // Periodic atmosphere effect for Milim, Guy and Rimuru.
        if (this.tickCount % 30 == 0) {
            // The payload fields are in the same order that fx uses, so 34 sits in the duration
            // slot. Both the focus id and the kind are 0.
            if (kind() == Kind.MILIM || kind() == Kind.GUY || kind() == Kind.RIMURU) {
                SkillFx.send(this, new SkillFxPayload(
                        SkillFxPayload.AURA, this.getId(),
                        0, 0, 34,
                        this.random.nextLong(), 0, 0));
            }
        }

        // On the first AI tick, give the champion its skills.
        if (!skillsLearned) {
            // The flag is set before learn runs, and it is checked only here, which keeps learning
            // to one call per life of the instance.
            skillsLearned = true;
            ChampionSkills.learn(this);
        }

        // Hold the pressed skill for up to 20 ticks, then release it.
        if (pressed != null) {
            // The press happens later in a tick than this check, so held is 1 on the following
            // tick. hold runs for held values 1 to 19 and release at 20. If the skill becomes
            // sealed, release comes earlier with the smaller held value.
            int held = this.tickCount - pressedAt;
            if (held < 20 && !brokenSkills.contains(pressed.getSkillId())) {
                ChampionSkills.hold(this, pressed, pressedMode, held, brokenSkills);
            } else {
                ChampionSkills.release(this, pressed, pressedMode, held, brokenSkills);
                // Clearing pressed allows the next press. Until then useNativeSkill returns false
                // and a scripted ability runs instead.
                pressed = null;
            }
        }

        // Skip the scripted rotation when there is no living target.
        LivingEntity target = this.getTarget();
        // With no living target the method returns here, so the cooldown stays frozen until a
        // target appears.
        if (target == null || !target.isAlive()) return;

        // Decrement and test in one step: with the cooldown at 1, the ability fires on this tick.
        if (--abilityCooldown > 0) return;
        // The next wait is 90 to 149 ticks, about 4.5 to 7.5 seconds.
        abilityCooldown = 90 + this.random.nextInt(60);
        abilityCount++;

        // Face the target before using an ability.
        this.getLookControl().setLookAt(target, 90F, 90F);

        // Every third ability, try one of the champion's own skills first.
        if (abilityCount % 3 == 0 && useNativeSkill(target)) return;

        // Odd counts choose the first ability named in each branch. Counts 3, 6, 9 and so on reach
        // this line only when no native skill was pressed.
        boolean secondary = (abilityCount % 2 == 1);

        switch (kind()) {
            case GUY -> {
                if (secondary) iceAge(sl); else nihilitySpears(sl, target);
            }
            case DIABLO -> {
                if (secondary) blackFlame(sl, target); else temptation(sl);
            }
            case MILIM -> {
                if (secondary) dragoNova(sl, target); else dragonDash(sl, target);
            }
            case LEON -> {
                if (secondary) platinumSlash(sl, target); else holyLight(sl);
            }
            case BENIMARU -> {
                if (secondary) hellFlare(sl, target); else crimsonSlash(sl, target);
            }
            case SHION -> {
                if (secondary) groundSmash(sl); else shionCooking(sl);
            }
            case CLAYMAN -> {
                if (secondary) puppetStrings(sl, target); else puppets(sl, target);
            }
            case CARILLON -> {
                if (secondary) beastRoar(sl); else lionPounce(sl, target);
            }
            case LUMINOUS -> {
                if (secondary) deathBlessing(sl); else bloodDrain(sl, target);
            }
            // Megiddo takes counts 1, 5, 9 and so on, which are all odd. blackLightning therefore
            // gets only 3, 7, 11 and so on, and predation gets the even counts.
            case RIMURU -> {
                // Megiddo on every fourth ability.
                if (abilityCount % 4 == 1) megiddo(sl);
                else if (secondary) blackLightning(sl, target);
                else predation(sl, target);
            }
        }
    }

    // === Native Manasity skill use =============================================

    /** Try to press one of this champion's usable skills, in random order.
     * Returns true if a skill was actually pressed this cycle. */
    private boolean useNativeSkill(LivingEntity target) {
        // Only one skill is channelled at a time. Returning false sends the caller on to a
        // scripted ability in this same cycle.
        if (pressed != null) return false;
        // Collections.shuffle below reorders this list in place, so usable must return a list that
        // can be changed.
        var skills = ChampionSkills.usable(this, brokenSkills);
        // The shuffle's java.util.Random is seeded from the entity's own random source, so its
        // order follows that stream.
        java.util.Collections.shuffle(skills, new java.util.Random(this.random.nextLong()));
        for (var skill : skills) {
            // Math.max keeps the bound for nextInt at 1 or more, because nextInt rejects a bound
            // of zero. A skill reporting zero modes is pressed in mode 0.
            int maxMode = Math.max(1, skill.getModes());
            int mode = this.random.nextInt(maxMode);
            // Face the target right before pressing.
            this.setYRot((float) Math.toDegrees(Math.atan2(-(target.getX() - this.getX()),
                    target.getZ() - this.getZ())));
            // The first successful press ends the loop. After a failed press the loop tries the
            // next skill with a newly rolled mode and turns to face the target again.
            if (ChampionSkills.press(this, skill, mode, brokenSkills)) {
                pressed = skill;
                pressedMode = mode;
                pressedAt = this.tickCount;
                // Announced only after press succeeds, so skills that fail are never named.
                ChampionSkills.announce(this, skill);
                return true;
            }
        }
        return false;
    }

    // Remove the champion's skills on death; if it is still alive afterwards,
    // let them be learned again.
    @Override
    public void die(DamageSource source) {
        // Skills are forgotten only on the server side, before super.die runs.
        if (!this.level().isClientSide) {
            ChampionSkills.forgetAll(this);
        }
        super.die(source);
        // If the entity is still alive after super.die, resetting the flag makes the next AI step
        // learn the skills again.
        if (this.isAlive()) skillsLearned = false;
    }

    /**
     * inflate produces a cube, not a sphere. With radius 12, players near the corners are up to
     * about 20.8 blocks away, plus the boss's own size.
     */
    private List<Player> playersAround(double radius) {
        // Exclude spectators and creative players.
        return level().getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(radius),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative());
    }

    /** Indirect magic damage with this champion as both direct and causing entity. */
    private DamageSource magic() {
        // Every ability except dragonDash, groundSmash and lionPounce damages through this source.
        // Those three use mobAttack.
        return damageSources().indirectMagic(this, this);
    }

    private void iceAge(ServerLevel sl) {
        for (Player p : playersAround(12D)) {
            // Fire is set only when hurt returns true, meaning damage was actually taken. The
            // level II slowness for 60 ticks is applied either way.
            if (p.hurt(magic(), 45F)) p.igniteForSeconds(6F);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), this);
        }
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3.0f, 0.6f);
        // The first float, 12, equals the query radius of this ability.
        fx(1, null, 36, random.nextLong(), 12f, 0f);
        say("guy.ice_age");
    }

    /** Spears of nihility scattered around the target. */
    private void nihilitySpears(ServerLevel sl, LivingEntity target) {
        // This seed places the spears and is also sent in the fx payload, while most other
        // abilities send a separate random long.
        long seed = random.nextLong();
        RandomSource rng = RandomSource.create(seed);
        for (int i = 0; i < 6; i++) {
            // Gaussian offsets with a standard deviation of 2 blocks around the target's feet.
            // Most spears land within about 4 blocks on each axis.
            Vec3 p = target.position().add(rng.nextGaussian() * 2, 0, rng.nextGaussian() * 2);
            // Each spear is a box 2.4 wide, 6 tall and 2.4 deep, centred on the point, so it
            // reaches 3 blocks above and below the target's feet.
            AABB spike = new AABB(p, p).inflate(1.2D, 3D, 1.2D);
            for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class, spike, this::foe)) {
                // An entity inside several spear boxes is hit once per spear, but hurt's
                // invulnerability window may turn the later hits away.
                hit.hurt(magic(), 60F);
            }
        }
        fx(2, target, 40, seed, 2f, 0f);
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 3.0f, 0.6f);
        say("guy.claw");
    }

    private void blackFlame(ServerLevel sl, LivingEntity target) {
        fx(3, target, 34, random.nextLong(), 0, 0);
        // Hits the target wherever it is, with no range or line-of-sight check. The 8-second fire
        // follows only if damage landed.
        if (target.hurt(magic(), 70F)) target.igniteForSeconds(8F);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 2.0f, 0.5f);
        say("diablo.black_flame");
    }

    /** Diablo's temptation: applies darkness, confusion and weakness. */
    private void temptation(ServerLevel sl) {
        for (Player p : playersAround(16.0)) {
            // Players only: darkness for 6 seconds, nausea for 8 seconds and level II weakness for
            // 10 seconds.
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0), this);
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0), this);
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1), this);
        }
        fx(4, null, 50, random.nextLong(), 12f, 0f);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_PREPARE_BLINDNESS,
                SoundSource.HOSTILE, 3.0f, 0.6f);
        say("diablo.temptation");
    }

    /**
     * Drago Nova: a directional beam from the boss eye towards the target.
     * Magic damage that also sets hit entities on fire.
     */
    private void dragoNova(ServerLevel sl, LivingEntity target) {
        Vec3 origin = getEyePosition();
        Vec3 dir = target.getEyePosition().subtract(origin).normalize();
        // Aim the body so the look angle matches the beam.
        this.setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        // Pitch is the negated asin of the vertical component because Minecraft pitch is positive
        // when looking down.
        this.setXRot((float) -Math.toDegrees(Math.asin(dir.y)));

        double len = 40D;
        double half = 2.2D;     // beam half-width
        // The box spanning the beam's ends, widened by half plus 1, is only a coarse filter. Each
        // candidate is then measured against the line.
        for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, origin.add(dir.scale(len))).inflate(half + 1D), this::foe)) {
            // Measures from the hit's vertical middle rather than its feet.
            Vec3 rel = hit.position().add(0, hit.getBbHeight() * 0.5D, 0).subtract(origin);
            double along = rel.dot(dir);
            if (along < 0 || along > len) continue;
            // For example, a foe 10 blocks along the beam and 2 blocks to the side, with width
            // 0.6, is hit because 2 is at most 2.2 + 0.3.
            double perp = rel.subtract(dir.scale(along)).length();
            // The && skips hurt outside the beam, and fire follows only when the damage was taken.
            if (perp <= half + hit.getBbWidth() * 0.5D && hit.hurt(magic(), 150F)) {
                hit.igniteForSeconds(5F);
            }
        }
        // Unlike the fx helper, this sends a NOVA payload that carries the beam length, 40, as its
        // first float.
        SkillFx.send(this, new SkillFxPayload(SkillFxPayload.NOVA, this.getId(),
                0, 12, 40, random.nextLong(), (float) len, 0.4F));
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 3.0f, 0.7f);
        say("milim.nova");
    }

    /** Dragon dash: teleport behind the target, hit it and knock it away. */
    private void dragonDash(ServerLevel sl, LivingEntity target) {
        // The vertical part of the look vector is zeroed, so the offset shrinks toward nothing
        // when the target looks straight up or down. At level gaze it puts the boss 1.5 blocks
        // behind the target.
        Vec3 lp = target.position().add(
                target.getLookAngle().multiply(-1.5D, 0, -1.5D));
        // Uses the target's feet height rather than lp.y.
        this.teleportTo(lp.x, target.getY(), lp.z);
        if (target.hurt(damageSources().mobAttack(this), 80F)) {
            // The direction is taken after the teleport, so the target is thrown away from the
            // boss, which now stands behind it: 2 blocks horizontally and 0.8 upward.
            Vec3 kb = target.position().subtract(this.position()).normalize().scale(2.0D);
            target.push(kb.x, 0.8D, kb.z);
            // Marks the velocity change so it is sent to the client. Without it a pushed player
            // would not see the launch.
            target.hurtMarked = true;
        }
        // Dash trail - cosmetic burst so the teleport reads.
        fx(5, target, 14, random.nextLong(), 0, 0);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.HOSTILE, 3.0f, 0.6f);
    }

    /** Leon's Platinum Slash: cleave line damage. */
    private void platinumSlash(ServerLevel sl, LivingEntity target) {
        Vec3 origin = getEyePosition();
        Vec3 dir = target.getEyePosition().subtract(origin).normalize();
        AABB cleave = new AABB(origin, origin.add(dir.scale(18))).inflate(3);
        for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class, cleave, this::foe)) {
            // Only damage entities inside the line (in front and lateral
            // distance < 2.5).
            Vec3 rel = hit.position().add(0, hit.getBbHeight() * 0.5D, 0).subtract(origin);
            double along = rel.dot(dir);
            // The bounds here are exclusive and the width check ignores the hit's own width,
            // unlike dragoNova. A foe exactly 18 blocks along is skipped.
            if (along <= 0 || along >= 18) continue;
            double perp = rel.subtract(dir.scale(along)).length();
            if (perp < 2.5D) hit.hurt(magic(), 90F);
        }
        SkillFx.send(this, new SkillFxPayload(SkillFxPayload.SLASH, this.getId(),
                0, 4, 20, random.nextLong(), 18F, 2.5F));
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 3.0f, 0.8f);
        say("leon.slash");
    }

    /** Holy Light - self-heal below half health + AoE damage. */
    private void holyLight(ServerLevel sl) {
        // Heals 5% of max health only below half health. For example, at 400 of 1000 it heals 50.
        if (this.getHealth() < this.getMaxHealth() * 0.5F) {
            this.heal(this.getMaxHealth() * 0.05F);
        }
        // Damages players only. Mobs near the boss are left alone.
        for (Player p : playersAround(10.0)) p.hurt(magic(), 45F);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 3.0f, 1.4f);
        fx(6, null, 44, random.nextLong(), 10f, 0f);
    }

    /** Hell Flare - inferno AoE around the target. */
    private void hellFlare(ServerLevel sl, LivingEntity target) {
        Vec3 c = target.position();
        // A cube of side 7 centred on the target's feet, so it also reaches foes up to 3.5 blocks
        // above or below.
        AABB box = new AABB(c, c).inflate(3.5D);
        for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class, box, this::foe)) {
            if (hit.hurt(magic(), 120F)) hit.igniteForSeconds(10F);
        }
        fx(7, target, 50, random.nextLong(), 3.5f, 0f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, 3.0f, 0.5f);
        say("benimaru.hell_flare");
    }

    /** Crimson slash - burning line. */
    private void crimsonSlash(ServerLevel sl, LivingEntity target) {
        Vec3 origin = getEyePosition();
        Vec3 dir = target.getEyePosition().subtract(origin).normalize();
        AABB shock = new AABB(origin, origin.add(dir.scale(16))).inflate(2.5);
        for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class, shock, this::foe)) {
            // Same line filter as platinum slash.
            Vec3 rel = hit.position().add(0, hit.getBbHeight() * 0.5D, 0).subtract(origin);
            double along = rel.dot(dir);
            if (along <= 0 || along >= 16) continue;
            double perp = rel.subtract(dir.scale(along)).length();
            // The box is widened by 2.5 but the side limit is 2.2, so hits in the outer margin are
            // dropped.
            if (perp < 2.2D) {
                if (hit.hurt(magic(), 90F)) hit.igniteForSeconds(6F);
            }
        }
        SkillFx.send(this, new SkillFxPayload(SkillFxPayload.SLASH, this.getId(),
                0, 0, 20, random.nextLong(), 16F, 1.8F));
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 2.0f, 0.7f);
        say("benimaru.slash");
    }

    /** Shion's physical-strength ground-smash. */
    private void groundSmash(ServerLevel sl) {
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(8.0), this::foe)) {
            // The cube query followed by this distance check forms a sphere of radius 8.
            if (le.distanceTo(this) > 8) continue;
            if (le.hurt(damageSources().mobAttack(this), 110F)) {
                // Pushes straight up with no horizontal part, and only when damage landed.
                le.push(0, 1.0D, 0);
                le.hurtMarked = true;
            }
        }
        fx(8, null, 30, random.nextLong(), 8f, 0f);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.5f, 0.6f);
        say("shion.smash");
    }

    /** Shion's cooking - poison, confusion and hunger. */
    private void shionCooking(ServerLevel sl) {
        for (Player p : playersAround(10.0)) {
            // Level III poison for 8 seconds, nausea for 10 seconds and level IV hunger for 15
            // seconds.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 2), this);
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0), this);
            p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 300, 3), this);
        }
        fx(9, null, 70, random.nextLong(), 6f, 0f);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITCH_DRINK,
                SoundSource.HOSTILE, 2.0f, 0.7f);
        say("shion.cooking");
    }

    /** Clayman puppet string - single-target pull + slowness. */
    private void puppetStrings(ServerLevel sl, LivingEntity target) {
        // Yank the target toward the boss.
        Vec3 dx = position().subtract(target.position()).normalize().scale(1.6D);
        // The pull toward the boss and the slowness are applied before damage, so they take effect
        // even when hurt fails.
        target.push(dx.x, 0.4D, dx.z);
        target.hurtMarked = true;
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2), this);
        target.hurt(magic(), 40F);
        fx(10, target, 40, random.nextLong(), 0, 0);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                SoundSource.HOSTILE, 2.0f, 0.5f);
        say("clayman.strings");
    }

    /** Number of nearby vexes at which Clayman stops summoning more. */
    private static final int MAX_NEARBY_VEX = 6;

    /** Clayman summons - 3 vex minions that target the boss's target. */
    private void puppets(ServerLevel sl, LivingEntity target) {
        // Counts every vex within 32 blocks, whoever owns it. The cap is checked before spawning,
        // so 5 nearby become 8.
        int existing = sl.getEntitiesOfClass(net.minecraft.world.entity.monster.Vex.class,
                        getBoundingBox().inflate(32.0)).size();
        if (existing >= MAX_NEARBY_VEX) {
            // Fall back to a damage strike so the boss isn't idle.
            puppetStrings(sl, target);
            return;
        }
        for (int i = 0; i < 3; i++) {
            net.minecraft.world.entity.monster.Vex vex =
                    net.minecraft.world.entity.EntityType.VEX.create(sl);
            if (vex == null) continue;
            // Scattered with a Gaussian offset of about a block around the boss, and 1.5 blocks
            // up.
            vex.moveTo(getX() + random.nextGaussian(), getY() + 1.5D,
                    getZ() + random.nextGaussian(), 0, 0);
            // Setting the owner also makes foe skip this vex in the boss's area attacks.
            vex.setOwner(this);
            // The vex expires after 600 ticks, which is 30 seconds.
            vex.setLimitedLife(600);
            vex.setTarget(target);
            // Mark as arena-summoned.
            vex.getPersistentData().putBoolean("tpa_arena_summon", true);
            sl.addFreshEntity(vex);
        }
        fx(11, null, 36, random.nextLong(), 0, 0);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 2.0f, 0.8f);
        say("clayman.puppets");
    }

    /** Carillon beast roar - knockback + AoE damage. */
    private void beastRoar(ServerLevel sl) {
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12D), this::foe)) {
            // Only knock back entities that actually took the hit.
            if (!le.hurt(magic(), 70F)) continue;
            // A foe standing exactly on the boss gives a zero vector from normalize, so only the
            // 0.6 lift applies.
            Vec3 kb = le.position().subtract(position()).normalize().scale(2.2D);
            le.push(kb.x, 0.6D, kb.z);
            le.hurtMarked = true;
        }
        fx(12, null, 30, random.nextLong(), 12f, 0f);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 3.0f, 0.6f);
        say("carillon.roar");
    }

    /** Carillon lion-pounce: leap at the target + heavy melee. */
    private void lionPounce(ServerLevel sl, LivingEntity target) {
        Vec3 dest = target.position().subtract(position());
        // Velocity is a quarter of the offset to the target, plus 0.9 up. A target 8 blocks east
        // gives 2 blocks per tick eastward.
        this.setDeltaMovement(dest.x * 0.25D, 0.9D, dest.z * 0.25D);
        this.hurtMarked = true;
        // Damage lands in the same tick as the leap whenever the target is within 12 blocks, not
        // when the boss lands.
        if (this.distanceTo(target) < 12F) {
            if (target.hurt(damageSources().mobAttack(this), 100F)) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), this);
            }
        }
        fx(13, target, 24, random.nextLong(), 0, 0);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ATTACK,
                SoundSource.HOSTILE, 2.0f, 0.8f);
        say("carillon.punch");
    }

    /** Megiddo - strikes every player within 28 blocks and sets them on fire. */
    private void megiddo(ServerLevel sl) {
        // Each player gets its own fx, damage and sound at its own position. Fire follows only the
        // damage that was taken.
        for (Player p : playersAround(28.0)) {
            Vec3 at = p.position();
            fx(14, p, 30, random.nextLong(), 0, 0);
            if (p.hurt(magic(), 70F)) p.igniteForSeconds(4F);
            sl.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 2.0f, 2.0f);
        }
        say("rimuru.megiddo");
    }

    /** Black Lightning - four bolts scattered around the target. */
    private void blackLightning(ServerLevel sl, LivingEntity target) {
        long seed = random.nextLong();
        RandomSource rng = RandomSource.create(seed);
        // Same seeded scatter as nihilitySpears, but 4 bolts with a standard deviation of 1.5 and
        // boxes 3.2 wide and 6 tall.
        for (int i = 0; i < 4; i++) {
            Vec3 p = target.position().add(rng.nextGaussian() * 1.5,
                    0, rng.nextGaussian() * 1.5);
            AABB bolt = new AABB(p, p).inflate(1.6D, 3D, 1.6D);
            for (LivingEntity hit : sl.getEntitiesOfClass(LivingEntity.class, bolt, this::foe)) {
                hit.hurt(magic(), 45F);
            }
        }
        fx(15, target, 28, seed, 0, 0);
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 3.0f, 0.5f);
        sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2.0f, 0.6f);
        say("rimuru.lightning");
    }

    /** Predation - slime engulf: drain + self-heal. */
    private void predation(ServerLevel sl, LivingEntity target) {
        Vec3 slurp = position().subtract(target.position()).normalize().scale(1.4D);
        target.push(slurp.x, 0.4D, slurp.z);
        target.hurtMarked = true;
        // The heal is a flat 60 whenever hurt succeeds, whatever armour removed. The weakness
        // below is applied either way.
        if (target.hurt(magic(), 60F)) heal(60F);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), this);
        SkillFx.send(this, new SkillFxPayload(SkillFxPayload.MIST, this.getId(),
                0, 0, 30, random.nextLong(), 1.2F, 2.0F));
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH,
                SoundSource.HOSTILE, 3.0f, 0.5f);
        say("rimuru.predation");
    }

    /** Luminous death blessing - wither + damage to nearby players. */
    private void deathBlessing(ServerLevel sl) {
        for (Player p : playersAround(12.0)) {
            // Wither at level III for 8 seconds is applied before the 50 damage. Only non-creative
            // players in the cube are affected.
            p.addEffect(new MobEffectInstance(MobEffects.WITHER, 160, 2), this);
            p.hurt(magic(), 50F);
        }
        fx(16, null, 50, random.nextLong(), 12f, 0f);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 3.0f, 0.6f);
        say("luminous.blessing");
    }

    /** Luminous blood-drain - heal by the damage dealt. */
    private void bloodDrain(ServerLevel sl, LivingEntity target) {
        // The heal is a flat 90 on any successful hit, not the amount left after armour.
        if (target.hurt(magic(), 90F)) heal(90F);
        fx(17, target, 30, random.nextLong(), 0, 0);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.HONEY_DRINK,
                SoundSource.HOSTILE, 2.0f, 0.5f);
    }

    // === Helpers ======================================================================

    private void fx(int kind, net.minecraft.world.entity.Entity focus, int duration, long seed, float a, float b) {
        // Wraps a CHAMPION payload. The focus id is 0 when there is no focus entity, and kind,
        // duration, seed and both floats pass through unchanged.
        SkillFx.send(this, new SkillFxPayload(SkillFxPayload.CHAMPION, this.getId(),
                focus == null ? 0 : focus.getId(), kind, duration, seed, a, b));
    }

    private void say(String key) {
        // playersAround skips spectators and creative players, so they never see these lines. The
        // true flag shows the text above the hotbar instead of in chat.
        for (Player p : playersAround(48.0)) {
            p.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.champion." + key, this.getDisplayName()), true);
        }
    }
}

// Stand-in for Minecraft's LivingEntity: health through MAX_HEALTH of its AttributeMap, effects by holder, equipment, last attacker; hurt() lowers health and dies at 0.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    protected boolean dead;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    protected float lastHurt;
    public int invulnerableTime, hurtTime, hurtDuration, deathTime;
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    public boolean swinging;
    public float attackAnim, oldAttackAnim;
    public InteractionHand swingingArm;
    public int swingTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float speed;
    private boolean jumping, fallFlying, sleeping, autoSpinAttack;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : defaultAttributes());
        this.health = getMaxHealth();
        this.yHeadRot = this.yBodyRot = getYRot();
    }
    /** The attributes used when the type has no registered supplier. */
    protected AttributeSupplier defaultAttributes() { return createLivingAttributes().build(); }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH);
    }

    // --- attributes / health ---
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0.0F, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * Posts no LivingHealEvent, unlike NeoForge, so the amount is applied as given.
     */
    public void heal(float amount) { float h = getHealth(); if (h > 0.0F) setHealth(h + amount); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float a) { absorption = Math.max(0.0F, a); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    // --- damage ---
    /** Incoming damage: the one place a hurt hook goes. Invulnerability frames let only the excess over the last hit through. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, no damage type bypasses the cooldown below, and there is no shield
        // blocking, knockback or totem check.
        if (isInvulnerableTo(source) || isDeadOrDying() || level() != null && level().isClientSide()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount <= 0.0F) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            actuallyHurt(source, amount);
            lastHurt = amount;
            invulnerableTime = 20;
            hurtDuration = hurtTime = 10;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (isDeadOrDying()) die(source);
        return true;
    }
    /** Takes the amount off absorption, then health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // No armor, enchantment or Resistance reduction comes before this and no
        // LivingDamageEvent.Pre is posted, unlike NeoForge's actuallyHurt.
        float left = Math.max(amount - absorption, 0.0F);
        setAbsorptionAmount(absorption - (amount - left));
        lastDamageSource = source;
        if (left != 0.0F) setHealth(getHealth() - left);
    }
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Drops no loot, awards no kill and broadcasts nothing, unlike Minecraft.
        dead = true;
        lastDamageSource = source;
        setPose(Pose.DYING);
    }
    public boolean isDeadFlag() { return dead; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = tickCount; }
    /**
     * Minecraft tracks the player attacker separately with its own credit timer; here the player
     * simply becomes the last attacking mob.
     */
    public void setLastHurtByPlayer(Player p) { setLastHurtByMob(p); }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) { if (e instanceof LivingEntity l) { lastHurtMob = l; lastHurtMobTimestamp = tickCount; } }
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    public boolean isInvertedHealAndHarm() { return false; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    /**
     * Minecraft refuses players only on Peaceful difficulty; this refuses players whose abilities
     * are invulnerable.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && level() != null && p.getAbilities().invulnerable) && target.canBeSeenAsEnemy(); }
    /**
     * Unlike Minecraft, casts no ray and ignores blocks and distance: any entity in the same level
     * counts as seen.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        double len = Math.sqrt(x * x + z * z);
        // Posts no LivingKnockBackEvent, and zero x and z leave motion untouched where Minecraft
        // still halves it.
        if (len == 0) return;
        var v = getDeltaMovement();
        setDeltaMovement(v.x / 2.0 - x / len * strength, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - z / len * strength);
    }

    // --- effects ---
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return getEffect(effect) != null; }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        MobEffectInstance i = activeEffects.get(effect);
        if (i != null) return i;
        for (MobEffectInstance e : activeEffects.values()) if (e.is(effect)) return e;
        return null;
    }
    public boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    public boolean addEffect(MobEffectInstance inst, Entity source) {
        if (!canBeAffected(inst)) return false;
        MobEffectInstance old = getEffect(inst.getEffect());
        // Neither path posts MobEffectEvent.Added, and an update calls no onEffectUpdated, unlike
        // NeoForge.
        if (old == null) { activeEffects.put(inst.getEffect(), inst); onEffectAdded(inst, source); return true; }
        return old.update(inst);
    }
    public void forceAddEffect(MobEffectInstance inst, Entity source) { activeEffects.put(inst.getEffect(), inst); }
    /**
     * Always true here; Minecraft refuses some effects by mob type and NeoForge posts
     * MobEffectEvent.Applicable.
     */
    public boolean canBeAffected(MobEffectInstance inst) { return true; }
    protected void onEffectAdded(MobEffectInstance inst, Entity source) { inst.getEffect().value().onEffectStarted(this, inst.getAmplifier()); }
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        MobEffectInstance i = getEffect(effect);
        if (i != null) activeEffects.values().remove(i);
        return i;
    }
    /**
     * Posts no MobEffectEvent.Remove and calls no onEffectRemoved, unlike NeoForge.
     */
    public boolean removeEffect(Holder<MobEffect> effect) { return removeEffectNoUpdate(effect) != null; }
    public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }
    /**
     * Expired effects are dropped with no onEffectRemoved call or MobEffectEvent.Expired, unlike
     * NeoForge.
     */
    protected void tickEffects() { activeEffects.values().removeIf(e -> !e.tick()); }

    // --- equipment ---
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public Iterable<ItemStack> getArmorSlots() { return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD)); }
    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Always restarts at 0 and sends nothing to clients; Minecraft starts at -1 and ignores a
     * swing still in its first half.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingingArm = hand; swingTime = 0; }

    // --- state ---
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public float getVisualRotationYInDegrees() { return yBodyRot; }
    public void setYBodyRot(float v) { yBodyRot = v; }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean v) { sleeping = v; setPose(v ? Pose.SLEEPING : Pose.STANDING); }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean v) { fallFlying = v; }
    public boolean isAutoSpinAttack() { return autoSpinAttack; }
    public boolean isVisuallySwimming() { return getPose() == Pose.SWIMMING; }
    public boolean isBlocking() { return false; }
    public boolean isUsingItem() { return false; }
    public boolean isBaby() { return false; }
    public void setJumping(boolean v) { jumping = v; }
    public boolean onClimbable() { return false; }

    // --- ticking ---
    @Override public void tick() {
        super.tick();
        aiStep();
        yHeadRotO = yHeadRot; yBodyRotO = yBodyRot;
        // Swing length is fixed at 6 ticks; Minecraft lengthens or shortens it with Mining Fatigue
        // and Haste.
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
    }
    @Override public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
    }
    /** Dead mobs are removed 20 ticks after death (players stay until respawn). */
    protected void tickDeath() { if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED); }
    public void aiStep() { }

    // --- saving ---
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putFloat("AbsorptionAmount", absorption);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) {
                var key = e.getEffect().unwrapKey();
                if (key.isEmpty()) continue;
                CompoundTag t = new CompoundTag();
                t.putString("id", key.get().location().toString()); t.putInt("duration", e.getDuration()); t.putByte("amplifier", (byte) e.getAmplifier());
                t.putBoolean("ambient", e.isAmbient()); t.putBoolean("show_particles", e.isVisible()); t.putBoolean("show_icon", e.showIcon());
                list.add(t);
            }
            tag.put("active_effects", list);
        }
    }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        absorption = tag.getFloat("AbsorptionAmount");
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", 10));
        if (tag.contains("active_effects")) {
            ListTag list = tag.getList("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                var rl = net.minecraft.resources.ResourceLocation.tryParse(t.getString("id"));
                if (rl == null) continue;
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(rl).ifPresent(h -> activeEffects.put(h,
                        new MobEffectInstance(h, t.getInt("duration"), t.getByte("amplifier"), t.getBoolean("ambient"), t.getBoolean("show_particles"), t.getBoolean("show_icon"))));
            }
        }
        // Assigned directly, so not clamped to max health as Minecraft's setHealth call would be.
        if (tag.contains("Health")) health = tag.getFloat("Health");
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}

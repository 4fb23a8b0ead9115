/*
 * Runs a player's dragon transformation on the server. The player's look and an "active" flag live
 * in a "dragon_form" compound inside the progress data. toggle charges an activation cost, checks
 * there is room, then apply adds transient attribute modifiers under fixed ids and broadcast tells
 * clients. tick takes magicule every second and reverts when the player can't pay or is no longer
 * a dragon. The hitbox handlers detect the shape from the step-height modifier, so they work for
 * any Player, and the login, respawn, death and tracking handlers keep the flag, the modifiers and
 * the clients in agreement.
 */
package fr.elnezo.tensuraprogression.dragon;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.DragonFormRequestPayload;
import fr.elnezo.tensuraprogression.network.DragonFormStatePayload;
import fr.elnezo.tensuraprogression.network.DragonFormSyncPayload;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.skill.FormUpkeep;
import fr.elnezo.tensuraprogression.skill.ModSkills;
import fr.elnezo.tensuraprogression.skill.SkillFx;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DragonForm {
    private static final String KEY = "dragon_form";
    /**
     * Pairs an attribute with the id of the modifier the form puts on it, so remove can walk them
     * all in one loop.
     */
    private record Mod(Holder<Attribute> attribute, ResourceLocation id) {}

    /**
     * Each id names exactly one modifier. set removes by id before adding, so applying again
     * replaces a bonus instead of stacking it. remove and inDragonShape look modifiers up by these
     * same ids.
     */
    private static final ResourceLocation SCALE = TensuraProgressionAddon.id("dragon_form_scale");
    private static final ResourceLocation EP_MAGICULE = TensuraProgressionAddon.id("dragon_form_magicule");
    private static final ResourceLocation EP_AURA = TensuraProgressionAddon.id("dragon_form_aura");
    private static final ResourceLocation DAMAGE = TensuraProgressionAddon.id("dragon_form_damage");
    private static final ResourceLocation ARMOR = TensuraProgressionAddon.id("dragon_form_armor");
    private static final ResourceLocation HEALTH = TensuraProgressionAddon.id("dragon_form_health");
    private static final ResourceLocation FLIGHT = TensuraProgressionAddon.id("dragon_form_flight");
    private static final ResourceLocation STEP = TensuraProgressionAddon.id("dragon_form_step");
    private static final ResourceLocation REACH = TensuraProgressionAddon.id("dragon_form_reach");

    // default primary, accent and eye colours
    private static final int[] DEFAULT = {3046735, 15253850, 16765514};

    private DragonForm() {}

    /**
     * The first call seeds the colours, horns 0, wings 0, size 100 and spikes on. "active" is not
     * seeded, so getBoolean reads it as false until toggle sets it. Callers write into the
     * returned tag and expect the change to be kept.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(KEY)) {
            CompoundTag fresh = new CompoundTag();
            fresh.putInt("primary", DEFAULT[0]);
            fresh.putInt("accent", DEFAULT[1]);
            fresh.putInt("eyes", DEFAULT[2]);
            fresh.putInt("horns", 0);
            fresh.putInt("wings", 0);
            fresh.putInt("size", 100);
            fresh.putBoolean("spikes", true);
            root.put(KEY, fresh);
        }
        return root.getCompound(KEY);
    }

    public static boolean isActive(ServerPlayer player) {
        return data(player).getBoolean("active");
    }

    // the tier's configured scale, times the player's size preference between 80% and 120%.
    public static float scale(ServerPlayer player) {
        // Example: with a base of 1.0 and 0.25 per tier, tier 3 gives 1.75, and a size of 110
        // makes it 1.925. The size is clamped here as well, so an out-of-range stored value still
        // stays within 80..120.
        int tier = DragonLine.tier(player);
        float base = (float) (ProgressionConfig.DRAGON_FORM_BASE_SCALE.get()
                + ProgressionConfig.DRAGON_FORM_SCALE_PER_TIER.get() * tier);
        return base * Mth.clamp(data(player).getInt("size"), 80, 120) / 100f;
    }

    /**
     * A whole percentage. For example, 10 per tier at tier 4 gives 40, which apply turns into a
     * 0.40 multiplier.
     */
    public static int epBoostPercent(ServerPlayer player) {
        return ProgressionConfig.DRAGON_FORM_EP_BOOST_PER_TIER.get() * DragonLine.tier(player);
    }

    /**
     * Rounds to the nearest whole magicule and never goes below 1 while any upkeep is due. So 0.3
     * becomes 1 and 2.6 becomes 3, while zero or a negative amount becomes 0.
     */
    private static int drainPerSecond(ServerPlayer player) {
        double amount = FormUpkeep.perSecond(player,
                FormUpkeep.permille(ProgressionConfig.DRAGON_FORM_DRAIN_PERMILLE.get(), 2),
                ModSkills.DRAGON_FORM.get());
        return amount <= 0 ? 0 : Math.max(1, (int) Math.round(amount));
    }

    /**
     * Safe to call again: the old modifier goes first, so the value ends up being the new amount
     * alone. An amount of exactly 0 leaves no modifier at all. For example, a scale of 1.0 adds no
     * SCALE modifier, and tick's resize check then finds nothing to compare. An attribute the
     * player lacks is skipped.
     */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(id);
        if (amount != 0.0) instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static void apply(ServerPlayer player) {
        int tier = DragonLine.tier(player);
        // The boost is added as base times fraction. A 40% boost on a base of 1000 magicule adds
        // 400.
        double boost = epBoostPercent(player) / 100.0;
        set(player, Attributes.SCALE, SCALE, scale(player) - 1.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, TensuraAttributes.MAX_MAGICULE, EP_MAGICULE, boost,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, TensuraAttributes.MAX_AURA, EP_AURA, boost,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.ATTACK_DAMAGE, DAMAGE, 2.0 * tier, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR, ARMOR, 2.0 * tier, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MAX_HEALTH, HEALTH, 4.0 * tier, AttributeModifier.Operation.ADD_VALUE);
        set(player, NeoForgeMod.CREATIVE_FLIGHT, FLIGHT, 1.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.STEP_HEIGHT, STEP, 1.0, AttributeModifier.Operation.ADD_VALUE);
        // entity reach follows the body's scale
        set(player, Attributes.ENTITY_INTERACTION_RANGE, REACH, scale(player) - 1.0,
                AttributeModifier.Operation.ADD_VALUE);
        // recompute the hitbox for the new body
        player.refreshDimensions();
    }

    /**
     * Takes off all nine modifiers by id, whether or not each one is present. The hitbox is
     * refreshed first, then health and both pools are cut down to the caps that are now lower.
     */
    private static void remove(ServerPlayer player) {
        for (Mod e : List.of(
                new Mod(Attributes.SCALE, SCALE),
                new Mod(TensuraAttributes.MAX_MAGICULE, EP_MAGICULE),
                new Mod(TensuraAttributes.MAX_AURA, EP_AURA),
                new Mod(Attributes.ATTACK_DAMAGE, DAMAGE),
                new Mod(Attributes.ARMOR, ARMOR),
                new Mod(Attributes.MAX_HEALTH, HEALTH),
                new Mod(NeoForgeMod.CREATIVE_FLIGHT, FLIGHT),
                new Mod(Attributes.STEP_HEIGHT, STEP),
                new Mod(Attributes.ENTITY_INTERACTION_RANGE, REACH))) {
            AttributeInstance instance = player.getAttribute(e.attribute());
            if (instance != null) instance.removeModifier(e.id());
        }
        player.refreshDimensions();
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        // the removed stat bonuses must not leave a pool full above its new cap
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double magicule = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        double aura = player.getAttributeValue(TensuraAttributes.MAX_AURA);
        if (existence.getMagicule() > magicule) existence.setMagicule(magicule);
        if (existence.getAura() > aura) existence.setAura(aura);
        existence.markDirty();
        // the reverted player must not keep flying on the dropped creative-flight modifier
        if (!player.isCreative() && !player.isSpectator() && !player.mayFly()
                && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities(); // sends the changed abilities to the client
        }
    }

    /**
     * The look that tracking clients need to render this player. It includes the computed scale
     * rather than the raw size percentage.
     */
    public static DragonFormSyncPayload sync(ServerPlayer player) {
        CompoundTag data = data(player);
        return new DragonFormSyncPayload(player.getUUID(), data.getBoolean("active"),
                DragonLine.tier(player), scale(player), data.getInt("primary"), data.getInt("accent"),
                data.getInt("eyes"), data.getInt("horns"), data.getInt("wings"), data.getBoolean("spikes"));
    }

    private static void broadcast(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, sync(player));
    }

    /**
     * The player's own screen state, which carries more than the sync payload: race, EP boost,
     * drain per second and the raw size. A null message is sent as "".
     */
    public static DragonFormStatePayload state(ServerPlayer player, String message) {
        CompoundTag data = data(player);
        return new DragonFormStatePayload(DragonLine.isDragon(player), DragonEvolution.race(player),
                DragonLine.tier(player), data.getBoolean("active"), scale(player),
                epBoostPercent(player), drainPerSecond(player),
                data.getInt("primary"), data.getInt("accent"), data.getInt("eyes"),
                data.getInt("horns"), data.getInt("wings"), data.getInt("size"),
                data.getBoolean("spikes"), message == null ? "" : message);
    }

    // actions: 1 saves the look, 2 toggles from the screen, 3 toggles from a key with an action-bar message
    public static void handle(ServerPlayer player, DragonFormRequestPayload payload) {
        // A key toggle reports only through the action bar and sends no screen state. An empty
        // result, from a dead or spectating player, shows nothing.
        if (payload.action() == 3) {
            String result = toggle(player);
            if (!result.isEmpty())
                player.displayClientMessage(Component.literal(result).withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // Any action other than 1, 2 or 3 does nothing and only refreshes the screen with an empty
        // message.
        String result = payload.action() == 1
                ? save(player, payload)
                : payload.action() == 2 ? toggle(player) : "";
        PacketDistributor.sendToPlayer(player, state(player, result));
    }

    /**
     * Masks each colour to 24-bit RGB and clamps horns to 0..2, wings to 0..1 and size to 80..120.
     * While transformed, the new size is tried first and then the default of 100. If neither fits,
     * the form reverts. The "saved" message is returned in every case, including a revert.
     */
    private static String save(ServerPlayer player, DragonFormRequestPayload payload) {
        CompoundTag data = data(player);
        data.putInt("primary", payload.primary() & 0xFFFFFF);
        data.putInt("accent", payload.accent() & 0xFFFFFF);
        data.putInt("eyes", payload.eyes() & 0xFFFFFF);
        data.putInt("horns", Mth.clamp(payload.horns(), 0, 2));
        data.putInt("wings", Mth.clamp(payload.wings(), 0, 1));
        data.putInt("size", Mth.clamp(payload.sizePct(), 80, 120));
        data.putBoolean("spikes", payload.spikes());
        // live-resize if currently transformed
        if (data.getBoolean("active")) {
            // a saved size that no longer fits reverts to default rather than trapping the player
            if (!fits(player, scale(player))) data.putInt("size", 100);
            if (fits(player, scale(player))) {
                apply(player);
            } else {
                revert(player, "tensura_progression_addon.dragon_form.no_space");
            }
            broadcast(player);
        }
        return Component.translatable("tensura_progression_addon.dragon_form.saved").getString();
    }

    // true when the player's dragon box would not be inside a wall at the given scale
    private static boolean fits(ServerPlayer player, float scale) {
        // The dragon box is placed at the player's current position and the level is asked whether
        // it is free of collisions.
        AABB box = dragonDimensions(scale).makeBoundingBox(player.position());
        return player.level().noCollision(player, box);
    }

    public static String toggle(ServerPlayer player) {
        CompoundTag data = data(player);
        // Turning the form off is never blocked, even when the feature is disabled in config.
        if (data.getBoolean("active")) {
            revert(player, "tensura_progression_addon.dragon_form.reverted");
            return Component.translatable("tensura_progression_addon.dragon_form.reverted").getString();
        }
        if (!ProgressionConfig.DRAGON_FORM_ENABLED.get())
            return Component.translatable("tensura_progression_addon.dragon_form.disabled").getString();
        if (!DragonLine.isDragon(player))
            return Component.translatable("tensura_progression_addon.dragon_form.not_dragon").getString();
        // Dead and spectating players get an empty result, so no message is shown.
        if (!player.isAlive() || player.isSpectator()) return "";
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The upfront cost is one second of drain times ACTIVATION_SECONDS. For example, a drain
        // of 5 with 10 seconds costs 50. Unlike tick, creative players pay this cost too.
        double cost = drainPerSecond(player) * FormUpkeep.ACTIVATION_SECONDS;
        if (existence.getMagicule() < cost)
            return Component.translatable("tensura_progression_addon.dragon_form.low_magicule").getString();
        if (!fits(player, scale(player)))
            return Component.translatable("tensura_progression_addon.dragon_form.no_space").getString();
        // Nothing is charged until every check has passed, so a refused toggle costs nothing.
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        data.putBoolean("active", true);
        apply(player);
        broadcast(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0F, 1.1F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TRANSFORM, player.getId(), 0, 0, 40,
                player.getRandom().nextLong(), scale(player), 0.0F));
        return Component.translatable("tensura_progression_addon.dragon_form.transformed",
                epBoostPercent(player)).getString();
    }

    private static void revert(ServerPlayer player, String messageKey) {
        CompoundTag data = data(player);
        // Does nothing when already reverted, so revert paths that overlap can't repeat the sound,
        // the effects or the modifier cleanup.
        if (!data.getBoolean("active")) return;
        data.putBoolean("active", false);
        remove(player);
        broadcast(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0f, 0.7f);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TRANSFORM, player.getId(), 0, 1, 30,
                player.getRandom().nextLong(), 1.5f, 0.0f));
        // A null key reverts silently, which is how death uses it.
        if (messageKey != null)
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.GRAY), true);
    }

    // --- hitbox -------------------------------------------------------------
    //
    // A player in dragon shape gets the dragon's hitbox, scaled by the player's scale attribute,
    // instead of the human one.

    // the dragon's hitbox at scale 1
    public static final float HITBOX_WIDTH = 1.35f;
    /**
     * At scale 2 the box is 2.7 wide and 3.6 tall, with the eyes at 3.2.
     */
    public static final float HITBOX_HEIGHT = 1.8f;
    public static final float HITBOX_EYE = 1.6f;

    public static EntityDimensions dragonDimensions(float scale) {
        return EntityDimensions.scalable(HITBOX_WIDTH * scale, HITBOX_HEIGHT * scale)
                .withEyeHeight(HITBOX_EYE * scale);
    }

    // The dragon shape is marked by the form's step-height modifier, so any Player can be checked.
    public static boolean inDragonShape(Player player) {
        // A player without an attribute map counts as not shaped.
        if (player.getAttributes() == null) return false;
        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        return step != null && step.getModifier(STEP) != null;
    }

    // Sleeping and dying poses keep their usual size.
    public static void size(EntityEvent.Size event) {
        // Other entities, and players not in the shape, keep the size they already had.
        if (!(event.getEntity() instanceof Player player) || !inDragonShape(player)) return;
        if (event.getPose() == Pose.SLEEPING || event.getPose() == Pose.DYING) return;
        // getScale reflects the SCALE attribute, so the box follows the modifier that apply set.
        event.setNewSize(dragonDimensions(player.getScale()));
    }

    // Refreshes the hitbox when the shape changes. One watched map per side, because a
    // singleplayer process holds both sides' Player objects.
    private static final Map<Player, Boolean> SHAPE_SERVER = new WeakHashMap<>();
    private static final Map<Player, Boolean> SHAPE_CLIENT = new WeakHashMap<>();

    /**
     * A player's first tick only records the state, because there is no earlier value yet. The
     * hitbox is recomputed only when the shape flips. The weak keys let players who are gone be
     * collected.
     */
    public static void shapeWatch(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        boolean shaped = inDragonShape(player);
        Map<Player, Boolean> watched = player.level().isClientSide() ? SHAPE_CLIENT : SHAPE_SERVER;
        Boolean previous = watched.put(player, shaped);
        if (previous != null && previous != shaped) player.refreshDimensions();
    }

    public static void tick(PlayerTickEvent.Post event) {
        // Runs once a second. Skills are granted every 200 ticks, which always falls on a
        // once-a-second tick, so that is every 10 seconds.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        if (player.tickCount % 200 == 0) grantSkills(player);
        if (!isActive(player)) return;
        if (!DragonLine.isDragon(player) || player.isSpectator()) {
            revert(player, "tensura_progression_addon.dragon_form.lost");
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        int cost = drainPerSecond(player);
        // Creative players skip the payment, but FormUpkeep.after still receives the computed
        // cost.
        if (!player.isCreative()) {
            if (existence.getMagicule() < cost) {
                revert(player, "tensura_progression_addon.dragon_form.exhausted");
                return;
            }
            existence.setMagicule(existence.getMagicule() - cost);
            existence.markDirty();
        }
        FormUpkeep.after(player, FormUpkeep.DRAGON, cost, ModSkills.DRAGON_FORM.get());
        // re-sync the body if its target scale changed while transformed
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        AttributeModifier mod = scale == null ? null : scale.getModifier(SCALE);
        // Catches a scale target that moved while transformed, for example after a tier change.
        // Differences up to 0.01 are ignored as float noise. If the new size has no room, the form
        // reverts.
        if (mod != null && Math.abs(mod.amount() - (scale(player) - 1.0)) > 0.01) {
            if (fits(player, scale(player))) {
                apply(player);
                broadcast(player);
            } else {
                revert(player, "tensura_progression_addon.dragon_form.no_space");
            }
        }
    }

    // Grants the three dragon skills once per race, with their learning cost waived. The record of
    // what was granted is reset when the race changes, so a new race gets its own grant.
    private static void grantSkills(ServerPlayer player) {
        // The compound is written back at the end, because a race change replaces it with a new
        // tag.
        CompoundTag data = PlayerProgressData.root(player).getCompound("granted_dragon_skills");
        String race = DragonEvolution.race(player);
        if (!race.equals(data.getString("race"))) {
            // a new line is owed its own grant; carrying the old names over would hide it
            data = new CompoundTag();
            data.putString("race", race);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkill skill : List.of(ModSkills.DRAGON_FORM.get(), ModSkills.DRAGON_NOVA.get(),
                ModSkills.DRAGON_BATTLE_FORM.get())) {
            // each grant is recorded under the skill's registry id
            String id = String.valueOf(SkillAPI.getSkillRegistry().getId(skill));
            // Skills already recorded for this race, or already owned, are skipped. A grant is
            // recorded only after learnSkill succeeds, so a failed or refused grant is tried again
            // on the next 10-second pass.
            if (data.getBoolean(id) || storage.getSkill(skill).isPresent()) continue;
            if (!(skill instanceof Skill tensuraSkill)) continue;
            TensuraSkillInstance instance = tensuraSkill.createDefaultInstance();
            if (!tensuraSkill.canLearnSkill(instance, player)) continue;
            // This tag marks the granted instance as learned without its magicule cost.
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (SkillHelper.learnSkill(player, instance)) data.putBoolean(id, true);
        }
        PlayerProgressData.root(player).put("granted_dragon_skills", data);
    }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Skills are granted on every login, whether or not the form is active.
        if (event.getEntity() instanceof ServerPlayer created) grantSkills(created);
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        // Transient modifiers are not saved with the player, so an active form has to be applied
        // again at login.
        if (DragonLine.isDragon(player)) {
            apply(player);
            broadcast(player);
        } else {
            // saved while they were a dragon; a player who no longer is one drops the form
            data(player).putBoolean("active", false);
            broadcast(player);
        }
    }

    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        // Clears the flag and strips the modifiers from the respawned player, with no sound,
        // effects or message.
        data(player).putBoolean("active", false);
        remove(player);
        broadcast(player);
    }

    // Dying inside the form reverts it without a message.
    public static void death(LivingDeathEvent event) {
        // A cancelled death is ignored, so a player who survives it keeps the form.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (isActive(player)) revert(player, null);
    }

    public static void startTracking(PlayerEvent.StartTracking event) {
        // A player coming into view gets that target's current look right away, instead of waiting
        // for the next broadcast.
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer observer)
            PacketDistributor.sendToPlayer(observer, sync(target));
    }

    public static boolean isTransformed(Player player) {
        // Always false for client-side players. Code on the client should use inDragonShape
        // instead.
        return player instanceof ServerPlayer sp && isActive(sp);
    }

}

/*
 * Records the mob forms a player eats into that player's progress NBT, lists them for a skill
 * menu, and lets the player turn into one. A transformation adds attribute modifiers, a
 * damage-absorbing shell, borrowed skills and a mist effect. Live transformations sit only in the
 * in-memory ACTIVE map keyed by player UUID. select fills it, tick charges magicule upkeep every
 * 20 ticks and ends the form when a check fails, and damage wears down the shell. The logout,
 * dimension, clone and login handlers call stop without the mist so no stale entry or modifier
 * survives.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.MimicFormPayload;
import fr.elnezo.tensuraprogression.network.NativeSkillMenuPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Borrowed mimic forms and their effects.
 */
public final class MimicryManager {
    /**
     * Key of the nested compound in the player's progress root; each child inside it is keyed by
     * an entity type id string and holds one analysed sample.
     */
    private static final String FORMS = "analyzed_mimic_forms";
    /**
     * Fixed modifier ids: stop removes modifiers by these ids alone, so select must add them under
     * the same ids or they would never be taken off.
     */
    private static final ResourceLocation DAMAGE = TensuraProgressionAddon.id("mimic_damage");
    private static final ResourceLocation SPEED = TensuraProgressionAddon.id("mimic_speed");
    private static final ResourceLocation FLIGHT = TensuraProgressionAddon.id("mimic_flight");
    private static final ResourceLocation SWIM = TensuraProgressionAddon.id("mimic_swim");
    /**
     * Not saved to disk: a transformation lasts only while the server holds this map, and login
     * calls stop to clear whatever modifiers are left.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    /**
     * Snapshot of the chosen form taken at transform time; only shell changes afterwards, as
     * damage spends it.
     */
    private static final class Active {
        final String form;
        final ResourceLocation skill;
        final int mode;
        final double upkeep;
        final boolean aquatic;
        final boolean flying;
        float shell;

        Active(String form, ResourceLocation skill, int mode, CompoundTag data) {
            this.form = form;
            this.skill = skill;
            this.mode = mode;
            // Upkeep is computed once here, so tick charges a fixed cost per second for the whole
            // transformation.
            this.upkeep = NativeSkillRules.mimicUpkeep(data.getDouble("width"), data.getDouble("height"));
            this.aquatic = data.getBoolean("aquatic");
            this.flying = data.getBoolean("flying");
            // Only forms whose width times height is over 1.1 get a shell, equal to half the mob's
            // max health clamped to 5..100. For example, 0.6 by 1.95 gives 1.17, and 20 health
            // gives a 10-point shell. A 0.9 by 0.9 form gives 0.81, so its shell is 0 and damage
            // ignores it.
            this.shell = data.getDouble("width") * data.getDouble("height") > 1.1
                    ? (float) Math.clamp(data.getDouble("health") * 0.5, 5.0, 100.0)
                    : 0.0F;
        }
    }

    private MimicryManager() {
    }

    /**
     * Creates the forms compound on first use, so callers can always write into the returned tag
     * under the progress root.
     */
    private static CompoundTag forms(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(FORMS)) {
            root.put(FORMS, new CompoundTag());
        }
        return root.getCompound(FORMS);
    }

    /**
     * Records the form of a dead mob consumed by a player; it becomes usable after an analysis delay.
     */
    public static void consumed(LivingEntity victim, LivingEntity eater) {
        // Accepts only a server player eating a dead mob that is not the ender dragon and fits in
        // a 4-wide, 6-high bounding box.
        if (!(eater instanceof ServerPlayer player) || victim instanceof EnderDragon
                || !(victim instanceof Mob) || victim.isAlive()
                || victim.getBbWidth() > 4.0F || victim.getBbHeight() > 6.0F) {
            return;
        }
        String key = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        CompoundTag forms = forms(player);
        // Caps the catalogue at 192 distinct types; a type already stored can still be sampled
        // again when full.
        if (!forms.contains(key) && forms.size() >= 192) {
            return;
        }
        // Eating the same corpse twice is ignored, so the analysis delay is not restarted for that
        // sample.
        if (forms.getCompound(key).hasUUID("sample")
                && forms.getCompound(key).getUUID("sample").equals(victim.getUUID())) {
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putUUID("sample", victim.getUUID());
        data.put("skills", MimicBorrowedSkills.snapshot(victim));
        // The form unlocks 200 game ticks after it is eaten.
        data.putLong("ready", player.serverLevel().getGameTime() + 200L);
        data.putDouble("width", victim.getBbWidth());
        data.putDouble("height", victim.getBbHeight());
        data.putDouble("health", victim.getMaxHealth());
        // Mobs without the attribute fall back to 1.0 attack and 0.1 speed, so select always has a
        // number to compare.
        data.putDouble("attack", victim.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 1.0
                : victim.getAttributeValue(Attributes.ATTACK_DAMAGE));
        data.putDouble("speed", victim.getAttribute(Attributes.MOVEMENT_SPEED) == null ? 0.1
                : victim.getAttributeValue(Attributes.MOVEMENT_SPEED));
        data.putBoolean("aquatic", victim instanceof WaterAnimal);
        data.putBoolean("flying", victim instanceof FlyingMob || victim instanceof Bat);
        forms.put(key, data);
        NativeSkillManager.message(player, "analyzing", victim.getType().getDescription());
    }

    /**
     * Builds the menu with the revert entry first, then the stored forms in sorted key order,
     * skipping keys that no longer name a registered entity type.
     */
    public static List<NativeSkillMenuPayload.Entry> entries(ServerPlayer player) {
        List<NativeSkillMenuPayload.Entry> entries = new ArrayList<>();
        entries.add(new NativeSkillMenuPayload.Entry("stop",
                Component.translatable("tensura_progression_addon.native.revert").getString(), ""));
        CompoundTag forms = forms(player);
        forms.getAllKeys().stream().sorted().forEach(key -> {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                return;
            }
            CompoundTag data = forms.getCompound(key);
            // Ticks left are rounded up to whole seconds: 21 ticks gives (21+19)/20 = 2. Once the
            // time has passed, the max clamps negative results such as -81/20 = -4 to 0.
            long remaining = Math.max(0L, (data.getLong("ready") - player.serverLevel().getGameTime() + 19L) / 20L);
            // Detail shows the wait time or the rounded upkeep, followed by the borrowed-skill
            // count, or a missing note for samples without a skill snapshot.
            String detail = (remaining > 0L
                    ? Component.translatable("tensura_progression_addon.native.analysis_wait", remaining).getString()
                    : Component.translatable("tensura_progression_addon.native.upkeep",
                    Math.round(NativeSkillRules.mimicUpkeep(data.getDouble("width"), data.getDouble("height")))).getString())
                    + " | " + (data.contains("skills")
                    ? Component.translatable("tensura_progression_addon.native.borrow_catalogue",
                    data.getCompound("skills").size()).getString()
                    : Component.translatable("tensura_progression_addon.native.borrow_missing").getString());
            entries.add(new NativeSkillMenuPayload.Entry(key,
                    BuiltInRegistries.ENTITY_TYPE.get(id).getDescription().getString(), detail));
        });
        return entries;
    }

    /**
     * Checks run in order: revert request, form known, cooldown, analysis finished, valid entity
     * id, enough magicule. Any failure returns before state changes.
     */
    public static void select(ServerPlayer player, ManasSkillInstance skill, int mode, String form) {
        if (form.equals("stop")) {
            stop(player, false);
            return;
        }
        CompoundTag forms = forms(player);
        if (!forms.contains(form)) {
            return;
        }
        CompoundTag persistence = PlayerProgressData.root(player);
        if (persistence.getLong("mimic_until") > player.serverLevel().getGameTime()) {
            NativeSkillManager.message(player, "cooldown");
            return;
        }
        CompoundTag data = forms.getCompound(form);
        if (data.getLong("ready") > player.serverLevel().getGameTime()) {
            NativeSkillManager.message(player, "analysis_wait",
                    (data.getLong("ready") - player.serverLevel().getGameTime() + 19L) / 20L);
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(form);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return;
        }
        // Entering costs five times the per-second upkeep, paid once.
        double entry = NativeSkillRules.mimicUpkeep(data.getDouble("width"), data.getDouble("height")) * 5.0;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() < entry) {
            NativeSkillManager.message(player, "energy", Math.round(entry));
            return;
        }
        // Clears any previous form without the revert mist, because the new form starts its own
        // mist below.
        stop(player, false, false);
        Active active = new Active(form, skill.getSkillId(), mode, data);
        ACTIVE.put(player.getUUID(), active);
        existence.setMagicule(existence.getMagicule() - entry);
        existence.markDirty();
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            // Bonus is the form's value minus the player's base, clamped to 0..30. For example, 7
            // attack over a base of 1 adds 6, and a weaker form adds nothing.
            attack.addTransientModifier(new AttributeModifier(DAMAGE,
                    Math.clamp(data.getDouble("attack") - attack.getBaseValue(), 0.0, 30.0),
                    AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            // Speed bonus is capped at 0.05: a form at 0.3 over a base of 0.1 would add 0.2 but is
            // clamped to 0.05.
            movement.addTransientModifier(new AttributeModifier(SPEED,
                    Math.clamp(data.getDouble("speed") - movement.getBaseValue(), 0.0, 0.05),
                    AttributeModifier.Operation.ADD_VALUE));
        }
        if (active.flying && player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT) != null) {
            player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT).addTransientModifier(new AttributeModifier(
                    FLIGHT, 1.0, AttributeModifier.Operation.ADD_VALUE));
        }
        if (active.aquatic && player.getAttribute(NeoForgeMod.SWIM_SPEED) != null) {
            player.getAttribute(NeoForgeMod.SWIM_SPEED).addTransientModifier(new AttributeModifier(
                    SWIM, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Pushes the changed abilities, such as flight, to the client.
        player.onUpdateAbilities();
        // Sets a 200-tick cooldown before another transformation.
        persistence.putLong("mimic_until", player.serverLevel().getGameTime() + 200L);
        skill.addMasteryPoint(player);
        skill.markDirty();
        sync(player, form);
        MimicryMist.begin(player, data.getDouble("width"), data.getDouble("height"));
        NativeSkillManager.message(player, "transformed",
                BuiltInRegistries.ENTITY_TYPE.get(id).getDescription());
        int borrowed = MimicBorrowedSkills.grant(player, form, data.getCompound("skills"));
        NativeSkillManager.message(player, "borrowed", borrowed);
    }

    /**
     * Sends the form id to the player and everyone tracking them; an empty string means no form.
     */
    private static void sync(ServerPlayer player, String form) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new MimicFormPayload(player.getUUID(), form));
    }

    public static void stop(ServerPlayer player, boolean shell) {
        stop(player, shell, true);
    }

    /**
     * Revokes borrowed skills and strips every mimic modifier even when no form is active. Flight
     * reset, the shell cooldown, the sync and the mist happen only if an entry was removed.
     */
    private static void stop(ServerPlayer player, boolean shell, boolean revertEffect) {
        Active removed = ACTIVE.remove(player.getUUID());
        MimicBorrowedSkills.revoke(player);
        // Both ids are removed from both attributes, so which attribute carried which id never
        // matters.
        for (Holder<Attribute> holder : List.of(Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance instance = player.getAttribute(holder);
            if (instance != null) {
                instance.removeModifier(DAMAGE);
                instance.removeModifier(SPEED);
            }
        }
        if (player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT) != null) {
            player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT).removeModifier(FLIGHT);
        }
        if (player.getAttribute(NeoForgeMod.SWIM_SPEED) != null) {
            player.getAttribute(NeoForgeMod.SWIM_SPEED).removeModifier(SWIM);
        }
        if (removed == null) {
            return;
        }
        // Once the flight modifier is gone, a player who may no longer fly is grounded.
        if (!player.mayFly()) {
            player.getAbilities().flying = false;
        }
        player.onUpdateAbilities();
        // A broken shell replaces the normal cooldown with 1200 ticks.
        if (shell) {
            PlayerProgressData.root(player).putLong("mimic_until",
                    player.serverLevel().getGameTime() + 1200L);
            NativeSkillManager.message(player, "shell_broken");
        }
        sync(player, "");
        if (revertEffect) {
            MimicryMist.begin(player, player.getBbWidth(), player.getBbHeight());
        }
    }

    /**
     * Runs the mist every tick. With no form, borrowed skills are revoked once a second so
     * leftovers from other paths are cleared.
     */
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MimicryMist.tick(player);
        Active active = ACTIVE.get(player.getUUID());
        if (active == null) {
            if (player.tickCount % 20 == 0) {
                MimicBorrowedSkills.revoke(player);
            }
            return;
        }
        // Ends the form if the player died, became a spectator, had interaction cancelled, or no
        // longer owns the skill that started it.
        if (!player.isAlive() || player.isSpectator()
                || SkillUtils.shouldCancelInteraction(player)
                || SkillAPI.getSkillsFrom(player).getSkill(active.skill).isEmpty()) {
            stop(player, false);
            return;
        }
        // Aquatic forms keep air full while in water, checked every tick.
        if (active.aquatic && player.isInWater()) {
            player.setAirSupply(player.getMaxAirSupply());
        }
        if (player.tickCount % 20 != 0) {
            return;
        }
        MimicBorrowedSkills.refresh(player);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Upkeep is charged once every 20 ticks; if magicule is below the cost, the form ends
        // instead of going negative.
        if (existence.getMagicule() < active.upkeep) {
            stop(player, false);
            NativeSkillManager.message(player, "empty");
            return;
        }
        existence.setMagicule(existence.getMagicule() - active.upkeep);
        existence.markDirty();
    }

    public static void damage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Active active = ACTIVE.get(player.getUUID());
        // Hits are passed through with no form, with an empty shell, or when the source counts as
        // irrecoverable.
        if (active == null || active.shell <= 0.0F || RebirthManager.irrecoverable(event.getSource())) {
            return;
        }
        // The whole hit is cancelled even if it is bigger than the shell: a 10 shell taking 14
        // drops to -4, absorbs the hit, then breaks with the long cooldown.
        active.shell -= event.getAmount();
        event.setCanceled(true);
        if (active.shell <= 0.0F) {
            stop(player, true);
        }
    }

    /**
     * Tells a player who starts tracking another player which form, if any, that player is in,
     * because sync only reached those already tracking.
     */
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }
        Active active = ACTIVE.get(target.getUUID());
        PacketDistributor.sendToPlayer(player,
                new MimicFormPayload(target.getUUID(), active == null ? "" : active.form));
    }

    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, false, false);
            MimicryMist.clear(player);
            NativeSkillManager.clear(player);
        }
    }

    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, false, false);
            MimicryMist.clear(player);
            NativeSkillManager.clear(player);
        }
    }

    /**
     * The old player object is cleared, and the new copy only has its borrowed skills revoked
     * since it never had an ACTIVE entry.
     */
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            stop(original, false, false);
            MimicryMist.clear(original);
            NativeSkillManager.clear(original);
        }
        if (event.getEntity() instanceof ServerPlayer copied) {
            MimicBorrowedSkills.revoke(copied);
        }
    }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, false, false);
            MimicryMist.clear(player);
            NativeSkillManager.clear(player);
        }
    }
}

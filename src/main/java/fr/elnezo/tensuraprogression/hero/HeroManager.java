/*
 * Runs a per-player hero battle form. Its state lives in a "hero" compound inside the
 * PlayerProgressData root: active flag, look, double-egg flag, boss kill count, raid flag, skill
 * grant flags and a save timestamp. Client requests enter through handle, which dispatches to
 * save, toggle, ritual or seed and always replies with a state payload, while sync payloads carry
 * the visible form to the player and to trackers. The ritual gates seed and grants the Hero
 * Awakening skill that toggle needs. While the form is active, tick drains magicule each second,
 * and the login, death, tracking and refresh hooks reapply or clear modifiers and resend sync.
 */
package fr.elnezo.tensuraprogression.hero;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.BattleFormRequestPayload;
import fr.elnezo.tensuraprogression.network.BattleFormStatePayload;
import fr.elnezo.tensuraprogression.network.BattleFormSyncPayload;
import fr.elnezo.tensuraprogression.network.BattleLook;
import fr.elnezo.tensuraprogression.network.Notice;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.skill.FormUpkeep;
import fr.elnezo.tensuraprogression.skill.ModSkills;
import fr.elnezo.tensuraprogression.skill.SkillFx;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Forme de combat HERO, réservée aux True Heroes. */
public final class HeroManager {
    /**
     * Name of the sub-compound under the player's progression root that holds every hero field.
     */
    private static final String KEY = "hero";
    /**
     * Fixed modifier ids let applyEggBonus see that the bonus already exists, so repeated calls
     * from login and refresh never stack it.
     */
    private static final ResourceLocation EGG_MAGICULE =
            TensuraProgressionAddon.id("hero_double_egg_magicule");
    private static final ResourceLocation EGG_AURA =
            TensuraProgressionAddon.id("hero_double_egg_aura");

    /**
     * One attribute change of the active form. The same id is used to add and to remove it, so
     * each id must be unique. In FORM, tick uses the first entry (attack damage) as the marker for
     * lost modifiers, so that entry must stay first.
     */
    private record Mod(Holder<Attribute> attribute, ResourceLocation id, double amount,
                       AttributeModifier.Operation op) {}

    /** Bonus de la forme active. */
    private static final List<Mod> FORM = List.of(
            new Mod(Attributes.ATTACK_DAMAGE, TensuraProgressionAddon.id("hero_form_damage"), 0.45,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            new Mod(Attributes.MOVEMENT_SPEED, TensuraProgressionAddon.id("hero_form_speed"), 0.20,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            new Mod(Attributes.ARMOR, TensuraProgressionAddon.id("hero_form_armor"), 8.0,
                    AttributeModifier.Operation.ADD_VALUE),
            new Mod(Attributes.ARMOR_TOUGHNESS, TensuraProgressionAddon.id("hero_form_toughness"), 4.0,
                    AttributeModifier.Operation.ADD_VALUE),
            new Mod(NeoForgeMod.CREATIVE_FLIGHT, TensuraProgressionAddon.id("hero_form_flight"), 1.0,
                    AttributeModifier.Operation.ADD_VALUE));

    /** Apparence par défaut. */
    public static final BattleLook DEFAULT = new BattleLook(2, 0xFFF2C0, 0xFFFFFF, 0xFFD24A,
            1, 110, true, 2, 0xE6E2D6, 0xE8C15A);

    private HeroManager() {}

    /**
     * Creates the hero compound on first use. Callers write straight into the returned tag, so it
     * has to be the compound stored in the root and not a detached one.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(KEY)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    /**
     * Read from Tensura's existence storage rather than the hero compound, so it can change
     * independently; tick and login check it again for that reason.
     */
    public static boolean isTrueHero(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).isTrueHero();
    }

    public static boolean hasDoubleEgg(ServerPlayer player) {
        return data(player).getBoolean("double_egg");
    }

    public static boolean isActive(ServerPlayer player) {
        return data(player).getBoolean("active");
    }

    /**
     * A stored look is recognised by its wingStyle key. With no saved look, DEFAULT is returned.
     */
    public static BattleLook look(ServerPlayer player) {
        CompoundTag tag = data(player).getCompound("look");
        return tag.contains("wingStyle") ? BattleLook.load(tag) : DEFAULT;
    }

    public static boolean hasSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.HERO_AWAKENING.get()).isPresent();
    }

    /**
     * Visible form state for other clients: owner UUID, active flag and look.
     */
    public static BattleFormSyncPayload sync(ServerPlayer player) {
        return new BattleFormSyncPayload(player.getUUID(), 1, isActive(player),
                look(player));
    }

    /**
     * Reaches every player tracking this one plus the player themselves.
     */
    public static void broadcast(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, sync(player));
    }

    /**
     * Full menu snapshot. A null message becomes an empty string. The EP flag compares base max EP
     * with the configured threshold, the same test ritual applies, and the demon lord flag is true
     * for either a seed or a true demon lord.
     */
    public static BattleFormStatePayload state(ServerPlayer player, String msg) {
        long heroEp = ProgressionConfig.HERO_DOUBLE_EP.get();
        var storage = TensuraStorages.getExistenceFrom(player);
        return new BattleFormStatePayload(1,
                isTrueHero(player), hasSkill(player), isActive(player), look(player), msg == null ? "" : msg,
                hasDoubleEgg(player),
                storage.isDemonLordSeed() || storage.isTrueDemonLord(),
                heroEp, EnergyHelper.getBaseMaxEP(player) >= heroEp,
                bossKills(player), ProgressionConfig.HERO_RITUAL_BOSSES.get(), raidOk(player), 0, -1);
    }

    /** Entités comptées pour le rituel du héros. */
    private static final TagKey<EntityType<?>> HERO_BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "boss_for_hero"));

    /**
     * Missing counter reads as 0.
     */
    public static int bossKills(ServerPlayer player) {
        return data(player).getInt("boss_kills");
    }

    /**
     * Passes if the raid requirement is off, was recorded before, the Hero of the Village effect
     * is present, or the vanilla advancement is done. Only the advancement path stores raid_won,
     * so a pass that rests only on the effect is not remembered once the effect ends.
     */
    public static boolean raidOk(ServerPlayer player) {
        if (!ProgressionConfig.HERO_RITUAL_RAID.get()) return true;
        if (data(player).getBoolean("raid_won")) return true;
        if (player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE)) return true;
        AdvancementHolder adv = player.server
                .getAdvancements().get(ResourceLocation.withDefaultNamespace("adventure/hero_of_the_village"));
        boolean done = adv != null && player.getAdvancements().getOrStartProgress(adv).isDone();
        if (done) data(player).putBoolean("raid_won", true);
        return done;
    }

    /** Compte les victoires sur les boss "for_hero". */
    public static void bossKill(LivingDeathEvent event) {
        // Ignores cancelled deaths and kills whose damage source is not credited to a server
        // player.
        if (event.isCanceled() || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Only entities in the boss tag count, and only for true heroes; kills made by other
        // players are not stored at all.
        if (!event.getEntity().getType().is(HERO_BOSSES) || !isTrueHero(player)) return;
        int kills = bossKills(player) + 1;
        data(player).putInt("boss_kills", kills);
        int need = ProgressionConfig.HERO_RITUAL_BOSSES.get();
        // The counter keeps rising past the requirement, but progress is shown only up to it. With
        // need = 3, kills 1 to 3 print 1/3 to 3/3 and the fourth increments silently.
        if (kills <= need) {
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.hero.boss_progress",
                    Math.min(kills, need), need).withStyle(ChatFormatting.GOLD), false);
        }
    }

    public static void handle(ServerPlayer player, BattleFormRequestPayload msg) {
        // A player who lost True Hero status but still has the form active gets through. Toggle
        // and ritual check the status again themselves.
        if (!isTrueHero(player) && !isActive(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.hero.reserved")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // Action codes: 1 saves the look, 2 toggles the form, 3 runs the ritual and 4 grants the
        // seed. Unknown codes yield an empty message but still get a state reply.
        String result = switch (msg.action()) {
            case 1 -> save(player, msg.look());
            case 2 -> toggle(player);
            case 3 -> ritual(player);
            case 4 -> seed(player);
            default -> "";
        };
        PacketDistributor.sendToPlayer(player, state(player, result));
    }

    /**
     * Builds a notice string under the hero translation prefix.
     */
    private static String t(String key, Object... args) {
        return Notice.of("tensura_progression_addon.hero." + key, args);
    }

    private static String save(ServerPlayer player, BattleLook look) {
        CompoundTag tag = data(player);
        long now = player.serverLevel().getGameTime();
        // The client look is clamped before comparison and storage, so out-of-range values never
        // reach the tag.
        BattleLook clamped = look.clamped();
        boolean changed = !clamped.equals(look(player));
        tag.put("look", clamped.save());
        // Broadcasts of a changed look while active are limited to one per 10 game ticks, and only
        // the owner is updated in between. The now < save_t branch keeps the limiter from locking
        // when game time lies before the stored stamp. Example: a save at 100 broadcasts, one at
        // 105 syncs only the owner, one at 110 broadcasts again.
        if (changed && isActive(player)
                && (now - tag.getLong("save_t") >= 10 || now < tag.getLong("save_t"))) {
            tag.putLong("save_t", now);
            broadcast(player);
        } else if (changed && isActive(player)) {
            PacketDistributor.sendToPlayer(player, sync(player));
        }
        return t("saved");
    }

    /** Double Awakening Ritual : double l'œuf, octroie Haki + Hero Awakening. */
    private static String ritual(ServerPlayer player) {
        // The order of checks decides which missing requirement the player is told about first.
        if (!isTrueHero(player)) return t("not_true_hero");
        if (hasDoubleEgg(player)) return t("already");
        // Uses base max EP. The threshold is printed with grouping separators in the root locale,
        // so 1000000 shows as 1,000,000.
        if (EnergyHelper.getBaseMaxEP(player) < ProgressionConfig.HERO_DOUBLE_EP.get())
            return t("need_ep", String.format(Locale.ROOT, "%,d",
                    ProgressionConfig.HERO_DOUBLE_EP.get()));
        if (bossKills(player) < ProgressionConfig.HERO_RITUAL_BOSSES.get())
            return t("need_boss", ProgressionConfig.HERO_RITUAL_BOSSES.get());
        if (!raidOk(player)) return t("need_raid");
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        // Costs half the max-magicule attribute, taken from current magicule: with a max of 20000
        // the player needs and loses 10000. Creative players pay nothing.
        double mana = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * 0.5;
        if (!player.isCreative()) {
            if (ex.getMagicule() < mana) return t("need_magicule");
            ex.setMagicule(ex.getMagicule() - mana);
            ex.markDirty();
        }
        // The flag is stored before the bonus and skill grant, so a repeated request returns
        // "already".
        data(player).putBoolean("double_egg", true);
        applyEggBonus(player);
        grant(player);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.5F, 0.8F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.2F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.ACQUIRE, player.getId(),
                0, 3, 60, player.getRandom().nextLong(), 0.0F, 0.0F));
        player.sendSystemMessage(Component.translatable("tensura_progression_addon.hero.ritual_done")
                .withStyle(ChatFormatting.GOLD));
        return t("ritual_done_short");
    }

    /** Accorde la graine de Seigneur des Démons. */
    private static String seed(ServerPlayer player) {
        // Requires the config switch and a completed ritual, but not current True Hero status.
        if (!ProgressionConfig.HERO_ALLOW_SEED.get()) return t("seed_disabled");
        if (!hasDoubleEgg(player)) return t("need_double_egg");
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        // Refuses players who already have a seed or are true demon lords.
        if (ex.isDemonLordSeed() || ex.isTrueDemonLord()) return t("seed_already");
        ex.setDemonLordSeed(true);
        ex.markDirty();
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.8F, 1.4F);
        player.sendSystemMessage(Component.translatable("tensura_progression_addon.hero.seed_done")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return t("seed_done_short");
    }

    /**
     * Adds a permanent 15% ADD_MULTIPLIED_TOTAL boost to max magicule and max aura, but only when
     * the modifier is missing. With no other modifiers, a max of 10000 becomes 11500. Missing
     * attributes are skipped.
     */
    private static void applyEggBonus(ServerPlayer player) {
        AttributeInstance mag = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (mag != null && mag.getModifier(EGG_MAGICULE) == null)
            mag.addPermanentModifier(new AttributeModifier(EGG_MAGICULE, 0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        AttributeInstance aura = player.getAttribute(TensuraAttributes.MAX_AURA);
        if (aura != null && aura.getModifier(EGG_AURA) == null)
            aura.addPermanentModifier(new AttributeModifier(EGG_AURA, 0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Hero Awakening is always attempted, and the tensura hero_haki skill only if it is
     * registered. A granted_<id> flag is written only when learnSkill succeeds, and later runs
     * then skip that skill even if it was lost. Skills already held are skipped too. Only Skill
     * implementations get learned, with NoMagiculeCost set on the instance.
     */
    private static void grant(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        CompoundTag tag = data(player);
        List<ManasSkill> skills = new ArrayList<>();
        skills.add(ModSkills.HERO_AWAKENING.get());
        ManasSkill haki = SkillAPI.getSkillRegistry().get(
                ResourceLocation.fromNamespaceAndPath("tensura", "hero_haki"));
        if (haki != null) skills.add(haki);
        for (ManasSkill skill : skills) {
            String flag = "granted_" + SkillAPI.getSkillRegistry().getId(skill);
            if (tag.getBoolean(flag) || storage.getSkill(skill).isPresent()) continue;
            if (skill instanceof Skill impl) {
                TensuraSkillInstance instance = impl.createDefaultInstance();
                instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                if (SkillHelper.learnSkill(player, instance)) tag.putBoolean(flag, true);
            }
        }
    }

    /**
     * An active form is always turned off here. Activation runs its checks in order and ends an
     * active demon lord form before the sealed, cooldown and magicule checks, so the two forms are
     * never active together.
     */
    public static String toggle(ServerPlayer player) {
        if (isActive(player)) {
            deactivate(player, "tensura_progression_addon.hero.calm");
            return t("calm");
        }
        if (!isTrueHero(player)) return t("not_true_hero");
        if (!hasSkill(player)) return t("no_skill");
        if (DemonLordManager.isActive(player)) DemonLordManager.deactivate(player, null);
        Optional<ManasSkillInstance> instance =
                SkillAPI.getSkillsFrom(player).getSkill(ModSkills.HERO_AWAKENING.get());
        if (instance.isEmpty() || !instance.get().canInteractSkill(player)) return t("sealed");
        // A skill on cooldown gives an empty message, so no notice is shown.
        if (instance.get().onCoolDown(0)) return "";
        // Activation costs the per-second upkeep multiplied by FormUpkeep.ACTIVATION_SECONDS.
        double cost = drain(player) * FormUpkeep.ACTIVATION_SECONDS;
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        if (!player.isCreative() && ex.getMagicule() < cost) return t("need_magicule");
        if (!player.isCreative()) {
            ex.setMagicule(ex.getMagicule() - cost);
            ex.markDirty();
        }
        data(player).putBoolean("active", true);
        apply(player);
        // The cooldown is set only after a successful activation, so failed attempts do not start
        // it.
        instance.get().setCoolDown(2, 0);
        instance.get().markDirty();
        broadcast(player);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.4F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.5F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(),
                0, 2, 40, player.getRandom().nextLong(), 10.0F, 0.0F));
        return t("awakened");
    }

    /**
     * Per-second magicule upkeep, derived by FormUpkeep from the configured permille and the Hero
     * Awakening skill.
     */
    private static double drain(ServerPlayer player) {
        return FormUpkeep.perSecond(player,
                FormUpkeep.permille(ProgressionConfig.HERO_DRAIN_PERMILLE.get(), 2),
                ModSkills.HERO_AWAKENING.get());
    }

    /**
     * Each modifier is removed before it is added, so the method can run again on login or in the
     * tick repair without duplicate ids. The modifiers are transient, which is why login applies
     * them again.
     */
    private static void apply(ServerPlayer player) {
        for (Mod mod : FORM) {
            AttributeInstance attr = player.getAttribute(mod.attribute());
            if (attr == null) continue;
            attr.removeModifier(mod.id());
            attr.addTransientModifier(new AttributeModifier(mod.id(), mod.amount(), mod.op()));
        }
    }

    /**
     * Does nothing when the form is inactive, so callers can invoke it unconditionally. Flight is
     * cut only when nothing else lets the player fly once the flight modifier is gone; creative
     * and spectator flight is left alone.
     */
    public static void deactivate(ServerPlayer player, @Nullable String reason) {
        if (!isActive(player)) return;
        data(player).remove("active");
        for (Mod mod : FORM) {
            AttributeInstance attr = player.getAttribute(mod.attribute());
            if (attr != null) attr.removeModifier(mod.id());
        }
        if (!player.isCreative() && !player.isSpectator() && !player.mayFly()
                && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        broadcast(player);
        if (reason != null) {
            player.displayClientMessage(Component.translatable(reason).withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * The aura effect is sent every 30 ticks. Upkeep and status checks run every 20 ticks, about
     * once per second, and both happen on multiples of 60.
     */
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        if (player.tickCount % 30 == 0) {
            SkillFx.send(player, new SkillFxPayload(SkillFxPayload.AURA, player.getId(),
                    0, 0, 34, player.getRandom().nextLong(), 0.0F, 0.0F));
        }
        if (player.tickCount % 20 != 0) return;
        // Losing True Hero status or the skill, or entering spectator mode, ends the form.
        if (!isTrueHero(player) || player.isSpectator() || !hasSkill(player)) {
            deactivate(player, "tensura_progression_addon.hero.calm");
            return;
        }
        if (!player.isCreative()) {
            IExistence ex = TensuraStorages.getExistenceFrom(player);
            double cost = drain(player);
            // Running short ends the form with the dragon form exhaustion message.
            if (ex.getMagicule() < cost) {
                deactivate(player, "tensura_progression_addon.dragon_form.exhausted");
                return;
            }
            ex.setMagicule(ex.getMagicule() - cost);
            ex.markDirty();
        }
        FormUpkeep.after(player, FormUpkeep.HERO, drain(player), ModSkills.HERO_AWAKENING.get());
        AttributeInstance attr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // If the transient damage modifier is gone, all form modifiers are applied again, using
        // the first FORM entry as the marker.
        if (attr != null && attr.getModifier(FORM.get(0).id()) == null) apply(player);
    }

    /**
     * Reapplies the permanent egg bonus if missing and the transient form modifiers. A saved
     * active form on a player who is no longer a true hero is cleared silently.
     */
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (hasDoubleEgg(player)) applyEggBonus(player);
        if (isActive(player)) {
            if (isTrueHero(player)) apply(player);
            else deactivate(player, null);
        }
        broadcast(player);
    }

    /**
     * Death ends the form without a message; cancelled deaths are ignored.
     */
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            deactivate(player, null);
        }
    }

    /**
     * A player who starts seeing another player gets that player's form state, so the form renders
     * without waiting for a broadcast.
     */
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer) {
            PacketDistributor.sendToPlayer(viewer, sync(target));
        }
    }

    /**
     * Generic player-event hook: restores the egg bonus if it is missing and resends the visible
     * state.
     */
    public static void refresh(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (hasDoubleEgg(player)) applyEggBonus(player);
            broadcast(player);
        }
    }
}

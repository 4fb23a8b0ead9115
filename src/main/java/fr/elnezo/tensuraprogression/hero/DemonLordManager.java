/*
 * Runs a temporary battle form for players with the true demon lord status, plus a permanent path
 * that each player can choose only once. Menu requests enter through handle, which sends them to
 * save (appearance), toggle (form on or off) or choose (path), and always answers with a state
 * payload. All per-player state sits in one compound inside PlayerProgressData: the active flag,
 * the look, the path index, a granted flag and a save timestamp. While the form is active, tick
 * takes magicule once per second and reapplies the form modifiers. The login, refresh, death and
 * tracking hooks restore path bonuses, keep or remove the form, and resend the visual sync.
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

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

/**
 * Forme de combat du vrai Demon Lord : un éveil transitoire (dégâts, vitesse, armure, vol)
 * entretenu en magicule, et le choix d'une voie unique aux bonus permanents.
 */
public final class DemonLordManager {

    /**
     * Name of the sub-compound under the progress root. Every accessor reaches it through data(),
     * which creates it on first use.
     */
    private static final String KEY = "demon_lord";

    /**
     * One attribute change of the form. Its fixed id lets apply replace the modifier and
     * deactivate remove exactly that modifier.
     */
    private record Mod(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {}

    /**
     * These are added as transient modifiers, so login and tick must put them back. With
     * ADD_MULTIPLIED_TOTAL and 0.50, attack damage is multiplied by 1.5, so 10 becomes 15. Tick
     * checks only entry 0 to notice that the modifiers were lost, so attack damage must stay
     * first.
     */
    private static final List<Mod> FORM = List.of(
            new Mod(Attributes.ATTACK_DAMAGE,       TensuraProgressionAddon.id("demon_form_damage"),    0.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            new Mod(Attributes.MOVEMENT_SPEED,      TensuraProgressionAddon.id("demon_form_speed"),     0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            new Mod(Attributes.ARMOR,               TensuraProgressionAddon.id("demon_form_armor"),     8.0,  AttributeModifier.Operation.ADD_VALUE),
            new Mod(Attributes.ARMOR_TOUGHNESS,     TensuraProgressionAddon.id("demon_form_toughness"), 4.0,  AttributeModifier.Operation.ADD_VALUE),
            new Mod(NeoForgeMod.CREATIVE_FLIGHT,    TensuraProgressionAddon.id("demon_form_flight"),    1.0,  AttributeModifier.Operation.ADD_VALUE)
    );

    /** Aspect par défaut de la forme. */
    public static final BattleLook DEFAULT = new BattleLook(1, 0x1A1418, 0xB3122A, 0x9A1020, 2, 0x73, true, 3, 0x1A1A1F, 0xB3122A);

    /**
     * If this key is absent, no path has been chosen and path() returns -1.
     */
    private static final String PATH = "path";

    /**
     * Holds four modifier ids for three paths. Path 1 uses indices 1 and 2 and path 2 uses index
     * 3, so the array index is not the path number.
     */
    private static final ResourceLocation[] PATH_IDS = {
            TensuraProgressionAddon.id("demon_path_destruction"),
            TensuraProgressionAddon.id("demon_path_domination"),
            TensuraProgressionAddon.id("demon_path_domination_aura"),
            TensuraProgressionAddon.id("demon_path_immortality"),
    };

    private DemonLordManager() {}

    /**
     * Callers write straight into the returned tag, so it must be the compound stored under the
     * root, not a separate copy.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(KEY)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    public static boolean isTrueDemonLord(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).isTrueDemonLord();
    }

    /**
     * After choose this is 0, 1 or 2, because handle only turns actions 10 to 12 into paths.
     */
    public static int path(ServerPlayer player) {
        CompoundTag data = data(player);
        return data.contains(PATH) ? data.getInt(PATH) : -1;
    }

    public static boolean isActive(ServerPlayer player) {
        return data(player).getBoolean("active");
    }

    /**
     * A saved look is recognized by its wingStyle key. Any other tag falls back to DEFAULT.
     */
    public static BattleLook look(ServerPlayer player) {
        CompoundTag tag = data(player).getCompound("look");
        return tag.contains("wingStyle") ? BattleLook.load(tag) : DEFAULT;
    }

    public static boolean hasSkill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DEMON_LORD_AWAKENING.get()).isPresent();
    }

    // --- Synchronisation ---

    public static BattleFormSyncPayload sync(ServerPlayer player) {
        // Carries the player's UUID so clients tracking the player can attach the active flag and
        // look to the right entity.
        return new BattleFormSyncPayload(player.getUUID(), 2, isActive(player), look(player));
    }

    /**
     * Sent after every change of the active state, and after throttled look changes, so the player
     * and everyone tracking them see the same form.
     */
    public static void broadcast(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, sync(player));
    }

    public static BattleFormStatePayload state(ServerPlayer player, String feedback) {
        // A null feedback becomes an empty string. Soul points and the current path are appended
        // so the menu can show the path choice.
        return new BattleFormStatePayload(2, isTrueDemonLord(player), hasSkill(player), isActive(player),
                look(player), feedback == null ? "" : feedback,
                // Réponse à une requête : les âmes et la voie voyagent avec.
                false, false, 0L, true, 0, 0, true, TensuraStorages.getExistenceFrom(player).getSoulPoints(), path(player));
    }

    // --- Actions du menu ---

    public static void handle(ServerPlayer player, BattleFormRequestPayload payload) {
        // A player who has lost the title but is still active gets through here, so toggle can
        // still turn the form off. Choose runs its own title check.
        if (!isTrueDemonLord(player) && !isActive(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.demon.reserved")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        // Action 1 saves the look, 2 toggles the form, and 10 to 12 choose paths 0 to 2. Any other
        // action gives empty feedback but still gets the state reply below.
        String feedback = switch (payload.action()) {
            case 1 -> save(player, payload.look());
            case 2 -> toggle(player);
            default -> payload.action() >= 10 && payload.action() <= 12
                    ? choose(player, payload.action() - 10) : "";
        };
        PacketDistributor.sendToPlayer(player, state(player, feedback));
    }

    private static String t(String key, Object... args) {
        return Notice.of("tensura_progression_addon.demon." + key, args);
    }

    /**
     * The look is always stored, but broadcasts while active are throttled. Example: the last
     * broadcast was at save_t=100 and now=105, so the gap of 5 is under 10 and only the player
     * gets a sync. At now=110 everyone gets a broadcast and save_t becomes 110. The second
     * condition also broadcasts when game time is below save_t. While inactive nothing is sent;
     * the next activation broadcasts the stored look.
     */
    private static String save(ServerPlayer player, BattleLook next) {
        CompoundTag data = data(player);
        long now = player.serverLevel().getGameTime();
        // The look is clamped before the comparison, so a change that only differs outside the
        // allowed ranges does not count as a change.
        BattleLook cleaned = next.clamped();
        boolean changed = !cleaned.equals(look(player));
        data.put("look", cleaned.save());
        if (changed && isActive(player) && now - data.getLong("save_t") >= 10L
                || changed && isActive(player) && now < data.getLong("save_t")) {
            data.putLong("save_t", now);
            broadcast(player);
        } else if (changed && isActive(player)) {
            PacketDistributor.sendToPlayer(player, sync(player));
        }
        return t("saved");
    }

    /**
     * Choisit la voie une fois pour toutes : ancre ses bonus permanents et octroie le skill.
     */
    private static String choose(ServerPlayer player, int path) {
        if (!isTrueDemonLord(player)) return t("not_true_demon_lord");
        // The path is fixed once chosen. A second request is refused and no bonus is applied
        // again.
        if (path(player) >= 0) return t("path_already");
        // Written before applyPath because applyPath reads the path back from data.
        data(player).putInt(PATH, path);
        applyPath(player);
        grant(player);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 0.7F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 1, 40,
                player.getRandom().nextLong(), 12, 0));
        player.sendSystemMessage(Component.translatable("tensura_progression_addon.demon.path_done",
                Component.translatable("tensura_progression_addon.demon.path." + path)).withStyle(ChatFormatting.DARK_RED));
        return t("path_done_short");
    }

    // --- Ascension ---

    private static void permanent(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double pct) {
        // Skips an attribute the player lacks and any id that is already present. This is why
        // repeated calls from login and refresh never stack. Permanent modifiers persist with the
        // player.
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null || inst.getModifier(id) != null) return;
        inst.addPermanentModifier(new AttributeModifier(id, pct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** Réapplique les bonus permanents de la voie choisie. */
    private static void applyPath(ServerPlayer player) {
        // Path 0 adds 25% attack damage, path 1 adds 20% max magicule and 10% max aura, and path 2
        // adds 30% max health. A path of -1 does nothing.
        switch (path(player)) {
            case 0 -> permanent(player, Attributes.ATTACK_DAMAGE, PATH_IDS[0], 0.25);
            case 1 -> {
                permanent(player, TensuraAttributes.MAX_MAGICULE, PATH_IDS[1], 0.20);
                permanent(player, TensuraAttributes.MAX_AURA, PATH_IDS[2], 0.10);
            }
            case 2 -> permanent(player, Attributes.MAX_HEALTH, PATH_IDS[3], 0.30);
            default -> { }
        }
    }

    /** Octroie le skill une seule fois. */
    private static void grant(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        CompoundTag data = data(player);
        DemonLordAwakeningSkill skill = (DemonLordAwakeningSkill) ModSkills.DEMON_LORD_AWAKENING.get();
        // Once granted is set, this method never gives the skill again, even if the player later
        // loses it. The flag is set only when learnSkill reports success.
        if (data.getBoolean("granted")) return;
        if (skills.getSkill(skill).isPresent()) return;
        TensuraSkillInstance instance = skill.createDefaultInstance();
        // The tag marks this instance with NoMagiculeCost, because the form's upkeep is charged
        // separately by this class.
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (SkillHelper.learnSkill(player, instance)) data.putBoolean("granted", true);
    }

    // --- Bascule de la métamorphose ---

    public static String toggle(ServerPlayer player) {
        // An active form is always turned off here, without checking the title or the skill.
        if (isActive(player)) {
            deactivate(player, "tensura_progression_addon.demon.calm");
            return t("calm");
        }
        if (!isTrueDemonLord(player)) return t("not_true_demon_lord");
        if (!hasSkill(player)) return t("no_skill");
        // The hero form and this form are exclusive. The hero form ends before the seal, cooldown
        // and magicule checks below, so it ends even if activation then fails.
        if (HeroManager.isActive(player)) HeroManager.deactivate(player, null);

        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> awakening = skills.getSkill(ModSkills.DEMON_LORD_AWAKENING.get());
        if (awakening.isEmpty() || !awakening.get().canInteractSkill(player)) return t("sealed");
        // The cooldown set after a successful activation makes rapid repeated clicks return with
        // empty feedback.
        if (awakening.get().onCoolDown(0)) return ""; // rejet silencieux, anti-clic

        // The upfront cost is the per-second drain times ACTIVATION_SECONDS. For example, a drain
        // of 50/s over 3 seconds means 150 magicule must be present and is deducted. Creative
        // players skip both the check and the cost.
        double upfront = drain(player) * FormUpkeep.ACTIVATION_SECONDS;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (!player.isCreative() && existence.getMagicule() < upfront) return t("need_magicule");
        if (!player.isCreative()) {
            existence.setMagicule(existence.getMagicule() - upfront);
            existence.markDirty();
        }

        // The flag is set before broadcast so the sync payload reports the form as active.
        data(player).putBoolean("active", true);
        apply(player);
        awakening.get().setCoolDown(2, 0);
        awakening.get().markDirty();
        broadcast(player);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2F, 0.5F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 1, 40,
                player.getRandom().nextLong(), 10, 0));
        return t("awakened");
    }

    /**
     * Gets the per-second cost from the configured permille through FormUpkeep. It is recomputed
     * on every call, so changes to the player or the config apply on the next second.
     */
    private static double drain(ServerPlayer player) {
        return FormUpkeep.perSecond(player,
                FormUpkeep.permille(ProgressionConfig.HERO_DRAIN_PERMILLE.get(), 2),
                ModSkills.DEMON_LORD_AWAKENING.get());
    }

    /**
     * Each modifier is removed by id before it is added again, so calling this repeatedly replaces
     * the modifiers instead of clashing on a duplicate id.
     */
    private static void apply(ServerPlayer player) {
        for (Mod mod : FORM) {
            AttributeInstance inst = player.getAttribute(mod.attribute());
            if (inst == null) continue;
            inst.removeModifier(mod.id());
            inst.addTransientModifier(new AttributeModifier(mod.id(), mod.amount(), mod.op()));
        }
    }

    public static void deactivate(ServerPlayer player, @Nullable String reason) {
        // Does nothing when the form is inactive, so death, login and hero switching can call it
        // without checking first.
        if (!isActive(player)) return;
        data(player).remove("active");
        for (Mod mod : FORM) {
            AttributeInstance inst = player.getAttribute(mod.attribute());
            if (inst != null) inst.removeModifier(mod.id());
        }
        // Flight stops only when nothing else allows it. Once the flight modifier is gone, mayFly
        // is false for a player who flew only through the form, so they drop. Creative and
        // spectator players keep flying.
        if (!player.isCreative() && !player.isSpectator() && !player.mayFly() && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        broadcast(player);
        // A null reason ends the form silently, as on death and login.
        if (reason != null) player.displayClientMessage(Component.translatable(reason).withStyle(ChatFormatting.GRAY), true);
    }

    // --- Ticks ---

    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        // The aura effect runs every 30 ticks, which is 1.5 seconds, independent of the one-second
        // upkeep below.
        if (player.tickCount % 30 == 0) {
            SkillFx.send(player, new SkillFxPayload(SkillFxPayload.AURA, player.getId(), 0, 0, 34,
                    player.getRandom().nextLong(), 0, 0));
        }
        // Everything below runs every 20 ticks, one second at normal tick rate, to match the
        // per-second drain.
        if (player.tickCount % 20 != 0) return;

        // Perdre le vrai titre ou le skill coupe la forme immédiatement.
        if (!isTrueDemonLord(player) || player.isSpectator() || !hasSkill(player)) {
            deactivate(player, "tensura_progression_addon.demon.calm");
            return;
        }
        if (!player.isCreative()) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double drain = drain(player);
            // If the player cannot pay a full second of drain, the form ends with the shared
            // exhausted message instead of leaving the magicule at a partial value.
            if (existence.getMagicule() < drain) {
                deactivate(player, "tensura_progression_addon.dragon_form.exhausted");
                return;
            }
            existence.setMagicule(existence.getMagicule() - drain);
            existence.markDirty();
        }
        // Runs for creative players too, with the drain recomputed.
        FormUpkeep.after(player, FormUpkeep.DEMON, drain(player), ModSkills.DEMON_LORD_AWAKENING.get());
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // A missing attack modifier is taken as a sign that the transient modifiers were cleared,
        // and the whole set is reapplied.
        if (attack != null && attack.getModifier(FORM.get(0).id()) == null) apply(player);
    }

    // --- Cycle de vie ---

    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Puts back any missing permanent path bonuses. Transient form modifiers are not
            // saved, so an active form is rebuilt if the player still has the title and ended
            // otherwise.
            applyPath(player);
            if (isActive(player)) {
                if (isTrueDemonLord(player)) apply(player);
                else deactivate(player, null);
            }
            broadcast(player);
        }
    }

    public static void death(LivingDeathEvent event) {
        // A cancelled death keeps the form active.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) deactivate(player, null);
    }

    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer watcher) {
            // A player who starts tracking the target receives the target's current form and look,
            // which covers watchers who missed earlier broadcasts.
            PacketDistributor.sendToPlayer(watcher, sync(target));
        }
    }

    public static void refresh(PlayerEvent event) {
        // Accepts any player event, restores any missing permanent path bonuses and resends the
        // sync.
        if (event.getEntity() instanceof ServerPlayer player) {
            applyPath(player);
            broadcast(player);
        }
    }
}

/*
 * Decides whether a player of the source race may become a True Dragon of a chosen element,
 * reserves the cost, and commits or refunds it around the native race evolution. A request enters
 * through handle, which calls evolve when an element is given and always replies with a snapshot.
 * evolve runs check, saves the choice in player progress data and calls RaceHelper.evolveRace.
 * beforeNativeEvolution reserves items into the static PENDING map keyed by UUID, and
 * afterNativeEvolution must follow it for the same player: it consumes the items on success or
 * refunds them. A status of "" means ready; any other string names the blocking reason.
 */
package fr.elnezo.tensuraprogression.dragon;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.DragonStatePayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.skill.ModSkills;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Evolves the Tensura DDL race into TrOrigins’ True Dragon and assigns the chosen dragon element. */
public final class DragonEvolution {
    /**
     * check rejects EP below this value and also NaN or infinite EP.
     */
    public static final double MIN_EP = 10_000_000D;
    public static final String DRAGON_ESSENCE = "tensura:dragon_essence";
    /**
     * The dragon essence cost is the same for every branch and is charged on top of the branch's
     * own item.
     */
    public static final int DRAGON_ESSENCES = 5;
    public static final String SOURCE = "trnightmare:divine_dragon_lord";
    public static final ResourceLocation TARGET = ResourceLocation.fromNamespaceAndPath("trorigins", "true_dragon");

    /**
     * Key in the player's progress tag: evolve writes the element here, resolve prefers it, and a
     * successful afterNativeEvolution removes it.
     */
    private static final String CHOICE = "dragon_choice";

    public record Branch(String element, String item, int required) {}
    /**
     * The order matters: resolve scans branches in this order, and branch() returns the first
     * element match.
     */
    public static final List<Branch> BRANCHES = List.of(new Branch("storm", "tensura:element_core_wind", 8), new Branch("scorch", "tensura:element_core_fire", 8), new Branch("frost", "tensura:element_core_water", 8), new Branch("earth", "tensura:element_core_earth", 8), new Branch("abyss", "tensura:element_core_space", 8), new Branch("star", "tensura:elemental_essence", 32));

    private DragonEvolution() {}

    /**
     * check, elementOf and snapshot's bridge lookup only reach OriginsDragonBridge when both mods
     * are loaded.
     */
    public static boolean available() { return ModList.get().isLoaded("trorigins") && ModList.get().isLoaded("trnightmare"); }
    public static @Nullable ManasRace targetRace() { return RaceAPI.getRaceRegistry().get(TARGET); }
    /**
     * Returns "" when the entity has no race, so a race-less entity never equals SOURCE or TARGET.
     */
    public static String race(LivingEntity entity) { return RaceAPI.getRaceFrom(entity).getRace().map(v -> String.valueOf(v.getRace().getRegistryName())).orElse(""); }
    /**
     * Any runtime or linkage failure inside the bridge is treated as having no element.
     */
    public static String elementOf(ServerPlayer player) {
        if (!available()) return "";
        try {
            return OriginsDragonBridge.elementOf(player);
        } catch (RuntimeException | LinkageError exception) {
            return "";
        }
    }
    public static boolean isTrueDragon(LivingEntity entity) { return TARGET.toString().equals(race(entity)); }
    /**
     * Unknown or empty elements give null; resolve relies on this when no choice is stored.
     */
    public static @Nullable Branch branch(String element) { return BRANCHES.stream().filter(candidate -> candidate.element().equals(element)).findFirst().orElse(null); }

    public static boolean matches(ItemStack stack, String itemId) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId);
    }

    /**
     * Counts every slot the inventory container reports, which in vanilla includes armor and
     * offhand slots.
     */
    public static int count(Player player, String itemId) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (matches(stack, itemId)) count += stack.getCount();
        }
        return count;
    }
    public static int count(Player player, Branch branch) { return count(player, branch.item()); }
    // One common progress percentage: each ratio is weighted by the number of items it requires.
    public static float progress(Player player, Branch branch) {
        // Example for storm (8 cores) holding 4 cores and 7 essences: coreRatio 0.5, dragonRatio
        // is capped at 1, so (4 + 5) / 13 ≈ 0.69; surplus items never push progress past 1.
        float coreRatio = Math.min(1F, (float) count(player, branch) / branch.required());
        float dragonRatio = Math.min(1F, count(player, DRAGON_ESSENCE) / (float) DRAGON_ESSENCES);
        return ((coreRatio * branch.required()) + (dragonRatio * DRAGON_ESSENCES)) / (branch.required() + DRAGON_ESSENCES);
    }
    // Removes up to the given amount of the item from the inventory, collecting the removed stacks.

    private static void take(Player player, String itemId, int amount, List<ItemStack> out) {
        // split() shrinks the inventory stacks in place. If fewer than amount exist, less is taken
        // without error, so callers run check first.
        int left = amount;
        for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!matches(stack, itemId)) continue;
            ItemStack split = stack.split(Math.min(left, stack.getCount()));
            left -= split.getCount();
            out.add(split);
        }
    }
    /**
     * Checks run in order and the first failure is returned. Only when every local check passes
     * does the bridge decide, and its "" means ready.
     */
    public static String check(ServerPlayer player, Branch branch) {
        if (!available() || targetRace() == null) return "unavailable";
        if (!player.isAlive() || player.isSpectator()) return "invalid_player";
        if (!SOURCE.equals(race(player))) return "wrong_race";
        double ep = TensuraStorages.getExistenceFrom(player).getEP();
        if (!Double.isFinite(ep) || ep < MIN_EP) return "low_ep";

        // Both prerequisite items must exist in the item registry.
        if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(branch.item())) || !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(DRAGON_ESSENCE))) return "missing_item";
        if (count(player, branch) < branch.required()) return "low_essences";
        if (count(player, DRAGON_ESSENCE) < DRAGON_ESSENCES) return "low_dragon_essence";
        return OriginsDragonBridge.check(player, branch.element());
    }

    /**
     * A missing key reads as "", which branch() turns into null.
     */
    private static String storedChoice(ServerPlayer player) { return PlayerProgressData.root(player).getString(CHOICE); }
    /**
     * Returns either a ready Branch or a status string. A stored choice overrides everything, even
     * when other branches are ready. Otherwise a non-shortage status replaces blocking, with the
     * last such status winning. low_dragon_essence only replaces the initial low_essences.
     * Example: storm low_essences and scorch low_dragon_essence give low_dragon_essence.
     */
    private static Object resolve(ServerPlayer player) {
        Branch stored = branch(storedChoice(player));
        if (stored != null) { String status = check(player, stored); return status.isEmpty() ? stored : status; }
        List<Branch> ready = new ArrayList<>();
        String blocking = "low_essences";
        for (Branch candidate : BRANCHES) {
            String status = check(player, candidate);
            if (status.isEmpty()) ready.add(candidate);
            else if ("low_essences".equals(status) || "low_dragon_essence".equals(status)) { if ("low_dragon_essence".equals(status) && "low_essences".equals(blocking)) blocking = status; }
            else blocking = status;
        }
        // With two or more ready branches and no stored choice, the player has to pick one.
        if (ready.size() == 1) return ready.getFirst();
        return ready.isEmpty() ? blocking : "choose_branch";
    }

    // Reserves the required items before native evolution; refuses with a status message when no branch is ready.
    public static boolean beforeNativeEvolution(ServerPlayer player) {
        // Ignore player instances that are no longer the online player.
        if (player.server.getPlayerList().getPlayer(player.getUUID()) != player) return false;
        Object result = resolve(player);
        if (result instanceof Branch branch) {
            // Release any reservation left behind by an earlier attempt.
            Pending previous = PENDING.remove(player.getUUID());
            // Refunded stacks that no longer fit in the inventory are dropped at the player.
            if (previous != null) for (ItemStack stack : previous.reserved()) if (!player.getInventory().add(stack)) player.drop(stack, false);
            List<ItemStack> reserved = new ArrayList<>();
            // The branch item and the dragon essence go into one list, so a single refund loop
            // returns both.
            take(player, branch.item(), branch.required(), reserved);
            take(player, DRAGON_ESSENCE, DRAGON_ESSENCES, reserved);
            // The game time recorded here drives isEvolving's window.
            PENDING.put(player.getUUID(), new Pending(branch, reserved, player.level().getGameTime()));
            return true;
        }
        // Here result is a status string, used directly as the translation key suffix.
        player.displayClientMessage(Component.translatable("tensura_progression_addon.dragon.status." + result).withStyle(ChatFormatting.RED), false);
        return false;
    }

    // Items reserved for an evolution in progress; the Origins element is assigned only after native evolution has returned.
    private record Pending(Branch branch, List<ItemStack> reserved, long tick) {}
    /**
     * A static map shared across all players. An entry leaves only through afterNativeEvolution or
     * onLogout, or is replaced by the next beforeNativeEvolution.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * True only in the reservation tick and the next one: reserved at tick 100, it is true at 100
     * and 101 and false from 102, although the entry may still remain.
     */
    public static boolean isEvolving(LivingEntity entity) { Pending pending = PENDING.get(entity.getUUID()); return pending != null && entity.level().getGameTime() - pending.tick() <= 1L; }
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A reservation still held at logout goes back to the player instead of staying in the
        // map.
        Pending pending = PENDING.remove(player.getUUID()); if (pending == null) return;
        for (ItemStack stack : pending.reserved()) if (!player.getInventory().add(stack)) player.drop(stack, false);
    }
    public static void afterNativeEvolution(ServerPlayer player, boolean evolved) {
        // Without a prior reservation there is nothing to commit or refund.
        Pending pending = PENDING.remove(player.getUUID()); if (pending == null) return;
        boolean ready = false;
        try {
            // Success needs both the reported flag and the race actually being TARGET.
            if (evolved && TARGET.toString().equals(race(player))) {
                ready = OriginsDragonBridge.assign(player, pending.branch().element());
                if (!ready) TensuraProgressionAddon.LOGGER.warn("True Dragon: element {} could not be assigned to {} after evolving", pending.branch().element(), player.getGameProfile().getName());
            }
        } finally {
            // Running in finally refunds the items even if assign throws; the exception still
            // propagates afterwards. On success the reserved stacks are simply never returned,
            // which consumes them.
            if (!ready) { for (ItemStack stack : pending.reserved()) if (!player.getInventory().add(stack)) player.drop(stack, false); }
            else { PlayerProgressData.root(player).remove(CHOICE); celebrate(player, pending.branch()); SkillHelper.learnSkill(player, ModSkills.TRUE_DRAGON_BREATH.get()); }
            // Pushes the changed inventory to the client in both outcomes.
            player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
        }
    }
    // Small ceremonial effects and a server-wide broadcast after a successful DDL → True Dragon transformation.
    private static void celebrate(ServerPlayer player, Branch branch) {
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 3F, 0.8F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1F, 1F);
        // The arguments after the position are the particle count, the x/y/z spread and the speed.
        level.sendParticles(ParticleTypes.DRAGON_BREATH, player.getX(), player.getY() + 1D, player.getZ(), 220, 2.5D, 2.0D, 2.5D, 0.04D);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1D, player.getZ(), 120, 1.5D, 3.0D, 1.5D, 0.15D);
        level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1D, player.getZ(), 1, 0D, 0D, 0D, 0D);
        MutableComponent element = Component.translatable("tensura_progression_addon.dragon.element." + branch.element());
        // Every online player receives the announcement, not just those nearby.
        for (ServerPlayer viewer : player.server.getPlayerList().getPlayers()) viewer.displayClientMessage(Component.translatable("tensura_progression_addon.dragon.broadcast", player.getDisplayName(), element).withStyle(ChatFormatting.GOLD), false);
    }

    // The chosen element is saved only after every native/item precondition passes.
    public static String evolve(ServerPlayer player, String element) {
        Branch branch = branch(element); if (branch == null) return "invalid_element";
        String status = check(player, branch); if (!status.isEmpty()) return status;
        ManasRace target = targetRace(); if (target == null) return "unavailable";
        // The choice is saved before evolveRace so that resolve, if called during the native
        // evolution, uses this branch. A refused evolution leaves the choice stored.
        PlayerProgressData.root(player).putString(CHOICE, branch.element());
        boolean evolvedNatively = RaceHelper.evolveRace(player, target, true);
        // "success" needs native evolution to report true and the bridge to confirm that the
        // player owns the element.
        return evolvedNatively && OriginsDragonBridge.isOwner(player, branch.element()) ? "success" : "refused";
    }
    public static DragonStatePayload snapshot(ServerPlayer player, String status) {
        List<DragonStatePayload.Entry> entries = new ArrayList<>();
        for (Branch branch : BRANCHES) {
            // Within each entry a non-empty bridge status overrides check's result, even when
            // check already found an item shortage.
            String state = check(player, branch);
            if (available()) {
                String bridge = OriginsDragonBridge.check(player, branch.element());
                if (!bridge.isEmpty()) state = bridge;
            }
            entries.add(new DragonStatePayload.Entry(branch.element(), branch.item(), count(player, branch), branch.required(), state));
        }
        // EP is sent as stored, without the finite check applied in check.
        return new DragonStatePayload(race(player), TensuraStorages.getExistenceFrom(player).getEP(), status, count(player, DRAGON_ESSENCE), DRAGON_ESSENCES, entries);
    }
    public static void handle(ServerPlayer player, String element) {
        // An empty element is a pure status query: nothing evolves and the snapshot carries an
        // empty status.
        PacketDistributor.sendToPlayer(player, snapshot(player, element.isEmpty() ? "" : evolve(player, element)));
    }
}

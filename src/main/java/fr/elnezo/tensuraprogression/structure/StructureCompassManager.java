/*
 * Serves the structure compass GUI on the server. state packs the structure catalog, the compass's
 * saved target id and a translatable message into one payload. locate checks the held compass, its
 * cooldown and the requested id, starts the cooldown and searches for the nearest matching
 * structure. It then points the compass there, saves the target in the item's custom data and asks
 * CompassWarp for a warp point. Every branch of locate returns a payload, so the client gets a
 * refresh whether the search fails or succeeds.
 */
package fr.elnezo.tensuraprogression.structure;

import com.mojang.datafixers.util.Pair;

import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.item.ModItems;
import fr.elnezo.tensuraprogression.network.StructureCompassStatePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Structure search from the clicked compass and synchronisation of the right-click GUI contents. */
public final class StructureCompassManager {
    /**
     * Keys inside the compass's custom data; saveTarget writes all five, and targetId reads back
     * only TARGET_ID.
     */
    public static final String TARGET_ID = "TPAStructureId";
    public static final String TARGET_NAME = "TPAStructureName";
    public static final String TARGET_X = "TPAStructureX";
    public static final String TARGET_Z = "TPAStructureZ";
    public static final String TARGET_DIMENSION = "TPAStructureDimension";

    private StructureCompassManager() {
    }

    /**
     * messageArgs fill the placeholders of messageKey; an empty compass yields an empty selected
     * id.
     */
    public static StructureCompassStatePayload state(ServerPlayer player, ItemStack compass,
                                                     String messageKey, List<String> messageArgs) {
        List<StructureCompassStatePayload.StructureView> catalog = catalog(player.serverLevel());
        String selected = targetId(compass);
        return new StructureCompassStatePayload(catalog, selected, messageKey, messageArgs);
    }

    /**
     * Steps run in order: held compass, cooldown, id validity, cooldown start, search, then
     * compass update and warp; any early return skips the later steps.
     */
    public static StructureCompassStatePayload locate(ServerPlayer player, String requestedId) {
        ItemStack compass = heldCompass(player);
        if (compass.isEmpty()) {
            return state(player, ItemStack.EMPTY, "tensura_progression_addon.structure_compass.not_held", List.of());
        }
        // The cooldown belongs to the item type, so it blocks every structure compass the player
        // holds.
        if (player.getCooldowns().isOnCooldown(ModItems.STRUCTURE_COMPASS.get())) {
            return state(player, compass, "tensura_progression_addon.structure_compass.cooldown", List.of());
        }

        // tryParse gives null for a malformed id, and an unknown id gives an empty holder; both
        // lead to the "invalid" message.
        ResourceLocation id = ResourceLocation.tryParse(requestedId);
        ServerLevel level = player.serverLevel();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Optional<Holder.Reference<Structure>> holder = id == null ? Optional.empty() : registry.getHolder(id);
        if (holder.isEmpty()) {
            return state(player, compass, "tensura_progression_addon.structure_compass.invalid", List.of());
        }

        String name = displayName(id);
        int radius = ProgressionConfig.STRUCTURE_COMPASS_RADIUS_CHUNKS.get();
        // The cooldown starts before the search, so a search that finds nothing still costs it.
        player.getCooldowns().addCooldown(ModItems.STRUCTURE_COMPASS.get(),
                ProgressionConfig.STRUCTURE_COMPASS_COOLDOWN_TICKS.get());

        // The search radius is in chunks; false means structures that were already found are not
        // skipped.
        Pair<BlockPos, Holder<Structure>> result = level.getChunkSource().getGenerator()
                .findNearestMapStructure(level, HolderSet.direct(holder.get()), player.blockPosition(), radius, false);
        if (result == null) {
            // The radius is shown in blocks, so 100 chunks appears as "1600".
            return state(player, compass, "tensura_progression_addon.structure_compass.not_found",
                    List.of(name, Integer.toString(radius * 16)));
        }

        BlockPos target = result.getFirst();
        // A non-tracked lodestone tracker makes the needle point at the target without needing a
        // lodestone block there.
        compass.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(level.dimension(), target)), false));
        // Only the x and z of the target are saved, together with its id, display name and
        // dimension.
        CustomData.update(DataComponents.CUSTOM_DATA, compass,
                tag -> saveTarget(tag, id, name, level, target));

        // The distance is horizontal only, and the long and double casts stop the squares from
        // overflowing an int. For example, dx = 3 and dz = 4 gives 5.
        long dx = target.getX() - player.getBlockX();
        long dz = target.getZ() - player.getBlockZ();
        long distance = Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        // The warp outcome only chooses the message key; the arguments (name, x, z, distance) stay
        // the same for all four cases.
        String status = switch (CompassWarp.add(player, level, target, name)) {
            case ADDED -> "tensura_progression_addon.structure_compass.found_warp";
            case FULL -> "tensura_progression_addon.structure_compass.found_warp_full";
            case UNAVAILABLE -> "tensura_progression_addon.structure_compass.found_warp_unavailable";
            case NONE -> "tensura_progression_addon.structure_compass.found";
        };
        return state(player, compass, status, List.of(name, Integer.toString(target.getX()),
                Integer.toString(target.getZ()), Long.toString(distance)));
    }

    /**
     * Lists every registered structure sorted by namespace, then by display name ignoring case. It
     * keeps at most the first 512 in that order and returns an immutable list.
     */
    private static List<StructureCompassStatePayload.StructureView> catalog(ServerLevel level) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<StructureCompassStatePayload.StructureView> structures = new ArrayList<>();
        for (ResourceLocation id : registry.keySet()) {
            structures.add(new StructureCompassStatePayload.StructureView(id.toString(),
                    displayName(id), id.getNamespace()));
        }
        structures.sort(Comparator.comparing(StructureCompassStatePayload.StructureView::source)
                .thenComparing(StructureCompassStatePayload.StructureView::name, String.CASE_INSENSITIVE_ORDER));
        if (structures.size() > 512) {
            return List.copyOf(structures.subList(0, 512));
        }
        return List.copyOf(structures);
    }

    private static ItemStack heldCompass(ServerPlayer player) {
        // The main hand wins when both hands hold a compass.
        if (player.getMainHandItem().is(ModItems.STRUCTURE_COMPASS.get())) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().is(ModItems.STRUCTURE_COMPASS.get())) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    private static String targetId(ItemStack compass) {
        if (compass.isEmpty()) {
            return "";
        }
        // The copy of the tag is only read here; a compass with no saved target gives an empty id.
        return compass.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(TARGET_ID);
    }

    private static void saveTarget(CompoundTag tag, ResourceLocation id, String name,
                                   ServerLevel level, BlockPos target) {
        tag.putString(TARGET_ID, id.toString());
        tag.putString(TARGET_NAME, name);
        tag.putInt(TARGET_X, target.getX());
        tag.putInt(TARGET_Z, target.getZ());
        tag.putString(TARGET_DIMENSION, level.dimension().location().toString());
    }

    /** Turns an id path into capitalised words, splitting on `/` and `_`. */
    static String displayName(ResourceLocation id) {
        // "village/plains_house" becomes "Village Plains House". Runs of separators, or a leading
        // one, produce empty pieces that are skipped. Only the first letter of each word is
        // upper-cased, and the rest is left as written.
        String[] words = id.getPath().replace('/', ' ').replace('_', ' ').split(" +");
        StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            if (word.length() > 1) {
                name.append(word.substring(1));
            }
        }
        return name.toString();
    }
}

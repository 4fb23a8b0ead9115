/*
 * Keeps a per-level saved record of Tempest structure centres and drives what happens there. On a
 * player tick every 40 ticks, a player standing inside a Tempest piece triggers work keyed by that
 * structure's centre x and z. The first visit settles the residents. Once the timer has passed and
 * no Rimuru is within 96 blocks, a Rimuru is spawned, tagged with the centre key, and the timer is
 * set 24 000 ticks ahead. The death handler reads that tag to push the timer to RETURN_TICKS, drop
 * the katana on a one-in-three chance and reward nearby players.
 */
package fr.elnezo.tensuraprogression.structure;

import fr.elnezo.tensuraprogression.arena.LnChampion;
import fr.elnezo.tensuraprogression.arena.ModEntities;
import fr.elnezo.tensuraprogression.item.ModItems;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-level record of Tempest centres: residents are settled on the first visit, and Rimuru
 * reappears on a timer that is longer after he has been defeated.
 */
public final class TempestManager {
    /**
     * next maps a centre key to the game time before which no Rimuru may spawn; a missing key
     * counts as 0, so a spawn is allowed. settled holds the centres whose residents were already
     * placed.
     */
    public static final class Data extends SavedData {
        final Map<Long, Long> next = new HashMap<>();
        final Set<Long> settled = new HashSet<>();

        /**
         * Timer keys are stored as decimal strings, because compound tag keys are strings; a key
         * that does not parse is dropped.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            CompoundTag timers = tag.getCompound("next");
            for (String key : timers.getAllKeys()) {
                try {
                    data.next.put(Long.parseLong(key), timers.getLong(key));
                } catch (NumberFormatException ignored) {
                }
            }
            for (long centre : tag.getLongArray("settled")) {
                data.settled.add(centre);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            CompoundTag timers = new CompoundTag();
            next.forEach((key, when) -> timers.putLong(Long.toString(key), when));
            tag.put("next", timers);
            // The set is saved as a long array and rebuilt into the set by load.
            tag.putLongArray("settled", settled.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    private static final String TAG = "tpa_tempest_center";
    /**
     * A Minecraft day is 24 000 ticks, so a defeat delays the return by three days, against one
     * day after a normal spawn.
     */
    private static final long RETURN_TICKS = 72000L;

    private TempestManager() {
    }

    private static Data data(ServerLevel level) {
        // Each ServerLevel has its own storage, so each dimension keeps a separate record, created
        // empty the first time.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "tensura_progression_tempest");
    }

    public static void tick(PlayerTickEvent.Post event) {
        // Runs at most once every 40 ticks of each player's own tick count; spectators are
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 0
                || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ModStructures.TEMPEST);
        if (structure == null) {
            return;
        }
        // Only counts positions inside one of the structure's pieces; elsewhere the start is
        // invalid and nothing happens.
        StructureStart start = level.structureManager().getStructureWithPieceAt(player.blockPosition(), structure);
        if (!start.isValid()) {
            return;
        }
        BlockPos centre = start.getBoundingBox().getCenter();
        // Y is zeroed so that the key depends only on the centre's x and z.
        long key = BlockPos.asLong(centre.getX(), 0, centre.getZ());
        Data data = data(level);
        // The first player on site settles the village, once per centre.
        if (data.settled.add(key)) {
            // Settling happens before the timer check, so residents appear even while Rimuru is
            // still waiting to return.
            settle(level, centre);
            data.setDirty();
        }
        // With no recorded timer the default 0 lets the first visit spawn Rimuru straight away.
        if (level.getGameTime() < data.next.getOrDefault(key, 0L)) {
            return;
        }
        // The box is the centre block grown by 96 in every direction, a 193-block cube. A Rimuru
        // inside it blocks a new spawn, while one that wandered outside it does not.
        AABB around = new AABB(centre).inflate(96, 96, 96);
        if (!level.getEntitiesOfClass(LnChampion.class, around,
                candidate -> candidate.kind() == LnChampion.Kind.RIMURU).isEmpty()) {
            return;
        }
        // Rimuru spawns five blocks north of the centre.
        int x = centre.getX();
        int z = centre.getZ() - 5;
        // The height ignores leaves, so Rimuru lands on the ground rather than on a tree canopy.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        LnChampion rimuru = ModEntities.RIMURU_TEMPEST.get().create(level);
        if (rimuru == null) {
            return;
        }
        rimuru.moveTo(x + 0.5, y, z + 0.5, 180.0F, 0.0F);
        rimuru.finalizeSpawn(level, level.getCurrentDifficultyAt(rimuru.blockPosition()), MobSpawnType.STRUCTURE, null);
        // The centre key lets death() find which timer to reset; a Rimuru without this tag is
        // ignored there.
        rimuru.getPersistentData().putLong(TAG, key);
        // The timer is only set after the entity is really added, so a failed spawn is retried on
        // the next 40-tick check.
        if (!level.addFreshEntity(rimuru)) {
            return;
        }
        data.next.put(key, level.getGameTime() + 24_000L);
        data.setDirty();
        level.playSound(null, x, y, z, SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 3.0F, 0.4F);
        for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class, around)) {
            near.displayClientMessage(Component.translatable("tensura_progression_addon.tempest.appear")
                    .withStyle(ChatFormatting.AQUA), false);
        }
    }

    /**
     * The i-th resident type goes to the i-th offset from the centre; for example, the first
     * stands at x - 4, z + 3.
     */
    private static void settle(ServerLevel level, BlockPos centre) {
        int[][] post = {{-4, 3}, {4, 3}, {-6, -1}, {6, -1}, {0, 7}};
        List<EntityType<TempestResident>> residents = ModEntities.residents();
        for (int i = 0; i < residents.size(); i++) {
            int x = centre.getX() + post[i][0];
            int z = centre.getZ() + post[i][1];
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            TempestResident resident = residents.get(i).create(level);
            if (resident == null) {
                continue;
            }
            resident.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            // Gives the resident its ground position as its home.
            resident.settle(new BlockPos(x, y, z));
            level.addFreshEntity(resident);
        }
    }

    public static void death(LivingDeathEvent event) {
        // Leaves early for cancelled deaths, non-Rimuru champions, client-side levels and Rimuru
        // entities without a centre tag.
        if (event.isCanceled() || !(event.getEntity() instanceof LnChampion rimuru)
                || rimuru.kind() != LnChampion.Kind.RIMURU || !(rimuru.level() instanceof ServerLevel level)
                || !rimuru.getPersistentData().contains(TAG)) {
            return;
        }
        long key = rimuru.getPersistentData().getLong(TAG);
        Data data = data(level);
        // A defeat delays his return longer than a regular respawn.
        data.next.put(key, level.getGameTime() + RETURN_TICKS);
        data.setDirty();
        // nextInt(3) is 0 one time in three.
        if (level.random.nextInt(3) == 0) {
            rimuru.spawnAtLocation(new ItemStack(ModItems.RIMURU_KATANA.get()));
        }
        // Each survival or adventure player within 32 blocks of Rimuru's bounding box gets three
        // hard-difficulty seals and 1 500 experience points.
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                rimuru.getBoundingBox().inflate(32.0), player -> !player.isSpectator() && !player.isCreative())) {
            PlayerProgressData.addSeals(nearby, QuestDifficulty.HARD, 3);
            nearby.giveExperiencePoints(1_500);
            nearby.displayClientMessage(Component.translatable("tensura_progression_addon.tempest.won")
                    .withStyle(ChatFormatting.GOLD), false);
        }
    }
}

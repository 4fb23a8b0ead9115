/*
 * Walks each player through a fixed, ordered list of story chapters, storing the chapter index and
 * progress in a "chronicle" compound under the progression root. Kill chapters advance through
 * onKill. EP and awakening chapters are polled from the player tick every 100 ticks, and the same
 * poll skips kill chapters whose entities are not registered. advance clamps progress; on reaching
 * the target it grants seals of the chapter's tier and experience, moves to the next chapter with
 * progress reset, and sends chat messages and a sound. An index equal to the chapter count means
 * the chronicle is finished, and every entry point then returns early.
 */
package fr.elnezo.tensuraprogression.quest;

import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.world.SpawnScaling;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ChronicleManager {
    private static final String KEY = "chronicle";

    /**
     * The KILL goals advance from onKill; REACH_EP and AWAKEN only from the tick poll.
     */
    private enum Goal { KILL_TENSURA, KILL_HOSTILE, KILL_TYPE, REACH_EP, AWAKEN }

    /**
     * entities holds entity registry ids matched for KILL_TYPE; seal is the tier credited and
     * seals is how many are granted on completion.
     */
    private record Chapter(String id, Goal goal, int target, List<String> entities,
                           QuestDifficulty seal, int seals) {}

    /**
     * Position in this list is the stored chapter index, so inserting or reordering entries shifts
     * which chapter existing players are on.
     */
    public static final List<Chapter> CHAPTERS = List.of(
            new Chapter("cave", Goal.KILL_TENSURA, 10, List.of(), QuestDifficulty.BASIC, 1),
            new Chapter("direwolves", Goal.KILL_TYPE, 6, List.of("tensura:direwolf"), QuestDifficulty.BASIC, 2),
            new Chapter("goblin_village", Goal.KILL_HOSTILE, 20, List.of(), QuestDifficulty.BASIC, 2),
            new Chapter("orc_army", Goal.KILL_TYPE, 20, List.of("tensura:orc"), QuestDifficulty.MEDIUM, 1),
            new Chapter("orc_disaster", Goal.KILL_TYPE, 1, List.of("tensura:orc_lord", "tensura:orc_disaster"), QuestDifficulty.MEDIUM, 2),
            new Chapter("ifrit", Goal.KILL_TYPE, 1, List.of("tensura:ifrit"), QuestDifficulty.MEDIUM, 2),
            new Chapter("charybdis", Goal.KILL_TYPE, 1, List.of("tensura:charybdis"), QuestDifficulty.HARD, 1),
            new Chapter("hinata", Goal.KILL_TYPE, 1, List.of("tensura:hinata_sakaguchi"), QuestDifficulty.HARD, 2),
            new Chapter("demon_lord", Goal.REACH_EP, 1_000_000, List.of(), QuestDifficulty.HARD, 3),
            new Chapter("veldora", Goal.KILL_TYPE, 1, List.of("tensura_neb:veldora"), QuestDifficulty.HARD, 2),
            new Chapter("walpurgis", Goal.KILL_TYPE, 1, List.of("tensura_progression_addon:milim_nava"), QuestDifficulty.HARD, 2),
            new Chapter("leon", Goal.KILL_TYPE, 1, List.of("tensura_progression_addon:leon_cromwell"), QuestDifficulty.HARD, 2),
            new Chapter("diablo", Goal.KILL_TYPE, 1, List.of("tensura_progression_addon:diablo"), QuestDifficulty.HARD, 3),
            new Chapter("ascension", Goal.AWAKEN, 1, List.of(), QuestDifficulty.HARD, 3),
            new Chapter("guy", Goal.KILL_TYPE, 1, List.of("tensura_progression_addon:guy_crimson"), QuestDifficulty.HARD, 4),
            new Chapter("beyond", Goal.REACH_EP, 10_000_000, List.of(), QuestDifficulty.HARD, 5));

    private ChronicleManager() {
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(KEY)) {
            root.put(KEY, new CompoundTag());
        }
        return root.getCompound(KEY);
    }

    /**
     * Clamped to the list size; a value equal to the size means every chapter is done.
     */
    public static int chapter(ServerPlayer player) { return Math.min(CHAPTERS.size(), data(player).getInt("chapter")); }
    public static int progress(ServerPlayer player) { return data(player).getInt("progress"); }
    /**
     * Past the end there is no target (0) and the id is "complete".
     */
    public static int target(int chapter) { return chapter >= CHAPTERS.size() ? 0 : CHAPTERS.get(chapter).target(); }
    public static String id(int chapter) { return chapter >= CHAPTERS.size() ? "complete" : CHAPTERS.get(chapter).id(); }

    public static void onKill(ServerPlayer player, LivingEntity entity, ServerLevel level) {
        int index = chapter(player);
        if (index >= CHAPTERS.size()) {
            return;
        }
        var chapter = CHAPTERS.get(index);
        boolean match = switch (chapter.goal()) {
            // Matches any entity whose base EP from SpawnScaling is zero or more.
            case KILL_TENSURA -> SpawnScaling.baseEntityEp(level, entity.getType()) >= 0;
            case KILL_HOSTILE -> entity instanceof Monster;
            case KILL_TYPE -> chapter.entities().contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            case REACH_EP, AWAKEN -> false;
        };
        if (match) {
            advance(player, index, 1);
        }
    }

    public static void tick(PlayerTickEvent.Post event) {
        // Polls only server players, and only on ticks divisible by 100.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 0) {
            return;
        }
        int index = chapter(player);
        if (index >= CHAPTERS.size()) {
            return;
        }
        var chapter = CHAPTERS.get(index);
        // Skip kill chapters whose target entities are not registered (e.g. optional mod missing)
        if (chapter.goal() == Goal.KILL_TYPE && chapter.entities().stream().noneMatch(id -> {
            var entityId = ResourceLocation.tryParse(id);
            return entityId != null && BuiltInRegistries.ENTITY_TYPE.containsKey(entityId);
        })) {
            // A chapter skipped this way grants no seals or experience.
            CompoundTag activeData = data(player);
            activeData.putInt("chapter", index + 1);
            activeData.putInt("progress", 0);
            return;
        }
        // Advances by the whole target so one poll completes the chapter. Example: on demon_lord
        // with base max EP 1,200,000, advancing by 1,000,000 clamps to the target and finishes the
        // chapter.
        if (chapter.goal() == Goal.REACH_EP && EnergyHelper.getBaseMaxEP(player) >= chapter.target()) {
            advance(player, index, chapter.target());
        }
        if (chapter.goal() == Goal.AWAKEN) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence.isTrueDemonLord() || existence.isTrueHero()) {
                advance(player, index, 1);
            }
        }
    }

    private static void advance(ServerPlayer player, int index, int amount) {
        CompoundTag activeData = data(player);
        var chapter = CHAPTERS.get(index);
        // Example: 5 of 6 direwolves plus 1 gives 6, which meets the target and completes the
        // chapter.
        int value = Math.min(chapter.target(), activeData.getInt("progress") + amount);
        activeData.putInt("progress", value);
        if (value < chapter.target()) {
            // Partial-progress action-bar messages appear only for kill chapters, since polled
            // chapters jump straight to their target.
            if (chapter.goal() != Goal.REACH_EP && chapter.goal() != Goal.AWAKEN) {
                player.displayClientMessage(Component.translatable("tensura_progression_addon.chronicle.progress",
                        Component.translatable("tensura_progression_addon.chronicle." + chapter.id() + ".title"),
                        value, chapter.target()).withStyle(ChatFormatting.AQUA), true);
            }
            return;
        }
        PlayerProgressData.addSeals(player, chapter.seal(), chapter.seals());
        // Experience grows with position: index 3 (orc_army) gives 150 × 4 = 600.
        int exp = 150 * (index + 1);
        player.giveExperiencePoints(exp);
        activeData.putInt("chapter", index + 1);
        activeData.putInt("progress", 0);
        player.displayClientMessage(Component.translatable("tensura_progression_addon.chronicle.complete",
                Component.translatable("tensura_progression_addon.chronicle." + chapter.id() + ".title"),
                chapter.seals(), Component.translatable("tensura_progression_addon.quest.difficulty." + chapter.seal().id()), exp)
                .withStyle(ChatFormatting.GOLD), false);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1F, 1F);
        // Announces the next chapter, or the end of the chronicle after the last one.
        if (index + 1 < CHAPTERS.size()) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.chronicle.next",
                    Component.translatable("tensura_progression_addon.chronicle." + CHAPTERS.get(index + 1).id() + ".title")).withStyle(ChatFormatting.YELLOW), false);
        } else {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.chronicle.finished").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }
}

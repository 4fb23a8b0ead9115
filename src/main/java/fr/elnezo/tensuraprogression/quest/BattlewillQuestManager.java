/*
 * Runs a repeatable Battlewill quest per player, kept in a compound under the progression root
 * with an objective, target, progress, reroll flag, list of counted identities and a remembered
 * reward id. Death events credit monster kills to the killing player while no claim cooldown runs.
 * claim grants a random unlearned Battlewill skill once the target is met and the cooldown has
 * passed, then stamps the claim time and generates a quest with a different objective. state
 * builds the client payload, and reroll swaps the objective once per quest. Each public entry
 * point calls ensure first, so a missing or malformed quest is regenerated before it is read.
 */
package fr.elnezo.tensuraprogression.quest;

import dev.architectury.registry.registries.Registrar;

import fr.elnezo.tensuraprogression.network.BattlewillQuestStatePayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Server-side Battlewill quest, credited through living death events.
 */
public final class BattlewillQuestManager {
    private static final String QUEST = "battlewill_quest";
    /**
     * Epoch milliseconds of the last successful claim, kept at the progression root rather than
     * inside the quest compound, so replacing the quest does not reset the cooldown.
     */
    private static final String LAST_CLAIM = "battlewill_last_claim_epoch";
    /**
     * Valid objective ids; any other stored objective makes ensure generate a new quest.
     */
    private static final List<String> OBJECTIVES = List.of("hunt", "melee", "ranged", "variety");

    private BattlewillQuestManager() {
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        // No kills are credited while the post-claim cooldown is running.
        if (event.isCanceled() || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !player.isAlive() || player.isSpectator() || remainingSeconds(player) > 0) {
            return;
        }
        var victim = event.getEntity();
        // A victim qualifies if it is a Monster instance or its type's category is MONSTER.
        if (!(victim instanceof Monster) && victim.getType().getCategory() != MobCategory.MONSTER) {
            return;
        }
        if (victim instanceof TamableAnimal tameable && tameable.isTame()) {
            return;
        }
        var quest = ensure(player);
        // Once the target is reached, later kills are ignored until the quest is claimed or
        // replaced.
        if (quest.getInt("progress") >= quest.getInt("target")) {
            return;
        }
        var objective = quest.getString("objective");
        // Melee needs the player as the direct damage source and a non-projectile damage type;
        // ranged accepts any projectile-tagged damage; hunt and variety accept every qualifying
        // kill.
        var credited = switch (objective) {
            case "melee" -> event.getSource().getDirectEntity() == player
                    && !event.getSource().is(DamageTypeTags.IS_PROJECTILE);
            case "ranged" -> event.getSource().is(DamageTypeTags.IS_PROJECTILE);
            default -> true;
        };
        if (!credited) {
            return;
        }
        // Variety counts distinct entity types; other objectives count distinct entities
        var identity = objective.equals("variety")
                ? BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString()
                : victim.getUUID().toString();
        // getList returns a detached empty list when "seen" is absent, which is why the list is
        // put back below. Example: on a variety quest, a second zombie kill maps to the same type
        // id already recorded and adds nothing.
        var seen = quest.getList("seen", Tag.TAG_STRING);
        for (int index = 0; index < seen.size(); index++) {
            if (seen.getString(index).equals(identity)) {
                return;
            }
        }
        seen.add(StringTag.valueOf(identity));
        quest.put("seen", seen);
        quest.putInt("progress", Math.min(quest.getInt("target"), quest.getInt("progress") + 1));
    }

    /**
     * The reroll flag is true only with no cooldown, no reroll used yet, and the quest unfinished;
     * a null message is sent as an empty string.
     */
    public static BattlewillQuestStatePayload state(ServerPlayer player, String message) {
        var quest = ensure(player);
        int remaining = remainingSeconds(player);
        return new BattlewillQuestStatePayload(
                quest.getString("objective"),
                quest.getInt("progress"),
                quest.getInt("target"),
                remaining,
                remaining == 0 && !quest.getBoolean("rerolled")
                        && quest.getInt("progress") < quest.getInt("target"),
                message == null ? "" : message);
    }

    public static String claim(ServerPlayer player) {
        var quest = ensure(player);
        // Checks run in order: player availability, then cooldown, then completion, so the first
        // failing condition picks the message returned.
        if (!player.isAlive() || player.isSpectator()) {
            return message("unavailable");
        }
        if (remainingSeconds(player) > 0) {
            return message("wait");
        }
        if (!BattlewillQuestRules.canClaim(quest.getInt("progress"), quest.getInt("target"),
                PlayerProgressData.root(player).getLong(LAST_CLAIM), System.currentTimeMillis())) {
            return message("not_complete");
        }
        // The pool holds every registered skill the player lacks that is Battlewill by class or
        // tag, excluding those tagged as ultimate or no-plundering.
        var candidates = new ArrayList<ManasSkill>();
        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
        for (ResourceLocation id : registry.getIds()) {
            ManasSkill candidate = registry.get(id);
            if (candidate == null || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) {
                continue;
            }
            ManasSkillInstance instance = candidate.createDefaultInstance();
            if ((candidate instanceof Battlewill || instance.is(TensuraSkillTags.BATTLEWILL))
                    && !instance.is(TensuraSkillTags.ULTIMATE_SKILLS)
                    && !instance.is(TensuraSkillTags.NO_PLUNDERING)) {
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            return message("no_skills");
        }
        // The reward is recorded before learning is attempted and reused while still a candidate,
        // so a failed learn retries the same skill instead of drawing a new one.
        var pending = quest.getString("pending_reward");
        var reward = candidates.stream().filter(skill -> skill.getRegistryName().toString().equals(pending))
                .findFirst()
                .orElseGet(() -> candidates.get(player.getRandom().nextInt(candidates.size())));
        quest.putString("pending_reward", reward.getRegistryName().toString());
        if (!SkillHelper.learnSkill(player, reward)) {
            return message("learn_failed");
        }
        // The cooldown is stamped only after a successful learn; generate then replaces the whole
        // quest compound, clearing progress, seen entries and the pending reward, and excludes the
        // finished objective.
        PlayerProgressData.root(player).putLong(LAST_CLAIM, System.currentTimeMillis());
        generate(player, quest.getString("objective"), false);
        var success = Component.translatable("tensura_progression_addon.battlewill.success",
                reward.getName()).getString();
        player.displayClientMessage(Component.literal(success), false);
        return success;
    }

    public static String reroll(ServerPlayer player) {
        var quest = ensure(player);
        if (remainingSeconds(player) > 0) {
            return message("wait");
        }
        // Only one reroll per quest, and a quest whose target is already met cannot be rerolled.
        if (quest.getBoolean("rerolled") || quest.getInt("progress") >= quest.getInt("target")) {
            return message("reroll_unavailable");
        }
        generate(player, quest.getString("objective"), true);
        return message("rerolled");
    }

    /**
     * A fresh player has no quest compound, so "objective" reads as empty and a quest is
     * generated; the root is read again because generate stores a new compound.
     */
    private static CompoundTag ensure(ServerPlayer player) {
        var quest = PlayerProgressData.root(player).getCompound(QUEST);
        if (!OBJECTIVES.contains(quest.getString("objective")) || quest.getInt("target") <= 0) {
            generate(player, "", false);
        }
        return PlayerProgressData.root(player).getCompound(QUEST);
    }

    /**
     * Picks an objective other than the excluded one and draws its target: melee 8–12, ranged
     * 6–10, variety 3–4, hunt 12–20. For example, nextInt(5) yields 0–4, so melee gets 8–12.
     */
    private static void generate(ServerPlayer player, String excluded, boolean reroll) {
        var choices = OBJECTIVES.stream().filter(option -> !option.equals(excluded)).toList();
        var objective = choices.get(player.getRandom().nextInt(choices.size()));
        int target = switch (objective) {
            case "melee" -> 8 + player.getRandom().nextInt(5);
            case "ranged" -> 6 + player.getRandom().nextInt(5);
            case "variety" -> 3 + player.getRandom().nextInt(2);
            default -> 12 + player.getRandom().nextInt(9);
        };
        var quest = new CompoundTag();
        quest.putString("objective", objective);
        quest.putInt("target", target);
        quest.putBoolean("rerolled", reroll);
        PlayerProgressData.root(player).put(QUEST, quest);
    }

    private static int remainingSeconds(ServerPlayer player) {
        return BattlewillQuestRules.remainingSeconds(PlayerProgressData.root(player).getLong(LAST_CLAIM),
                System.currentTimeMillis());
    }

    /**
     * Resolves the translation on the server into a plain string for the caller.
     */
    private static String message(String key) {
        return Component.translatable("tensura_progression_addon.battlewill." + key).getString();
    }
}

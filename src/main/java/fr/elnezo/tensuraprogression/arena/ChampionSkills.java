/*
 * Gives each champion kind a fixed list of skill ids, learns them onto the champion, and switches
 * on the toggleable ones once at learn time. The remaining non-toggle skills are offered to combat
 * code through usable, press, hold and release. These four share a caller-owned failed set: press,
 * hold and release add a skill's id when it throws, and usable then leaves that id out, so a
 * broken skill stops being offered. forgetAll removes every learned skill, not only the assigned
 * ones. name and announce turn a skill use into an action-bar message.
 */
package fr.elnezo.tensuraprogression.arena;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gives champions real skill instances from a fixed list per champion kind and lets the AI
 * press, hold and release the usable, non-toggle ones during combat.
 */
public final class ChampionSkills {

    private ChampionSkills() {}

    /** Skill identifiers ({@code namespace:path}) assigned to each champion kind. */
    public static String[] of(LnChampion.Kind kind) {
        // The switch expression has no default branch, so each Kind needs a case here or the code
        // does not compile. Each call builds a fresh array.
        return switch (kind) {
            case GUY -> new String[] {
                    "trnightmare:lucifer", "tensura:pride",
                    "tensura:demon_lord_haki", "trnightmare:nuclear_flame",
                    "trnightmare:spacetime_domination"
            };
            case DIABLO -> new String[] {
                    "trnightmare:azazel", "trnightmare:tempter",
                    "tensura:demon_lord_haki", "tensura:law_manipulation",
                    "tensura:charm", "trnightmare:nuclear_flame"
            };
            case MILIM -> new String[] {
                    "trnightmare:satanael", "tensura:dragon_eye",
                    "trorigins:dragon_spirit_haki", "tensura:spatial_motion"
            };
            case LEON -> new String[] {
                    "trnightmare:disintegration", "trnightmare:holy_cannon",
                    "mysticism:light_domination", "tensura:spatial_motion"
            };
            case BENIMARU -> new String[] {
                    "trnightmare:amaterasu", "tensura:commander", "tensura:black_flame",
                    "tensura:flame_domination", "tensura:demon_lord_haki"
            };
            case SHION -> new String[] {
                    "tensura:chef", "tensura:haki"
            };
            case CLAYMAN -> new String[] {
                    "tensura:demon_marionette", "tensura:demon_dominate", "tensura:earth_storm"
            };
            case CARILLON -> new String[] {
                    "tensura:royal_beast", "tensura:beast_transformation"
            };
            case RIMURU -> new String[] {
                    "tensura:predator", "tensura:great_sage", "greatsage:raphael",
                    "trnightmare:beelzebuth", "tensura:black_lightning",
                    "trorigins:dragon_spirit_haki", "trnightmare:universal_shapeshift"
            };
            case LUMINOUS -> new String[] {
                    "trnightmare:asmodeus", "tensura:lust", "tensura:charm",
                    "trnightmare:holy_cannon", "tensuramoreskills:blood_arts"
            };
        };
    }

    /**
     * Resolves each assigned id through the skill registry and learns it if it is not already
     * present. Ids that do not parse or are not registered are skipped without logging. The
     * storage is marked dirty once after the loop, even if nothing was learned.
     */
    static void learn(LnChampion champion) {
        SkillStorage storage = SkillAPI.getSkillsFrom(champion);
        for (String id : of(champion.kind())) {
            ResourceLocation resourceId = ResourceLocation.tryParse(id);
            ManasSkill skill = resourceId == null ? null : SkillAPI.getSkillRegistry().get(resourceId);
            if (skill == null || storage.getSkill(skill).isPresent()) continue;
            try {
                // When learnSkill returns false, the toggle step is skipped for this id.
                if (!storage.learnSkill(skill.createDefaultInstance(), null)) continue;
                Optional<ManasSkillInstance> know = storage.getSkill(skill);
                // The instance is read back from storage, so the toggle acts on the stored
                // instance rather than the one passed in. Toggleable skills are switched on only
                // here and are never pressed, because usable leaves them out.
                if (know.isPresent() && skill.canBeToggled(know.get(), champion) && !know.get().isToggled()) {
                    know.get().setToggled(true);
                    know.get().onToggleOn(champion);
                }
            } catch (RuntimeException | LinkageError e) {
                // A skill that fails on the champion is skipped; the champion manages without it.
                TensuraProgressionAddon.LOGGER.debug("Champion {} cannot use skill {}", champion.kind(), id, e);
            }
        }
        storage.markDirty();
    }

    /** Learned, assigned, non-toggle skills the champion can use, except those that already failed. */
    static List<ManasSkillInstance> usable(LnChampion champion, Set<ResourceLocation> failed) {
        List<ManasSkillInstance> skills = new ArrayList<>();
        // Only learned skills whose id.toString() matches an assigned namespace:path string count.
        // Other learned skills are ignored.
        Set<String> allowed = new HashSet<>(List.of(of(champion.kind())));
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(champion).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            // Ids already in failed are dropped here, so a skill that threw in press, hold or
            // release is not offered again.
            if (id == null || !allowed.contains(id.toString()) || failed.contains(id)) continue;
            try {
                // A learned, assigned skill is kept only if it cannot be toggled and
                // canInteractSkill also agrees. A toggleable one is excluded even when learned.
                if (!instance.getSkill().canBeToggled(instance, champion) && instance.canInteractSkill(champion)) {
                    skills.add(instance);
                }
            } catch (RuntimeException e) {
                // A skill that throws here is not offered to the champion.
            }
        }
        return skills;
    }

    /** Refills the champion's magicule to its maximum, then presses the skill unless it is on cooldown. */
    static boolean press(LnChampion champion, ManasSkillInstance instance, int mode, Set<ResourceLocation> failed) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(champion);
            double max = champion.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            // Magicule is topped up to MAX_MAGICULE before every attempt, including attempts that
            // then stop on cooldown. A null existence only skips the refill.
            if (existence != null && existence.getMagicule() < max) {
                existence.setMagicule(max);
                existence.markDirty();
            }
            // A cooldown returns false without recording a failure.
            if (instance.onCoolDown(mode)) return false;
            instance.onPressed(champion, 0, mode);
            return true;
        } catch (RuntimeException | LinkageError e) {
            // An exception in either the refill or the press marks the skill failed, so later
            // usable calls with this set leave it out.
            failed.add(instance.getSkillId());
            TensuraProgressionAddon.LOGGER.debug("Champion skill {} failed on {}", instance.getSkillId(), champion.kind(), e);
            return false;
        }
    }

    /** Keeps a held skill going; a failing skill is marked as failed. */
    static boolean hold(LnChampion champion, ManasSkillInstance instance, int mode, int heldTicks, Set<ResourceLocation> failed) {
        try {
            // The result of onHeld is passed through unchanged. Only an exception forces false and
            // records the failure.
            return instance.onHeld(champion, heldTicks, mode);
        } catch (RuntimeException | LinkageError e) {
            failed.add(instance.getSkillId());
            return false;
        }
    }

    static void release(LnChampion champion, ManasSkillInstance instance, int mode, int heldTicks, Set<ResourceLocation> failed) {
        try {
            // Nothing is returned. A failure here only adds the id to the failed set.
            instance.onRelease(champion, heldTicks, 0, mode);
        } catch (RuntimeException | LinkageError e) {
            failed.add(instance.getSkillId());
        }
    }

    /** Turns off and forgets every learned skill of the entity. */
    static void forgetAll(LivingEntity champion) {
        SkillStorage storage = SkillAPI.getSkillsFrom(champion);
        // Iterates a copy, so forgetting skills inside the loop does not alter the collection
        // being iterated.
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            try {
                if (instance.isToggled()) {
                    instance.setToggled(false);
                    instance.onToggleOff(champion);
                }
            } catch (RuntimeException ignored) {
            }
            // The skill is forgotten even when turning it off threw, so every learned skill is
            // removed, assigned or not.
            storage.forgetSkill(instance.getSkillId(), null);
        }
        storage.markDirty();
    }

    static Component name(ManasSkillInstance instance) {
        try {
            return instance.getSkill().getName();
        } catch (RuntimeException ignored) {
            // Falls back to the id text, or the string "null" when the id is null, so announce
            // always has a name to show.
            return Component.literal(String.valueOf(instance.getSkillId()));
        }
    }

    /** Shows the champion's skill use in the action bar of players within 32 blocks. */
    static void announce(LnChampion champion, ManasSkillInstance instance) {
        Component message = Component.translatable("tensura_progression_addon.champion.native", champion.getDisplayName(), name(instance));
        // inflate(32) grows the box by 32 blocks on every axis, so the reach is a box, not a
        // sphere. A player 30 blocks away on both x and z, about 42 blocks in a straight line,
        // still gets the message.
        for (ServerPlayer player : champion.level().getEntitiesOfClass(ServerPlayer.class, champion.getBoundingBox().inflate(32.0))) {
            player.displayClientMessage(message, true);
        }
    }
}

package fr.elnezo.tensuraprogression.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * <b>Cast speed from mind skills.</b> Computes a cast-time multiplier from the caster's learned
 * wisdom skills, Thought Acceleration and the Chant Speed attribute.
 */
public final class CastSpeed {
    private CastSpeed() {}

    /** The cast-time factor and the translation key of the source credited for it. */
    public record Bonus(float factor, String sourceKey) {}

    private record Tier(ResourceLocation id, float factor) {}

    /** Wisdom skills and their factors; the lowest factor among the learned ones wins. */
    private static final List<Tier> WISDOM = List.of(
        new Tier(ResourceLocation.fromNamespaceAndPath("trnightmare", "raphael_wisdom"), 0.45f),
        new Tier(ResourceLocation.fromNamespaceAndPath("trnightmare", "raphael_knowledge"), 0.50f),
        new Tier(ResourceLocation.fromNamespaceAndPath("greatsage", "raphael"), 0.50f),
        new Tier(ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_wisdom_core"), 0.50f),
        new Tier(ResourceLocation.fromNamespaceAndPath("tensura", "great_sage"), 0.65f),
        new Tier(ResourceLocation.fromNamespaceAndPath("tensura", "sage"), 0.80f),
        new Tier(ResourceLocation.fromNamespaceAndPath("trnightmare", "thinker"), 0.85f),
        new Tier(ResourceLocation.fromNamespaceAndPath("tensura", "mathematician"), 0.85f),
        new Tier(ResourceLocation.fromNamespaceAndPath("tensura", "analyst"), 0.90f));

    private static final ResourceLocation THOUGHT_ACCELERATION =
        ResourceLocation.fromNamespaceAndPath("tensura", "thought_acceleration");

    /** Nothing lowers the cast below 30% of its time. */
    private static final float FLOOR = 0.30f;

    private static boolean has(LivingEntity entity, ResourceLocation id) {
        return SkillAPI.getSkillsFrom(entity).getSkill(id).isPresent();
    }

    /** The multiplier (≤ 1) and a source to credit, given the entity's learned skills. */
    public static Bonus bonus(LivingEntity entity) {
        float factor = 1f;
        String source = "";
        for (Tier tier : WISDOM) {
            // Because the comparison is strict, the first listed skill keeps the credit among
            // equal factors. The cheap factor test runs before the skill lookup.
            if (tier.factor < factor && has(entity, tier.id)) {
                factor = tier.factor;
                source = tier.id.getNamespace() + ".skill." + tier.id.getPath();
            }
        }
        // For example, great_sage at 0.65 with Thought Acceleration gives 0.65 × 0.85 = 0.5525.
        if (has(entity, THOUGHT_ACCELERATION)) {
            // Stacks with the wisdom line.
            factor *= 0.85f;
            if (source.isEmpty()) source = "tensura.skill.thought_acceleration";
        }
        // A high Chant Speed attribute takes over when its reciprocal is lower.
        AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        // Values at or below 1 never help. A Chant Speed of 2.5 gives 0.4, which beats 0.5525.
        if (chant != null && chant.getValue() > 1.0) {
            float reciprocal = (float) (1.0 / chant.getValue());
            if (reciprocal < factor) {
                factor = reciprocal;
                // If a wisdom skill was already credited, it keeps the credit even when Chant
                // Speed sets the factor.
                if (source.isEmpty()) source = "tensura_progression_addon.cast.chant_speed";
            }
        }
        // raphael_wisdom with Thought Acceleration gives 0.3825. A Chant Speed of 4 would give
        // 0.25, which is lifted to 0.30.
        return new Bonus(Math.max(FLOOR, factor), source);
    }

    /** A cast time with the bonus applied, never below 4. */
    public static int apply(LivingEntity entity, int castTime) {
        // For example, 40 × 0.3825 = 15.3 rounds to 15. Short casts such as 10 × 0.30 = 3, and a
        // cast time of 0, become 4.
        return Math.max(4, Math.round(castTime * bonus(entity).factor()));
    }
}

/*
 * A skill whose key press on the server either switches the player's dragon form or, while that
 * form is on, makes a dragon attack. The mode number drives everything: the mode id, the magicule
 * cost, the cooldown and which branch onPressed takes. An attack must pass two checks in order,
 * first that the form is active and then that there is enough energy, before DragonAttacks.perform
 * runs. Only after that does the mode's cooldown start and a mastery point get added.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.dragon.DragonForm;
import fr.elnezo.tensuraprogression.dragon.DragonLine;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Dragon Form — the draconic progression skill.
 *
 * <p>Mode 0 toggles the dragon form; the other modes perform a dragon attack through
 * {@link DragonAttacks} while the form is active. Only dragons ({@link DragonLine#isDragon})
 * can acquire or learn it.
 */
public final class DragonFormSkill extends Skill {

    /**
     * These mode numbers must stay within 0 to 3 to match getModes and the modulus of 4 in
     * nextMode.
     */
    private static final int MODE_TOGGLE = 0;
    private static final int MODE_BITE = 1;
    private static final int MODE_TAIL = 2;
    private static final int MODE_DIVE = 3;

    public DragonFormSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/dragon_form.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: going back from 0 gives -1, which becomes 3, and
        // going forward from 3 gives 4, which becomes 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BITE -> "dragon_form.bite";
            case MODE_TAIL -> "dragon_form.tail";
            case MODE_DIVE -> "dragon_form.dive";
            // Mode 0 and any mode number outside the list both fall back to the toggle id.
            default -> "dragon_form.toggle";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BITE -> 5_000.0D;
            case MODE_TAIL -> 8_000.0D;
            case MODE_DIVE -> 15_000.0D;
            // Switching the form costs nothing, and so does any mode number outside the list.
            default -> 0.0D;
        };
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double compatibility) {
        return DragonLine.isDragon(player);
    }

    /** Only a dragon can learn Dragon Form. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return super.canLearnSkill(instance, entity) && DragonLine.isDragon(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int modeNumber) {
        // Client-side calls and entities that are not players do nothing.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        if (modeNumber == MODE_TOGGLE) {
            String message = DragonForm.toggle(player);
            // An empty message from toggle shows nothing, but the cooldown below is still set.
            if (!message.isEmpty()) {
                player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GOLD), true);
            }
            instance.setCoolDown(3, modeNumber);
            instance.markDirty();
            return;
        }

        if (!DragonForm.isActive(player)) {
            // The second argument true sends the message to the action bar instead of the chat.
            player.displayClientMessage(Component.translatable("tensura_progression_addon.dragon_form.attack_needs_form")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Refuse when the player can't afford this attack.
        if (EnergyHelper.isOutOfEnergy(player, instance, modeNumber)) {
            // Returning here leaves no cooldown and gives no mastery point.
            return;
        }

        DragonAttacks.perform(this, instance, player, modeNumber);

        int cooldown = switch (modeNumber) {
            case MODE_BITE -> 2;
            case MODE_TAIL -> 4;
            // The default covers dive, so bite cools down for 2, tail for 4 and dive for 8.
            default -> 8;
        };
        instance.setCoolDown(cooldown, modeNumber);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }
}

package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.network.FormHudPayload;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Constants, per-second cost and server feedback reused by all four forms. */
public final class FormUpkeep {
    /**
     * Form ids are shifted into a per-player bitmask in after(): BATTLE to DRAGON use bits 2, 4, 8
     * and 16.
     */
    public static final int BATTLE = 1, HERO = 2, DEMON = 3, DRAGON = 4;
    public static final double ACTIVATION_SECONDS = 5.0;

    private static final Map<UUID, Integer> WARNED = new HashMap<>();

    private FormUpkeep() {
    }

    /** Returns 1 when the value equals {@code full}, otherwise the value itself. */
    public static int permille(int value, int full) {
        return value == full ? 1 : value;
    }

    /**
     * Per-second cost of one toggled form: permille of max magicules per second,
     * halved once the corresponding skill is mastered.
     */
    public static double perSecond(ServerPlayer player, int permille, ManasSkill skill) {
        // For example, 10000 max magicules at 5 permille costs 50 per second, or 25 once mastered.
        double cost = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * permille / 1000.0;
        return mastered(player, skill) ? cost * 0.5 : cost;
    }

    public static boolean mastered(ServerPlayer player, ManasSkill skill) {
        if (skill == null) return false;
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(player).getSkill(skill);
        return instance.isPresent() && instance.get().isMastered(player);
    }

    /**
     * After-cost feedback common to every form: a periodic mastery point on the
     * matching skill, low-resource warning (once per entry into the danger zone),
     * and HUD synchronization.
     */
    public static void after(ServerPlayer player, int formId, double cost, ManasSkill skill) {
        // This only fires when the call lands on a tick divisible by 1200, which is one minute at
        // 20 ticks per second.
        if (skill != null && player.tickCount % 1200 == 0) { // ~1/min.
            Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(player).getSkill(skill);
            if (instance.isPresent() && !instance.get().isMastered(player)) {
                instance.get().addMasteryPoint(player);
                instance.get().markDirty();
            }
        }
        double magicule = TensuraStorages.getExistenceFrom(player).getMagicule();
        // The floor of 1 keeps the thresholds and the HUD maximum nonzero when the attribute is 0.
        double max = Math.max(1, player.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        int bit = 1 << formId;
        int warnedBits = WARNED.getOrDefault(player.getUUID(), 0);
        // The warning is below 15% and re-arms only above 30%. With max 1000 it warns under 150
        // and re-arms over 300, so hovering near one line does not repeat it. The cost > 0 check
        // also guards the division below.
        if (!player.isCreative() && cost > 0 && magicule < max * 0.15 && (warnedBits & bit) == 0) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.form.low",
                    (long) (magicule / cost)).withStyle(ChatFormatting.GOLD), true);
            WARNED.put(player.getUUID(), warnedBits | bit);
        } else if (magicule > max * 0.30 && (warnedBits & bit) != 0) {
            WARNED.put(player.getUUID(), warnedBits & ~bit);
        }
        // This bounds the map. After a clear, any form may warn again once.
        if (WARNED.size() > 512) {
            WARNED.clear();
        }
        PacketDistributor.sendToPlayer(player, new FormHudPayload(formId,
                (long) Math.ceil(player.isCreative() ? 0 : cost),
                (long) magicule, (long) max, mastered(player, skill)));
    }
}

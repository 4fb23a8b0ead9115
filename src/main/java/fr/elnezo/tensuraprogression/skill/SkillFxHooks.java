/*
 * Listens for skill unlock and skill activation events and turns them into visual-effect payloads
 * sent through SkillFx. register installs both listeners, which hand off to acquire or cast. Each
 * of those skips anything that is not a non-spectator server player, applies a per-entity cooldown
 * stored in its own static map, and builds a payload with the player's entity id, a skill-type
 * index, a lifetime and a random seed. Both listeners return pass, so the events continue to other
 * handlers.
 */
package fr.elnezo.tensuraprogression.skill;

import dev.architectury.event.EventResult;

import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Envoie des {@link SkillFxPayload} pour les événements de skill Tensura. */
public final class SkillFxHooks {

    /**
     * Game time of the last cast effect accepted for each entity UUID; only throttled reads and
     * writes it.
     */
    private static final Map<UUID, Long> LAST_CAST = new HashMap<>();
    private static final Map<UUID, Long> LAST_ACQUIRE = new HashMap<>();

    private SkillFxHooks() {}

    public static void register() {
        // Acquisition de skill (style 5).
        SkillEvents.UNLOCK_SKILL.register((instance, entity, isFirstTime) -> {
            if (instance != null) {
                acquire(instance, entity);
            }
            return EventResult.pass();
        });
        // Cast de skill (style 4).
        SkillEvents.ACTIVATE_SKILL.register((instance, entity, keyNumber, mode) -> {
            // The activation event provides a holder rather than the instance itself; when it
            // holds null, no effect is sent.
            if (instance.get() != null) cast(instance.get(), entity);
            return EventResult.pass();
        });
    }

    /**
     * COMMON to ULTIMATE map to 0 to 3; any other type, or a skill that is not a Tensura Skill,
     * gives 4.
     */
    static int typeIndex(ManasSkillInstance instance) {
        if (instance.getSkill() instanceof Skill s) {
            return switch (s.getType()) {
                case COMMON -> 0;
                case EXTRA -> 1;
                case UNIQUE -> 2;
                case ULTIMATE -> 3;
                default -> 4;   // autres types
            };
        }
        return 4;
    }

    /**
     * Returns true while an earlier event of the same entity is still inside the window. A blocked
     * event does not update the stored time. Example: prev 100, now 110, interval 15 gives 10 <
     * 15, so it is throttled. If game time is below prev, the event passes and overwrites prev.
     * Past 512 entries the whole map is cleared, which also forgets every running cooldown.
     */
    private static boolean throttled(Map<UUID, Long> map, LivingEntity entity, int minIntervalTicks) {
        long now = entity.level().getGameTime();
        Long prev = map.get(entity.getUUID());
        if (prev != null && now - prev < minIntervalTicks && now >= prev) return true;
        map.put(entity.getUUID(), now);
        if (map.size() > 512) map.clear();
        return false;
    }

    /** Cast de skill (style 4) : FX sur le joueur qui caste. */
    private static void cast(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.isSpectator()) return;
        // Pas de FX générique pour ce skill.
        if (instance.getSkill() instanceof MultiStageDisintegrationSkill) return;
        if (throttled(LAST_CAST, player, 15)) return; // anti-spam

        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.CAST, player.getId(),
                /*slot*/ 0, typeIndex(instance), /*life*/ 18, player.getRandom().nextLong(), 0f, 0f));
    }

    /** Acquisition de skill (style 5). */
    private static void acquire(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.isSpectator()) return;
        // Ignore les premiers ticks du joueur.
        if (player.tickCount < 100) return;
        // Forty ticks between acquisition effects, so several unlocks in a row produce a single
        // effect.
        if (throttled(LAST_ACQUIRE, player, 40)) return;

        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.ACQUIRE, player.getId(),
                /*slot*/ 0, typeIndex(instance), /*life*/ 44, player.getRandom().nextLong(), 0f, 0f));
    }
}

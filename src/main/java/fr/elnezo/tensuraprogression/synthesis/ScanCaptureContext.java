/*
 * Ties a scan started with begin to the skill ids later passed to capture on the same thread. A
 * matching player and a living entity still present record the scan for synthesis and quests, and
 * end clears the attempt.
 */
package fr.elnezo.tensuraprogression.synthesis;

import fr.elnezo.tensuraprogression.quest.QuestManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ScanCaptureContext {
    private static final ThreadLocal<ScanAttempt> ACTIVE = new ThreadLocal<>();

    private ScanCaptureContext() {
    }

    public static void begin(ServerPlayer player, int entityId) {
        ACTIVE.set(new ScanAttempt(player.getUUID(), entityId));
    }

    public static void capture(ServerPlayer player, List<String> skillIds) {
        ScanAttempt attempt = ACTIVE.get();
        // Captures with no attempt, from another player or with no skill ids are ignored.
        if (attempt == null || !attempt.playerId.equals(player.getUUID()) || skillIds.isEmpty()) {
            return;
        }
        // The target is looked up again by id; if it left the level or is not living, nothing is
        // recorded.
        if (player.level().getEntity(attempt.entityId) instanceof LivingEntity target) {
            SynthesisManager.recordSuccessfulScan(player, target, skillIds);
            QuestManager.onSuccessfulScan(player, target, skillIds);
        }
    }

    public static void end() {
        ACTIVE.remove();
    }

    private record ScanAttempt(UUID playerId, int entityId) {
    }
}

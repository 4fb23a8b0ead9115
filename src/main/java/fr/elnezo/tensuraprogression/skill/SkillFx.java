package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sending skill visual feedback to players. */
public final class SkillFx {
    private SkillFx() {}

    /** Sends the payload to players tracking the entity and to the entity itself. */
    public static void send(Entity around, SkillFxPayload payload) {
        if (around.level().isClientSide()) {
            return; // sent only from server
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(around, payload);
    }

    /**
     * Also sends the payload to the observer when it is a player farther than 64 blocks from the entity.
     */
    public static void send(Entity around, Entity observer, SkillFxPayload payload) {
        send(around, payload);
        if (observer instanceof ServerPlayer observing
                && (observer != around && observing.distanceToSqr(around) > 64.0 * 64.0)) {
            PacketDistributor.sendToPlayer(observing, payload);
        }
    }
}

/*
 * Server-to-client view of the current Battlewill quest: objective id, progress toward target, a
 * cooldown in seconds, whether a reroll is allowed, and a notice. The private write and read
 * methods back STREAM_CODEC and must list the fields in the same order.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BattlewillQuestStatePayload(
        String objective,
        int progress,
        int target,
        int cooldownSeconds,
        boolean canReroll,
        String notice
) implements CustomPacketPayload {
    public static final Type<BattlewillQuestStatePayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("battlewill_quest_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattlewillQuestStatePayload> STREAM_CODEC =
            StreamCodec.of(BattlewillQuestStatePayload::write, BattlewillQuestStatePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, BattlewillQuestStatePayload payload) {
        // Objective is limited to 32 characters and notice to 1024; writeUtf fails on longer
        // strings and readUtf rejects them, so the same limits appear in read.
        buffer.writeUtf(payload.objective, 32);
        buffer.writeVarInt(payload.progress);
        buffer.writeVarInt(payload.target);
        buffer.writeVarInt(payload.cooldownSeconds);
        buffer.writeBoolean(payload.canReroll);
        buffer.writeUtf(payload.notice, 1024);
    }

    private static BattlewillQuestStatePayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads happen in the order
        // write produced them.
        return new BattlewillQuestStatePayload(
                buffer.readUtf(32),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUtf(1024));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

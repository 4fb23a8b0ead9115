/*
 * Carries one player's battle form state, keyed by their UUID, with the form kind, an active flag
 * and the look. These are encoded in that order, and the look is decoded through BattleLook.read,
 * so it arrives clamped. Unlike BattleFormStatePayload, it holds no eligibility or progress data.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BattleFormSyncPayload(UUID player, int kind, boolean active, BattleLook look) implements CustomPacketPayload {
    public static final Type<BattleFormSyncPayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("battle_form_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleFormSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUUID(payload.player);
                buffer.writeVarInt(payload.kind);
                buffer.writeBoolean(payload.active);
                payload.look.write(buffer);
            },
            buffer -> new BattleFormSyncPayload(buffer.readUUID(), buffer.readVarInt(), buffer.readBoolean(),
                    BattleLook.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

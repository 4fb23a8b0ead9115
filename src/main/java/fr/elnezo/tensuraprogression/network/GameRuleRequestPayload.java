/*
 * Encodes a gamerule request as an action code, a rule id and an int value in the gamerule_request
 * payload.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GameRuleRequestPayload(int action, String id, int value) implements CustomPacketPayload {
    /**
     * These are the codes for the action field. The codec writes whatever int it is given and does
     * not check that action is one of these three.
     */
    public static final int SYNC = 0;
    public static final int SET = 1;
    public static final int RESET = 2;

    public static final Type<GameRuleRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("gamerule_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GameRuleRequestPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.action);
        buf.writeUtf(p.id, 64);
        // value is a fixed four-byte int, so negative settings cost the same as positive ones. id
        // is capped at 64 characters on both sides.
        buf.writeInt(p.value);
    }, buf -> new GameRuleRequestPayload(buf.readVarInt(), buf.readUtf(64), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a single action code as a custom payload under the unique_destiny_request type, encoded
 * as one VarInt.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UniqueDestinyRequestPayload(int action) implements CustomPacketPayload {
    /**
     * These constants name the action codes SYNC, CLAIM and NEW_DESTINY. The codec passes any int
     * through unchecked, so values outside 0 to 2 also decode.
     */
    public static final int SYNC = 0;
    public static final int CLAIM = 1;
    public static final int NEW_DESTINY = 2;

    public static final Type<UniqueDestinyRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("unique_destiny_request"));
    /**
     * With one field, composite writes only the VarInt action and rebuilds the record from it
     * through the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UniqueDestinyRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UniqueDestinyRequestPayload::action, UniqueDestinyRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

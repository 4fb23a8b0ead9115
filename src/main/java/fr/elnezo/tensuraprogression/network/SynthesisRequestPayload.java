/*
 * Carries an action code and a skill id as a custom payload under the synthesis_request type.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SynthesisRequestPayload(int action, String skillId) implements CustomPacketPayload {
    /**
     * These are the action codes carried in action. The codec does not check them, so any int,
     * including values other than 0 and 1, decodes unchanged.
     */
    public static final int SYNC = 0;
    public static final int SYNTHESIZE = 1;

    public static final Type<SynthesisRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("synthesis_request"));
    /**
     * Fields go on the wire in the listed order: action as a VarInt, then skillId as a UTF-8
     * string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SynthesisRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SynthesisRequestPayload::action,
            ByteBufCodecs.STRING_UTF8, SynthesisRequestPayload::skillId,
            SynthesisRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

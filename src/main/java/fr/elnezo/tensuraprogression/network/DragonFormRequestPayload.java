/*
 * Client request about the dragon form: an action code plus the full customization, made of three
 * colors, horn and wing selectors, a size percentage and a spikes flag. Colors are written as
 * four-byte ints and the rest as VarInts and a boolean, and the decoder reads them in the same
 * order. Nothing is clamped or masked on decode, so every value arrives exactly as sent.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Requête d'action sur la forme de dragon. */
public record DragonFormRequestPayload(int action, int primary, int accent, int eyes,
                                       int horns, int wings, int sizePct, boolean spikes)
        implements CustomPacketPayload {
    public static final int SYNC = 0;
    public static final int SAVE = 1;
    public static final int TOGGLE = 2;
    public static final int TOGGLE_KEY = 3;

    public static final Type<DragonFormRequestPayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("dragon_form_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonFormRequestPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarInt(payload.action);
                        buffer.writeInt(payload.primary);
                        buffer.writeInt(payload.accent);
                        buffer.writeInt(payload.eyes);
                        buffer.writeVarInt(payload.horns);
                        buffer.writeVarInt(payload.wings);
                        buffer.writeVarInt(payload.sizePct);
                        buffer.writeBoolean(payload.spikes);
                    },
                    buffer -> new DragonFormRequestPayload(
                            buffer.readVarInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                            buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean()));

    /**
     * Builds a SYNC request with zero colors and selectors, sizePct 100 and spikes true, since the
     * codec encodes every field whatever the action.
     */
    public static DragonFormRequestPayload sync() {
        return new DragonFormRequestPayload(SYNC, 0, 0, 0, 0, 0, 100, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

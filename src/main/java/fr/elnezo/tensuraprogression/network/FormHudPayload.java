/*
 * Sends a form kind, a drain amount, the current and maximum magicule values and a mastered flag
 * in the form_hud payload.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FormHudPayload(int kind, long drain, long magicule, long max, boolean mastered) implements CustomPacketPayload {
    public static final Type<FormHudPayload> TYPE = new Type<>(TensuraProgressionAddon.id("form_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FormHudPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // The three longs use var-long encoding, so small non-negative values take few bytes,
        // while any negative value takes the full ten bytes.
        buf.writeVarInt(p.kind); buf.writeVarLong(p.drain); buf.writeVarLong(p.magicule); buf.writeVarLong(p.max); buf.writeBoolean(p.mastered);
    }, buf -> new FormHudPayload(buf.readVarInt(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

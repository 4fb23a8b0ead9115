/*
 * Sends which row a container's scrolling view shows, as two VarInts: the container id, then the
 * row.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Position de défilement (ligne) d'un coffre ; la ligne lue est bornée entre 0 et 10000. */
public record ChestScrollPayload(int containerId, int row) implements CustomPacketPayload {
    public static final Type<ChestScrollPayload> TYPE = new Type<>(TensuraProgressionAddon.id("chest_scroll"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChestScrollPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeVarInt(p.containerId);
                b.writeVarInt(p.row);
            },
            b -> new ChestScrollPayload(b.readVarInt(), Math.max(0, Math.min(10000, b.readVarInt()))));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

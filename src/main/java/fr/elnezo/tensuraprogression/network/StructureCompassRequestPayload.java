/*
 * Wraps a single structure id string in a custom payload whose type id is
 * structure_compass_request, so the network layer can route it by TYPE.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StructureCompassRequestPayload(String structureId) implements CustomPacketPayload {
    public static final Type<StructureCompassRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("structure_compass_request"));
    /**
     * With only one field, composite encodes just structureId as a length-prefixed UTF-8 string
     * and rebuilds the record through the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureCompassRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StructureCompassRequestPayload::structureId,
            StructureCompassRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

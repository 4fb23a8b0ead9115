/*
 * Wraps a single element string in the dragon_request payload.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DragonRequestPayload(String element) implements CustomPacketPayload {
    public static final Type<DragonRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("dragon_request"));
    /**
     * The 16-character cap applies on both sides. writeUtf fails for a longer element and readUtf
     * rejects one, so every element name sent here must fit in 16 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonRequestPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> buf.writeUtf(p.element, 16), buf -> new DragonRequestPayload(buf.readUtf(16)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

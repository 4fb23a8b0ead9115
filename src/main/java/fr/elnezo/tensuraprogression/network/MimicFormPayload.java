/*
 * Pairs a player UUID with a form string in the mimic_form payload.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MimicFormPayload(UUID player, String form) implements CustomPacketPayload {
    public static final Type<MimicFormPayload> TYPE = new Type<>(TensuraProgressionAddon.id("mimic_form"));
    /**
     * The UUID precedes the form string. Both writeUtf and readUtf enforce the 256-character cap,
     * so a longer form fails on either side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MimicFormPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> { buf.writeUUID(p.player); buf.writeUtf(p.form, 256); }, buf -> new MimicFormPayload(buf.readUUID(), buf.readUtf(256)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Sends a single selection string of at most 256 characters in the native_skill_request payload.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NativeSkillRequestPayload(String selection) implements CustomPacketPayload {
    public static final Type<NativeSkillRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("native_skill_request"));
    /**
     * The cap matches the 256-character limit on NativeSkillMenuPayload entry ids, so any such id
     * fits here unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkillRequestPayload> STREAM_CODEC = StreamCodec.of((b, p) -> b.writeUtf(p.selection, 256), b -> new NativeSkillRequestPayload(b.readUtf(256)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Carries one player's dragon-form status and appearance values as a custom payload identified by
 * the dragon_form_state type. STREAM_CODEC writes the fifteen record fields in declaration order,
 * and the reader rebuilds the record by reading them in that same order. Any field that is added
 * or reordered has to be changed in both lambdas together.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DragonFormStatePayload(
    boolean eligible,
    String race,
    int tier,
    boolean active,
    float scale,
    int epBoostPct,
    int drainPerSecond,
    int primary,
    int accent,
    int eyes,
    int horns,
    int wings,
    int sizePct,
    boolean spikes,
    String notice
) implements CustomPacketPayload {
    public static final Type<DragonFormStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("dragon_form_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonFormStatePayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // race is capped at 128 characters and notice at 256. writeUtf fails on a longer string,
        // and readUtf rejects one past the same caps.
        buf.writeBoolean(p.eligible); buf.writeUtf(p.race, 128); buf.writeVarInt(p.tier);
        buf.writeBoolean(p.active); buf.writeFloat(p.scale); buf.writeVarInt(p.epBoostPct); buf.writeVarInt(p.drainPerSecond);
        // primary, accent and eyes use fixed four-byte writeInt, so a negative value costs four
        // bytes instead of the five a var-int would need. horns, wings and the other counts are
        // var-ints.
        buf.writeInt(p.primary); buf.writeInt(p.accent); buf.writeInt(p.eyes); buf.writeVarInt(p.horns); buf.writeVarInt(p.wings);
        buf.writeVarInt(p.sizePct); buf.writeBoolean(p.spikes); buf.writeUtf(p.notice, 256);
    }, buf -> new DragonFormStatePayload(buf.readBoolean(), buf.readUtf(128), buf.readVarInt(), buf.readBoolean(), buf.readFloat(),
        buf.readVarInt(), buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readUtf(256)));
    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

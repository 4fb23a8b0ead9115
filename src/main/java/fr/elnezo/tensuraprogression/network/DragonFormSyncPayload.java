/*
 * Pairs a player UUID with that player's dragon-form flag, tier, scale and appearance values in
 * the dragon_form_sync payload. The two codec lambdas write and read the ten fields in record
 * order, so they must change together.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DragonFormSyncPayload(UUID player, boolean active, int tier, float scale, int primary, int accent, int eyes, int horns, int wings, boolean spikes) implements CustomPacketPayload {
    public static final Type<DragonFormSyncPayload> TYPE = new Type<>(TensuraProgressionAddon.id("dragon_form_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonFormSyncPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // This payload carries no strings, so it has no length caps. writeUUID puts the id on the
        // wire as two longs.
        buf.writeUUID(p.player); buf.writeBoolean(p.active); buf.writeVarInt(p.tier); buf.writeFloat(p.scale);
        buf.writeInt(p.primary); buf.writeInt(p.accent); buf.writeInt(p.eyes); buf.writeVarInt(p.horns); buf.writeVarInt(p.wings); buf.writeBoolean(p.spikes);
    }, buf -> new DragonFormSyncPayload(buf.readUUID(), buf.readBoolean(), buf.readVarInt(), buf.readFloat(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Bundles race, EP, a notice, dragon essence counts and a list of per-element entries into the
 * dragon_state payload. write and read are paired through STREAM_CODEC. write emits the scalar
 * fields, then the entry count, then each entry's five fields, and read consumes them in exactly
 * that order.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DragonStatePayload(String race, double ep, String notice, int dragonEssences, int dragonRequired, List<Entry> entries) implements CustomPacketPayload {
    public record Entry(String element, String item, int count, int required, String status) {}
    public static final Type<DragonStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("dragon_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DragonStatePayload> STREAM_CODEC = StreamCodec.of(DragonStatePayload::write, DragonStatePayload::read);
    private static void write(RegistryFriendlyByteBuf buf, DragonStatePayload p) {
        buf.writeUtf(p.race, 128);
        buf.writeDouble(p.ep);
        // notice is capped at only 32 characters, much shorter than the 256 used for notices in
        // other payloads. Longer text makes writeUtf fail.
        buf.writeUtf(p.notice, 32);
        buf.writeVarInt(p.dragonEssences);
        buf.writeVarInt(p.dragonRequired);
        // The count is a var-int prefix. write puts no limit on it, but read accepts at most 6, so
        // a list of 7 or more entries encodes but cannot be decoded.
        buf.writeVarInt(p.entries.size());
        for (Entry entry : p.entries) {
            buf.writeUtf(entry.element, 16);
            buf.writeUtf(entry.item, 128);
            buf.writeVarInt(entry.count);
            buf.writeVarInt(entry.required);
            buf.writeUtf(entry.status, 32);
        }
    }
    private static DragonStatePayload read(RegistryFriendlyByteBuf buf) {
        String race = buf.readUtf(128); double ep = buf.readDouble(); String notice = buf.readUtf(32); int dragonEssences = buf.readVarInt(); int dragonRequired = buf.readVarInt();
        // The count is checked before the loop, so a negative or oversized count stops decoding
        // with an exception instead of reading further entries.
        int size = buf.readVarInt(); if (size < 0 || size > 6) throw new IllegalArgumentException("Invalid dragon branches");
        List<Entry> entries = new ArrayList<>();
        for (int index = 0; index < size; index++) entries.add(new Entry(buf.readUtf(16), buf.readUtf(128), buf.readVarInt(), buf.readVarInt(), buf.readUtf(32)));
        // List.copyOf returns the decoded entries as an unmodifiable list.
        return new DragonStatePayload(race, ep, notice, dragonEssences, dragonRequired, List.copyOf(entries));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

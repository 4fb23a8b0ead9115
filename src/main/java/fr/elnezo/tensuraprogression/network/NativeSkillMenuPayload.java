/*
 * Carries a menu kind, a target and a list of id/label/detail entries in the native_skill_menu
 * payload. write emits kind, target, the entry count and each entry's three strings. read consumes
 * them in the same order, checks the count and returns an unmodifiable list.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NativeSkillMenuPayload(String kind, String target, List<Entry> entries) implements CustomPacketPayload {
    public record Entry(String id, String label, String detail) {}
    public static final Type<NativeSkillMenuPayload> TYPE = new Type<>(TensuraProgressionAddon.id("native_skill_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkillMenuPayload> STREAM_CODEC = StreamCodec.of(NativeSkillMenuPayload::write, NativeSkillMenuPayload::read);
    private static void write(RegistryFriendlyByteBuf b, NativeSkillMenuPayload p) {
        b.writeUtf(p.kind, 32); b.writeUtf(p.target, 256); b.writeVarInt(p.entries.size());
        // Each entry can take up to 256 + 256 + 512 characters, with detail having the largest
        // cap.
        for (Entry entry : p.entries) { b.writeUtf(entry.id, 256); b.writeUtf(entry.label, 256); b.writeUtf(entry.detail, 512); }
    }
    private static NativeSkillMenuPayload read(RegistryFriendlyByteBuf b) {
        String kind = b.readUtf(32); String target = b.readUtf(256); int count = b.readVarInt();
        // read accepts 0 to 256 entries and throws on any other count before reading an entry. A
        // menu of 257 entries encodes but cannot be decoded.
        if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid native skill menu size");
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) entries.add(new Entry(b.readUtf(256), b.readUtf(256), b.readUtf(512)));
        return new NativeSkillMenuPayload(kind, target, List.copyOf(entries));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

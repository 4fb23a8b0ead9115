/*
 * Lists gamerule entries together with an edit-permission flag and a notice in the gamerule_state
 * payload. Each entry holds an id, group, boolean flag, current value, min, max, step and default.
 * The encoder writes canEdit, the entry count, every entry and finally the notice. The decoder
 * reads in the same sequence, so the notice is only reached after all entries.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GameRuleStatePayload(boolean canEdit, List<Entry> entries, String notice) implements CustomPacketPayload {
    public record Entry(String id, int group, boolean bool, int value, int min, int max, int step, int def) {}

    public static final Type<GameRuleStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("gamerule_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GameRuleStatePayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeBoolean(p.canEdit);
        buf.writeVarInt(p.entries.size());
        for (Entry entry : p.entries) {
            buf.writeUtf(entry.id, 64);
            buf.writeVarInt(entry.group);
            buf.writeBoolean(entry.bool);
            // value, min, max and def are fixed ints, while group and step are var-ints. The read
            // lambda must use the matching methods in the same positions.
            buf.writeInt(entry.value);
            buf.writeInt(entry.min);
            buf.writeInt(entry.max);
            buf.writeVarInt(entry.step);
            buf.writeInt(entry.def);
        }
        buf.writeUtf(p.notice, 256);
    }, buf -> {
        boolean canEdit = buf.readBoolean();
        int count = buf.readVarInt();
        // Decoding accepts 0 to 128 entries and throws before allocating the list otherwise. A
        // state with 129 entries therefore encodes but cannot be read back.
        if (count < 0 || count > 128) throw new IllegalArgumentException("Too many gamerules");
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++)
            entries.add(new Entry(buf.readUtf(64), buf.readVarInt(), buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readInt()));
        // Unlike the other list payloads, the decoded entries are kept in the mutable ArrayList
        // rather than copied.
        return new GameRuleStatePayload(canEdit, entries, buf.readUtf(256));
    });

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

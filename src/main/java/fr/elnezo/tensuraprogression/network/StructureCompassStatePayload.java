/*
 * Carries a list of structures, a selected id, a notice key and its arguments as one custom
 * payload. write and read form a hand-built codec, so they must visit the fields in the same
 * order: structure count and entries, selected id, notice key, then argument count and arguments.
 * Both sides bound the lists at 512 structures and 4 arguments, so an oversized list is cut short
 * rather than rejected. Each string has an explicit length limit, and writeUtf fails to encode a
 * longer value.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StructureCompassStatePayload(List<StructureView> structures, String selectedId, String noticeKey,
                                           List<String> noticeArguments)
        implements CustomPacketPayload {

    /**
     * Upper bound on structure entries: write truncates to it and read clamps the decoded count to
     * it.
     */
    private static final int MAX_STRUCTURES = 512;
    private static final int MAX_ARGUMENTS = 4;

    public static final Type<StructureCompassStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("structure_compass_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureCompassStatePayload> STREAM_CODEC = StreamCodec.of(
            StructureCompassStatePayload::write, StructureCompassStatePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, StructureCompassStatePayload payload) {
        // A list of 600 structures sends only its first 512, and the count written matches the
        // number of entries that follow it.
        int size = Math.min(MAX_STRUCTURES, payload.structures.size());
        buffer.writeVarInt(size);
        for (int index = 0; index < size; index++) {
            StructureView structure = payload.structures.get(index);
            buffer.writeUtf(structure.id, 256);
            buffer.writeUtf(structure.name, 256);
            buffer.writeUtf(structure.source, 128);
        }
        buffer.writeUtf(payload.selectedId, 256);
        buffer.writeUtf(payload.noticeKey, 256);
        int arguments = Math.min(MAX_ARGUMENTS, payload.noticeArguments.size());
        buffer.writeVarInt(arguments);
        for (int index = 0; index < arguments; index++) buffer.writeUtf(payload.noticeArguments.get(index), 256);
    }

    private static StructureCompassStatePayload read(RegistryFriendlyByteBuf buffer) {
        // A negative count reads as zero and a count above 512 as 512. write never sends more than
        // 512, so this clamp bounds allocation without shifting the fields that come after.
        int size = Math.min(MAX_STRUCTURES, Math.max(0, buffer.readVarInt()));
        List<StructureView> structures = new ArrayList<>(size);
        for (int index = 0; index < size; index++) structures.add(new StructureView(
                buffer.readUtf(256), buffer.readUtf(256), buffer.readUtf(128)));
        String selected = buffer.readUtf(256);
        String notice = buffer.readUtf(256);
        int arguments = Math.min(MAX_ARGUMENTS, Math.max(0, buffer.readVarInt()));
        List<String> noticeArguments = new ArrayList<>(arguments);
        for (int index = 0; index < arguments; index++) noticeArguments.add(buffer.readUtf(256));
        // List.copyOf returns unmodifiable lists, so code holding the decoded payload cannot
        // change its contents.
        return new StructureCompassStatePayload(List.copyOf(structures), selected, notice, List.copyOf(noticeArguments));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record StructureView(String id, String name, String source) {}
}

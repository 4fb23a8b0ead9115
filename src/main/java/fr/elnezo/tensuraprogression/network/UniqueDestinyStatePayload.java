/*
 * Carries three flags, three counters, five hint and name strings, a list of conditions and a
 * notice as one custom payload. write and read form a hand-built codec that must visit the fields
 * in the same order, with the condition list sent as a VarInt count followed by its entries and
 * the notice last. Strings carry explicit limits of 64 to 1024 characters, and writeUtf fails to
 * encode any longer value.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UniqueDestinyStatePayload(
        boolean enabled,
        boolean available,
        boolean completed,
        int overallProgress,
        int clueStage,
        int cooldownSeconds,
        String sourceHint,
        String lengthHint,
        String initialsHint,
        String maskedName,
        String fullName,
        List<ConditionView> conditions,
        String notice) implements CustomPacketPayload {

    public static final Type<UniqueDestinyStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("unique_destiny_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UniqueDestinyStatePayload> STREAM_CODEC = StreamCodec.of(
            UniqueDestinyStatePayload::write, UniqueDestinyStatePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, UniqueDestinyStatePayload state) {
        buffer.writeBoolean(state.enabled);
        buffer.writeBoolean(state.available);
        buffer.writeBoolean(state.completed);
        buffer.writeVarInt(state.overallProgress);
        buffer.writeVarInt(state.clueStage);
        buffer.writeVarInt(state.cooldownSeconds);
        buffer.writeUtf(state.sourceHint, 128);
        buffer.writeUtf(state.lengthHint, 128);
        buffer.writeUtf(state.initialsHint, 128);
        buffer.writeUtf(state.maskedName, 256);
        buffer.writeUtf(state.fullName, 256);
        // The whole condition list is written, but read keeps at most 16 entries. The list must
        // therefore hold 16 or fewer for the notice after it to decode from the right bytes.
        buffer.writeVarInt(state.conditions.size());
        for (var condition : state.conditions) {
            buffer.writeUtf(condition.type, 64);
            buffer.writeVarInt(condition.progress);
            buffer.writeVarInt(condition.revealLevel);
            buffer.writeVarLong(condition.current);
            buffer.writeVarLong(condition.target);
        }
        buffer.writeUtf(state.notice, 1024);
    }

    private static UniqueDestinyStatePayload read(RegistryFriendlyByteBuf buffer) {
        var enabled = buffer.readBoolean();
        var available = buffer.readBoolean();
        var completed = buffer.readBoolean();
        var progress = buffer.readVarInt();
        var clueStage = buffer.readVarInt();
        var cooldown = buffer.readVarInt();
        var source = buffer.readUtf(128);
        var length = buffer.readUtf(128);
        var initials = buffer.readUtf(128);
        var masked = buffer.readUtf(256);
        var full = buffer.readUtf(256);
        // Math.min caps only the upper end: a count of 20 becomes 16, while a negative count
        // passes through and makes the ArrayList constructor throw IllegalArgumentException.
        var conditionCount = Math.min(16, buffer.readVarInt());
        List<ConditionView> conditions = new ArrayList<>(conditionCount);
        for (int i = 0; i < conditionCount; i++) {
            // Arguments are evaluated left to right, which gives the read order type, progress,
            // reveal level, current, target, matching the order in write.
            conditions.add(new ConditionView(buffer.readUtf(64), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarLong(), buffer.readVarLong()));
        }
        // The notice read in the last argument consumes the bytes after the conditions. The
        // conditions list stays the mutable ArrayList built above.
        return new UniqueDestinyStatePayload(enabled, available, completed, progress, clueStage,
                cooldown, source, length, initials, masked, full, conditions, buffer.readUtf(1024));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record ConditionView(String type, int progress, int revealLevel, long current, long target) {}
}

/*
 * Snapshot of a player's quest state sent from server to client. It holds three seal counts, a
 * list of quest views, chapter progress and a notice string. The codec is written by hand with
 * write and read, so both must visit the fields in the same order, with the quest list prefixed by
 * its size.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record QuestStatePayload(
    int basicSeals,
    int mediumSeals,
    int hardSeals,
    List<QuestView> quests,
    int chapter,
    int chapters,
    String chapterId,
    int chapterProgress,
    int chapterTarget,
    String notice
) implements CustomPacketPayload {
    public static final Type<QuestStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("quest_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestStatePayload> STREAM_CODEC = StreamCodec.of(
        QuestStatePayload::write,
        QuestStatePayload::read
    );

    /**
     * The order of writes here is the wire format. Adding or moving a field needs the same change
     * in read, otherwise every value after it is misread.
     */
    private static void write(RegistryFriendlyByteBuf buf, QuestStatePayload payload) {
        buf.writeVarInt(payload.basicSeals);
        buf.writeVarInt(payload.mediumSeals);
        buf.writeVarInt(payload.hardSeals);
        buf.writeVarInt(payload.quests.size());
        for (QuestView view : payload.quests) {
            buf.writeVarInt(view.difficulty);
            buf.writeUtf(view.templateId);
            buf.writeUtf(view.objective);
            buf.writeVarInt(view.target);
            buf.writeVarInt(view.progress);
            buf.writeDouble(view.threshold);
            buf.writeVarLong(view.cooldownSeconds);
            buf.writeBoolean(view.canReroll);
        }
        buf.writeVarInt(payload.chapter);
        buf.writeVarInt(payload.chapters);
        // chapterId and notice carry explicit length caps of 64 and 1024, matched in read, and a
        // longer string fails while encoding. templateId and objective use the default cap on both
        // sides.
        buf.writeUtf(payload.chapterId, 64);
        buf.writeVarInt(payload.chapterProgress);
        buf.writeVarInt(payload.chapterTarget);
        buf.writeUtf(payload.notice, 1024);
    }

    private static QuestStatePayload read(RegistryFriendlyByteBuf buf) {
        int basicSeals = buf.readVarInt();
        int mediumSeals = buf.readVarInt();
        int hardSeals = buf.readVarInt();
        // Every view that was written is read; 16 bounds only the initial list capacity.
        int count = buf.readVarInt();
        // A negative count makes the ArrayList constructor throw, so such a buffer fails to decode
        // instead of giving an empty list. A count of 40 starts with capacity 16 and grows as
        // views are added.
        List<QuestView> quests = new ArrayList<>(Math.min(16, count));
        for (int i = 0; i < count; i++) {
            // Java evaluates these arguments left to right, so each read lines up with the write
            // made in the same position.
            quests.add(new QuestView(
                buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readVarLong(), buf.readBoolean()
            ));
        }
        int chapter = buf.readVarInt();
        int chapters = buf.readVarInt();
        String chapterId = buf.readUtf(64);
        int chapterProgress = buf.readVarInt();
        int chapterTarget = buf.readVarInt();
        return new QuestStatePayload(basicSeals, mediumSeals, hardSeals, quests, chapter, chapters, chapterId, chapterProgress, chapterTarget, buf.readUtf(1024));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record QuestView(int difficulty, String templateId, String objective, int target, int progress, double threshold, long cooldownSeconds, boolean canReroll) {
    }
}

/*
 * Server-to-client snapshot of the boss arena: whether it is enabled, the player's arena and fight
 * state, cooldowns, the active boss name, a list of bosses, horde wave progress, a ranking and a
 * notice. write sends the fixed fields, then a count-prefixed boss list, the horde fields, a
 * count-prefixed ranking and finally the notice. read consumes them in exactly that order.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BossArenaStatePayload(boolean enabled, boolean inArena, boolean activeFight,
                                    long cooldownSeconds, String activeBossName, List<BossView> bosses,
                                    long hordeCooldownSeconds, int hordeWave, int hordeBest,
                                    int hordeWaves, List<String> ranking, String notice)
        implements CustomPacketPayload {
    public static final Type<BossArenaStatePayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("boss_arena_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BossArenaStatePayload> STREAM_CODEC =
            StreamCodec.of(BossArenaStatePayload::write, BossArenaStatePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, BossArenaStatePayload payload) {
        buffer.writeBoolean(payload.enabled);
        buffer.writeBoolean(payload.inArena);
        buffer.writeBoolean(payload.activeFight);
        buffer.writeVarLong(payload.cooldownSeconds);
        buffer.writeUtf(payload.activeBossName, 256);
        // The full list size is written, while read keeps at most 256 entries, so boss lists must
        // stay within 256 entries for the fields after them to line up.
        buffer.writeVarInt(payload.bosses.size());
        for (BossView bossView : payload.bosses) {
            buffer.writeUtf(bossView.id, 256);
            buffer.writeUtf(bossView.name, 256);
            buffer.writeUtf(bossView.source, 128);
            // ep goes out as an eight-byte double, after three strings capped at 256, 256 and 128
            // characters.
            buffer.writeDouble(bossView.ep);
        }
        buffer.writeVarLong(payload.hordeCooldownSeconds);
        buffer.writeVarInt(payload.hordeWave);
        buffer.writeVarInt(payload.hordeBest);
        buffer.writeVarInt(payload.hordeWaves);
        buffer.writeVarInt(payload.ranking.size());
        for (String entry : payload.ranking) buffer.writeUtf(entry, 128);
        buffer.writeUtf(payload.notice, 1024);
    }

    private static BossArenaStatePayload read(RegistryFriendlyByteBuf buffer) {
        boolean enabled = buffer.readBoolean();
        boolean inArena = buffer.readBoolean();
        boolean activeFight = buffer.readBoolean();
        long cooldown = buffer.readVarLong();
        String activeBossName = buffer.readUtf(256);
        // Capping the count bounds the list allocation. A negative count survives Math.min and
        // makes the ArrayList constructor throw.
        int count = Math.min(256, buffer.readVarInt());
        List<BossView> views = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            views.add(new BossView(buffer.readUtf(256), buffer.readUtf(256), buffer.readUtf(128),
                    buffer.readDouble()));
        }
        long hordeCooldown = buffer.readVarLong();
        int hordeWave = buffer.readVarInt();
        int hordeBest = buffer.readVarInt();
        int hordeWaves = buffer.readVarInt();
        int rankingSize = buffer.readVarInt();
        // A ranking size outside 0..16 rejects the whole packet; 16 entries decode, and 17 throw
        // IllegalArgumentException.
        if (rankingSize < 0 || rankingSize > 16) throw new IllegalArgumentException("Invalid ranking");
        List<String> ranking = new ArrayList<>(rankingSize);
        for (int index = 0; index < rankingSize; index++) ranking.add(buffer.readUtf(128));
        // The notice is read last, as the final constructor argument, after every other field has
        // been consumed.
        return new BossArenaStatePayload(enabled, inArena, activeFight, cooldown, activeBossName, views,
                hordeCooldown, hordeWave, hordeBest, hordeWaves, ranking, buffer.readUtf(1024));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * One boss entry as listed in the state payload.
     */
    public record BossView(String id, String name, String source, double ep) {
    }
}

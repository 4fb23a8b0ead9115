/*
 * Server-to-client snapshot of one battle form kind: eligibility, skill and active flags, the
 * current look, a notice, and progress values for EP, boss kills, raid, souls and the current
 * choice. Fields are written and read strictly in declaration order, so a field added to one
 * lambda must go in at the same position in the other.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BattleFormStatePayload(int kind, boolean eligible, boolean hasSkill, boolean active,
                                     BattleLook look, String notice, boolean doubleEgg, boolean demonSeed,
                                     long epRequired, boolean epOk, int bossKills, int bossNeeded, boolean raidOk,
                                     int souls, int choice)
        implements CustomPacketPayload {
    public static final Type<BattleFormStatePayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("battle_form_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleFormStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.kind);
                buffer.writeBoolean(payload.eligible);
                buffer.writeBoolean(payload.hasSkill);
                buffer.writeBoolean(payload.active);
                payload.look.write(buffer);
                // The notice is capped at 256 characters on both sides; writeUtf fails on a longer
                // string and readUtf rejects longer input, so notices must be trimmed before
                // building the payload.
                buffer.writeUtf(payload.notice, 256);
                buffer.writeBoolean(payload.doubleEgg);
                buffer.writeBoolean(payload.demonSeed);
                buffer.writeVarLong(payload.epRequired);
                buffer.writeBoolean(payload.epOk);
                buffer.writeVarInt(payload.bossKills);
                buffer.writeVarInt(payload.bossNeeded);
                buffer.writeBoolean(payload.raidOk);
                buffer.writeVarInt(payload.souls);
                // choice is sent plus one and read minus one, so -1 travels as 0 and fits in a
                // one-byte VarInt instead of five; for example, -1 becomes 0 and back to -1, and 2
                // becomes 3 and back to 2.
                buffer.writeVarInt(payload.choice + 1);
            },
            buffer -> new BattleFormStatePayload(buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), BattleLook.read(buffer), buffer.readUtf(256), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readVarLong(), buffer.readBoolean(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt() - 1));

    /**
     * hero and demon compare kind with BattleFormRequestPayload's kind constants, so both payloads
     * must keep one numbering.
     */
    public boolean hero() { return kind == BattleFormRequestPayload.HERO; }

    public boolean demon() { return kind == BattleFormRequestPayload.DEMON; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

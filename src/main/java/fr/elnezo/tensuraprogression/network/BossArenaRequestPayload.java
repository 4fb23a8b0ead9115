/*
 * Client request to the boss arena: an action code and a boss id, encoded as a VarInt followed by
 * a UTF-8 string via StreamCodec.composite. bossId is encoded for every action, so it must be
 * non-null even for actions such as SYNC or LEAVE.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BossArenaRequestPayload(int action, String bossId) implements CustomPacketPayload {
    public static final int SYNC = 0, START = 1, LEAVE = 2, HORDE = 3, WALPURGIS = 4;

    public static final Type<BossArenaRequestPayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("boss_arena_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BossArenaRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BossArenaRequestPayload::action,
            ByteBufCodecs.STRING_UTF8, BossArenaRequestPayload::bossId,
            BossArenaRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

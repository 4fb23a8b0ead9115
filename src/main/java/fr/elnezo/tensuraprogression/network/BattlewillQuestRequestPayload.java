/*
 * Client request about the Battlewill quest that carries only an action code, encoded as a single
 * VarInt by StreamCodec.composite using the record's accessor and constructor.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BattlewillQuestRequestPayload(int action) implements CustomPacketPayload {
    /**
     * The codec does not check the action against these constants; any integer decodes.
     */
    public static final int SYNC = 0;
    public static final int CLAIM = 1;
    public static final int REROLL = 2;

    public static final Type<BattlewillQuestRequestPayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("battlewill_quest_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattlewillQuestRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    BattlewillQuestRequestPayload::action,
                    BattlewillQuestRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a player's quest request to the server as two varints, an action code and a difficulty
 * ordinal. ProgressionNetwork turns it into a claim, a reroll or a plain state refresh.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record QuestRequestPayload(int action, int difficulty) implements CustomPacketPayload {
    /**
     * SYNC has no case in the server's switch, so sending it only returns the current quest state.
     */
    public static final int SYNC = 0;
    public static final int CLAIM = 1;
    public static final int REROLL = 2;
    public static final Type<QuestRequestPayload> TYPE = new Type<>(TensuraProgressionAddon.id("quest_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestRequestPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, QuestRequestPayload::action,
        ByteBufCodecs.VAR_INT, QuestRequestPayload::difficulty,
        QuestRequestPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Client-to-server request about a battle form: an action code, a form kind and a BattleLook. It
 * is encoded as two VarInts followed by the look's own encoding. The kind constants are the same
 * numbering BattleFormStatePayload.hero and demon test against.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BattleFormRequestPayload(int action, int kind, BattleLook look) implements CustomPacketPayload {
    public static final int SYNC = 0, SAVE = 1, TOGGLE = 2, RITUAL = 3, SEED = 4, CHOOSE = 10;
    public static final int BATTLE = 0, HERO = 1, DEMON = 2;

    public static final Type<BattleFormRequestPayload> TYPE =
            new Type<>(TensuraProgressionAddon.id("battle_form_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleFormRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.action);
                buffer.writeVarInt(payload.kind);
                // The look is written last through BattleLook.write, and BattleLook.read clamps it
                // on decode, so out-of-range look values arrive clamped.
                payload.look.write(buffer);
            },
            buffer -> new BattleFormRequestPayload(buffer.readVarInt(), buffer.readVarInt(), BattleLook.read(buffer)));

    /**
     * Builds a SYNC request with BattleLook.DEFAULT, because the encoder calls look.write and
     * needs a non-null look even when only the kind matters.
     */
    public static BattleFormRequestPayload sync(int kind) {
        return new BattleFormRequestPayload(SYNC, kind, BattleLook.DEFAULT);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

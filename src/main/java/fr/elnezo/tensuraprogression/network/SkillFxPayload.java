/*
 * Describes one skill effect sent to clients: a kind code from the constants below, plus source,
 * target, count, duration, a seed and two floats. The codec checks count and duration only while
 * decoding, so the reader rejects values the writer will still encode.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SkillFxPayload(int kind, int source, int target, int count, int duration, long seed, float a, float b) implements CustomPacketPayload {
    /**
     * The kind codes run from 1 to 21, and the codec does not check kind against them, so an
     * unknown kind still decodes.
     */
    public static final int DISINTEGRATION = 1;
    public static final int CHARGE = 2;
    public static final int MIST = 3;
    public static final int CAST = 4;
    public static final int ACQUIRE = 5;
    public static final int LINK = 6;
    public static final int REVIVE = 7;
    public static final int DEVOUR = 8;
    public static final int ANALYSIS = 9;
    public static final int BREATH = 10;
    public static final int NOVA = 11;
    public static final int TRANSFORM = 12;
    public static final int AURA = 13;
    public static final int HAKI = 14;
    public static final int STARFALL = 15;
    public static final int EYE = 16;
    public static final int SLASH = 17;
    public static final int CINEMATIC = 18;
    public static final int SHIELD = 19;
    public static final int TIME_STOP = 20;
    public static final int CHAMPION = 21;
    public static final Type<SkillFxPayload> TYPE = new Type<>(TensuraProgressionAddon.id("skill_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillFxPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.kind);
            buf.writeVarInt(p.source);
            buf.writeVarInt(p.target);
            buf.writeVarInt(p.count);
            buf.writeVarInt(p.duration);
            // The seed is written as a fixed eight-byte long and each float as four bytes, unlike
            // the varint fields before them.
            buf.writeLong(p.seed);
            buf.writeFloat(p.a);
            buf.writeFloat(p.b);
        }, buf -> {
            int kind = buf.readVarInt();
            int source = buf.readVarInt();
            int target = buf.readVarInt();
            int count = buf.readVarInt();
            int duration = buf.readVarInt();
            // Count must lie in 0 to 255 and duration in 0 to 1200. The check runs after the five
            // varints and before the rest is read. Count 256 or duration -1 throws and decoding
            // fails, while count 255 with duration 1200 passes.
            if (count < 0 || count > 255 || duration < 0 || duration > 1200) {
                throw new IllegalArgumentException("Invalid skill fx");
            }
            return new SkillFxPayload(kind, source, target, count, duration, buf.readLong(), buf.readFloat(), buf.readFloat());
        });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

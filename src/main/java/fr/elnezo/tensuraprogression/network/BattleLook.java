/*
 * Holds the customizable appearance of a battle form (wing style and colors, aura, crown, wing
 * size, eye glow, armor style and colors) and converts it to and from network buffers and NBT.
 * Both read and load pass their result through clamped, so any decoded instance keeps each
 * selector and size in range and each color in 24 bits. save stores the fields exactly as they
 * are.
 */
package fr.elnezo.tensuraprogression.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;

public record BattleLook(int wingStyle, int wingColor, int tipColor, int auraColor,
                         int crown, int wingSize, boolean eyeGlow,
                         int armor, int armorColor, int trimColor) {
    /**
     * Every DEFAULT value already lies inside the ranges clamped enforces. load falls back to it
     * when the tag is null or has no wingStyle.
     */
    public static final BattleLook DEFAULT =
            new BattleLook(0, 0x4A2E22, 0xF4F1EA, 0xFF6FCF, 1, 100, false, 2, 0x2A1E3A, 0xE8C15A);

    public BattleLook clamped() {
        // Colors are masked to 24-bit RGB, dropping any top byte, so 0xFF4A2E22 becomes 0x4A2E22.
        // wingSize is held to 70..140, so 200 becomes 140. The selectors are held to wingStyle
        // 0..2, crown 0..3 and armor 0..3.
        return new BattleLook(Mth.clamp(wingStyle, 0, 2), wingColor & 0xFFFFFF, tipColor & 0xFFFFFF,
                auraColor & 0xFFFFFF, Mth.clamp(crown, 0, 3), Mth.clamp(wingSize, 70, 140), eyeGlow,
                Mth.clamp(armor, 0, 3), armorColor & 0xFFFFFF, trimColor & 0xFFFFFF);
    }

    /**
     * Colors use fixed four-byte writeInt, the rest VarInt or boolean; read must consume these in
     * exactly this order.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(wingStyle);
        buffer.writeInt(wingColor);
        buffer.writeInt(tipColor);
        buffer.writeInt(auraColor);
        buffer.writeVarInt(crown);
        buffer.writeVarInt(wingSize);
        buffer.writeBoolean(eyeGlow);
        buffer.writeVarInt(armor);
        buffer.writeInt(armorColor);
        buffer.writeInt(trimColor);
    }

    public static BattleLook read(RegistryFriendlyByteBuf buffer) {
        return new BattleLook(buffer.readVarInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(),
                buffer.readVarInt(), buffer.readInt(), buffer.readInt()).clamped();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("wingStyle", wingStyle);
        tag.putInt("wingColor", wingColor);
        tag.putInt("tipColor", tipColor);
        tag.putInt("auraColor", auraColor);
        tag.putInt("crown", crown);
        tag.putInt("wingSize", wingSize);
        tag.putBoolean("eyeGlow", eyeGlow);
        tag.putInt("armor", armor);
        tag.putInt("armorColor", armorColor);
        tag.putInt("trimColor", trimColor);
        return tag;
    }

    public static BattleLook load(CompoundTag tag) {
        // A missing wingStyle key means the whole look is DEFAULT. The three armor keys are
        // checked one by one, so a tag that has wing keys but lacks armor keys keeps its wing
        // settings and takes DEFAULT's armor values.
        if (tag == null || !tag.contains("wingStyle")) return DEFAULT;
        return new BattleLook(tag.getInt("wingStyle"), tag.getInt("wingColor"),
                tag.getInt("tipColor"), tag.getInt("auraColor"), tag.getInt("crown"),
                tag.getInt("wingSize"), tag.getBoolean("eyeGlow"),
                tag.contains("armor") ? tag.getInt("armor") : DEFAULT.armor(),
                tag.contains("armorColor") ? tag.getInt("armorColor") : DEFAULT.armorColor(),
                tag.contains("trimColor") ? tag.getInt("trimColor") : DEFAULT.trimColor()).clamped();
    }
}

// Stand-in for Minecraft's DamageType: a message id and exhaustion (data entries of the damage_type registry).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1F); }
}

// Stand-in for Minecraft's SoundInstance: a sound to play (event, volume, pitch).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
    SoundEvent getSound();
    float getVolume();
    float getPitch();
}

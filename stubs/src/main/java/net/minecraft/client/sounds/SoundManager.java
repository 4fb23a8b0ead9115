// Stand-in for Minecraft's SoundManager: no audio; it keeps the sounds asked for until the launcher takes them.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) { played.add(sound); }

    /** The sounds played since the last call, then forgets them. */
    public List<SoundInstance> takePlayed() { List<SoundInstance> out = List.copyOf(played); played.clear(); return out; }
}

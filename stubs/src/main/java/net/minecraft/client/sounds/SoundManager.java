// Stand-in for the game's sound player: nothing is heard; the sounds played are counted by name.
package net.minecraft.client.sounds;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoundManager {
    public final Map<String, Integer> played = new LinkedHashMap<>();

    public void play(String sound) { played.merge(sound, 1, Integer::sum); }

    public void play(net.minecraft.client.resources.sounds.SoundInstance sound) { play(sound.getLocation().toString()); }
}

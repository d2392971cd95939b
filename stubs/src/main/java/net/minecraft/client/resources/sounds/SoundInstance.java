// Stand-in for the game's playable sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getLocation();

    float getVolume();

    float getPitch();
}

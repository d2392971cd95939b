// Stand-in for the sound engine (SoundEngine) under intermediary names: no audio device; it works out each played sound's volume and keeps it.
package net.minecraft;

public class class_1140 {
    /** The volume each played sound got, newest last. */
    public final java.util.List<Float> volumes = new java.util.ArrayList<>();

    /** Plays a sound: at its volume (nothing is heard). */
    public void method_4854(class_1113 sound) {
        volumes.add(method_4853(sound));
    }

    /** A sound's volume: its own, within 0..1. */
    public float method_4853(class_1113 sound) {
        return Math.clamp(sound.method_4781(), 0.0F, 1.0F);
    }
}

// Stand-in for the game class net.minecraft.class_1109 (a positioned sound) under intermediary names: the event, pitch and volume.
package net.minecraft;

public class class_1109 extends class_1113 {
    public final class_3414 sound;
    public final float pitch, volume;

    class_1109(class_3414 sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound, pitch, volume); }
    public static class_1109 method_4758(class_3414 sound, float pitch) { return new class_1109(sound, pitch, 0.25F); }

    @Override public class_2960 method_4775() { return sound.method_14833(); }
    @Override public float method_4781() { return volume; }
}

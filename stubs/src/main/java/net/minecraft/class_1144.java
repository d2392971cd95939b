// Stand-in for the game class net.minecraft.class_1144 (the sound manager) under intermediary names: no audio device, it records the sounds played and plays them through its sound engine.
package net.minecraft;

public class class_1144 {
    /** Sounds played, newest last (there is no audio device here). */
    public final java.util.List<class_1113> played = new java.util.ArrayList<>();

    /** Plays a sound. */
    public void method_4873(class_1113 sound) {
        played.add(sound);
        engine.method_4854(sound);
    }
    private final class_1140 engine = new class_1140();
    /** The sound engine. */
    public class_1140 engine() { return engine; }
}

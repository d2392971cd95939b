// Stand-in for the game class net.minecraft.class_34 (a saved world's summary) under intermediary names: the start's world.
package net.minecraft;

public class class_34 {
    private final String folder, name;
    private final long lastPlayed;

    public class_34(String folder, String name, long lastPlayed) {
        this.folder = folder;
        this.name = name;
        this.lastPlayed = lastPlayed;
    }

    /** The world's folder name. */
    public java.lang.String method_248() { return folder; }
    /** Its icon (none). */
    public java.nio.file.Path method_27020() { return null; }
    public net.minecraft.class_1934 method_247() { return class_1934.field_9215; }
    /** Hardcore. */
    public boolean method_257() { return false; }
    /** The world's name. */
    public java.lang.String method_252() { return name; }
    /** Locked (open elsewhere). */
    public boolean method_27021() { return false; }
    /** Needs an upgrade. */
    public boolean method_33784() { return false; }
    /** Can be played by this game version. */
    public boolean method_38496() { return true; }
    public long method_249() { return lastPlayed; }
    /** The version line. */
    public net.minecraft.class_2561 method_258() { return class_2561.method_43470(folder); }
    /** Can be deleted. */
    public boolean method_54555() { return true; }
}

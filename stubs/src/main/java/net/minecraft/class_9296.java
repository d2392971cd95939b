// Stand-in for the game class net.minecraft.class_9296 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9296 {
    private final String name;

    private class_9296(String name) { this.name = name; }

    /** The profile of a player name. */
    public static class_9296 method_74889(java.lang.String name) { return new class_9296(name); }
}

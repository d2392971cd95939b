// Stand-in for the game class net.minecraft.class_3414 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3414 {
    private final class_2960 id;

    public class_3414(class_2960 id) {
        this.id = id;
    }

    /** A sound event of this id. */
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); }
    public class_2960 method_14833() { return id; }
}

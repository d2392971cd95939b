// Stand-in for the game class net.minecraft.class_12178 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12178 {
    public final String kind;
    public final java.util.List<class_243> points;
    public boolean throughWalls;

    public class_12178(String kind, java.util.List<class_243> points) {
        this.kind = kind; this.points = points;
    }

    public class_12178() { this("?", java.util.List.of()); }

    /** Drawn through walls. */
    public class_12178 method_75533() { this.throughWalls = true; return this; }
}

// Stand-in for the game class net.minecraft.class_8685 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_8685 {
    /** The default skin. */
    public static final class_8685 DEFAULT = new class_8685();
    private final Asset body = new Asset(class_2960.method_60656("entity/player/wide/steve"));

    /** The body texture. */
    public Asset comp_1626() { return body; }

    /** A texture asset and its path. */
    public record Asset(class_2960 comp_3627) {
    }
}

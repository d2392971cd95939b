// Stand-in for the game class net.minecraft.class_1792 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1792 {
    /** Items by id, in creation order. */
    static final java.util.Map<class_2960, class_1792> BY_ID = new java.util.LinkedHashMap<>();
    private final class_2960 id;

    public class_1792() { this("unnamed_" + BY_ID.size()); }

    /** An item of this id (path in the minecraft namespace). */
    public class_1792(String name) {
        this.id = class_2960.method_60656(name);
        BY_ID.putIfAbsent(id, this);
    }

    public class_2960 id() { return id; }

    @Override public String toString() { return id.toString(); }
}

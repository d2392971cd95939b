// Stand-in for the game class net.minecraft.class_5321 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_5321<T> {
    private final class_2960 registry, value;

    public class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    /** The key of this id in the registry named by the registry key. */
    public static <T> class_5321<T> method_29179(class_5321<?> registry, class_2960 id) {
        return new class_5321<>(registry.value, id);
    }

    /** The id. */
    public class_2960 method_29177() { return value; }

    @Override public boolean equals(Object o) { return o instanceof class_5321<?> k && k.registry.equals(registry) && k.value.equals(value); }
    @Override public int hashCode() { return registry.hashCode() * 31 + value.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}

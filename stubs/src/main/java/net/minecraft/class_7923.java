// Stand-in for the game class net.minecraft.class_7923 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_7923 {
    /** The item registry, keyed by id. */
    public static final net.minecraft.class_2378<net.minecraft.class_1792> field_41178 = new net.minecraft.class_2378<>() {
        @Override public net.minecraft.class_2960 method_10221(net.minecraft.class_1792 item) { return item.id(); }
        @Override public net.minecraft.class_1792 method_63535(net.minecraft.class_2960 id) {
            class_1802.field_8162.id();
            return class_1792.BY_ID.getOrDefault(id, class_1802.field_8162);
        }
    };
    /** The particle type registry: the types of class_2398, keyed by their field names (the stand-in knows no other ids). */
    public static final net.minecraft.class_2378<net.minecraft.class_2396<?>> field_41180 = new net.minecraft.class_2378<>() {
        private final java.util.Map<class_2960, class_2396<?>> byId = new java.util.LinkedHashMap<>();
        {
            for (java.lang.reflect.Field f : class_2398.class.getFields()) {
                try {
                    if (f.get(null) instanceof class_2396<?> t) byId.put(class_2960.method_60656(f.getName()), t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        @Override public class_2960 method_10221(class_2396<?> type) {
            for (var e : byId.entrySet()) if (e.getValue() == type) return e.getKey();
            return null;
        }
        @Override public class_2396<?> method_63535(class_2960 id) { return byId.get(id); }
        @Override public java.util.Set<java.util.Map.Entry<class_5321<class_2396<?>>, class_2396<?>>> method_29722() {
            java.util.Set<java.util.Map.Entry<class_5321<class_2396<?>>, class_2396<?>>> out = new java.util.LinkedHashSet<>();
            for (var e : byId.entrySet()) out.add(java.util.Map.entry(new class_5321<>(class_2960.method_60656("particle_type"), e.getKey()), e.getValue()));
            return out;
        }
    };
}

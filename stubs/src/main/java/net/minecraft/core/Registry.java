// Stand-in for the game's registry: elements keyed by id, in registration order, with numeric ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<T, Integer> numbers = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, String id, T value) { return register(registry, Identifier.parse(id), value); }

    public static <T> T register(Registry<? super T> registry, ResourceKey<?> key, T value) { return register(registry, key.location(), value); }

    /**
     * A duplicate id or value is not refused here but added again; the game throws on both.
     */
    @SuppressWarnings("unchecked")
    private Holder.Reference<T> add(Identifier id, Object value) {
        T v = (T) value;
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), v);
        byId.put(id, ref);
        byValue.put(v, ref);
        numbers.put(v, byNumber.size());
        byNumber.add(v);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** The id of a registered value; the default id (or null) for one that is not registered. */
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    /** The value under an id; the default value (or null) when none is registered there. */
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref != null) return ref.value();
        Holder.Reference<T> def = defaultId == null ? null : byId.get(defaultId);
        return def == null ? null : def.value();
    }

    public T getValue(ResourceKey<T> key) { return key == null ? null : getValue(key.location()); }

    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.location()); }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Set<Identifier> keySet() { return byId.keySet(); }

    /**
     * An unregistered value gives -1 even when a default id is set; the game's defaulted
     * registries give the default's id instead.
     */
    public int getId(T value) {
        Integer n = numbers.get(value);
        return n == null ? -1 : n;
    }

    /**
     * Out of range gives null even with a default id; the game's defaulted registries return the
     * default value.
     */
    public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null; }

    public int size() { return byNumber.size(); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Holder.Reference<T> holderOf(T value) { return byValue.get(value); }

    public Stream<T> stream() { return byNumber.stream(); }

    @Override
    public Iterator<T> iterator() { return byNumber.iterator(); }
}

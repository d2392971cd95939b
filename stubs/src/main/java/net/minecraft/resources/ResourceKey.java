// Stand-in for the game's registry key: a registry name plus an element id, interned by equality.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier registryName;
    private final Identifier location;

    private ResourceKey(Identifier registryName, Identifier location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier location) {
        // A new key each call, unlike the game, which interns keys so equal ones share one
        // instance; compare keys here with equals, never ==.
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier name) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), name);
    }

    public Identifier identifier() { return location; }

    public Identifier location() { return location; }

    public Identifier registry() { return registryName; }

    public boolean isFor(ResourceKey<? extends net.minecraft.core.Registry<?>> registry) { return registryName.equals(registry.location); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && registryName.equals(k.registryName) && location.equals(k.location);
    }

    @Override
    public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}

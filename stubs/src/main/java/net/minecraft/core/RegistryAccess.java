// Stand-in for the game's registry access: the registries of a world, by key (the built-in ones here).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        // Only the built-in registries are searched; a game world's access also holds its
        // data-driven registries.
        for (var f : net.minecraft.core.registries.BuiltInRegistries.class.getFields()) {
            try {
                if (f.get(null) instanceof Registry<?> r && r.key().equals(key)) return Optional.of((Registry<E>) r);
            } catch (IllegalAccessException e) {
                // not readable: skipped
            }
        }
        return Optional.empty();
    }

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default <T> net.minecraft.resources.RegistryOps<T> createSerializationContext(com.mojang.serialization.DynamicOps<T> ops) {
        return net.minecraft.resources.RegistryOps.create(ops, this);
    }
}

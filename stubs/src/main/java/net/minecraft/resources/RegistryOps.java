// Stand-in for the game's registry-aware serialized form: a plain form plus the registries ids resolve in.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    /** Ids resolve in the built-in registries here, so the provider is not kept. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate);
    }

    @Override
    public DynamicOps<T> base() { return delegate.base(); }
}

// Stand-in for the legacy (1.8.9) Sodium port's option with a value: a pending value over a binding (load, save).
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class StatefulOption<V> extends Option {
    private final Supplier<V> load;
    private final Consumer<V> save;
    private V value;

    protected StatefulOption(String name, String tooltip, BooleanSupplier enabled, Supplier<V> load, Consumer<V> save) {
        super(name, tooltip, enabled);
        this.load = load;
        this.save = save;
        this.value = load.get();
    }

    public V getValidatedValue() {
        return value;
    }

    public void modifyValue(V value) {
        this.value = value;
    }

    @Override
    public boolean hasChanged() {
        return !Objects.equals(value, load.get());
    }

    @Override
    public void applyChanges() {
        save.accept(value);
    }

    @Override
    public void resetFromBinding() {
        value = load.get();
    }
}

// Stand-in for the legacy (1.8.9) Sodium port's on/off option.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class BooleanOption extends StatefulOption<Boolean> {
    public BooleanOption(String name, String tooltip, BooleanSupplier enabled, Supplier<Boolean> load, Consumer<Boolean> save) {
        super(name, tooltip, enabled, load, save);
    }

    public void modifyValue(boolean value) {
        super.modifyValue(value);
    }
}

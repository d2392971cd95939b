// Stand-in for the legacy (1.8.9) Sodium port's number option: a stepped range and a value formatter.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import net.caffeinemc.mods.sodium.api.config.option.SteppedValidator;
import net.minecraft.unmapped.C_52592795;

public class IntegerOption extends StatefulOption<Integer> {
    private final SteppedValidator validator;
    private final IntFunction<String> formatter;

    public IntegerOption(String name, String tooltip, BooleanSupplier enabled, SteppedValidator validator, IntFunction<String> formatter,
                         Supplier<Integer> load, Consumer<Integer> save) {
        super(name, tooltip, enabled, load, save);
        this.validator = validator;
        this.formatter = formatter;
    }

    public SteppedValidator getSteppedValidator() {
        return validator;
    }

    public void modifyValue(int value) {
        super.modifyValue(value);
    }

    public C_52592795 formatValue(int value) {
        return new C_52592795(formatter.apply(value));
    }
}

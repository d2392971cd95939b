// Stand-in for the legacy (1.8.9) Sodium port's choice option: an enum value, some values possibly not allowed.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.unmapped.C_52592795;

public class EnumOption<E extends Enum<E>> extends StatefulOption<E> {
    private final Class<E> enumClass;
    private final Set<E> allowed;

    public EnumOption(String name, String tooltip, BooleanSupplier enabled, Class<E> enumClass, Set<E> allowed, Supplier<E> load, Consumer<E> save) {
        super(name, tooltip, enabled, load, save);
        this.enumClass = enumClass;
        this.allowed = allowed;
    }

    public Class<E> getEnumClass() {
        return enumClass;
    }

    public boolean isValueAllowed(E value) {
        return allowed.contains(value);
    }

    /** The value's name: its constant in lower case. */
    public C_52592795 getElementName(E value) {
        return new C_52592795(value.name().toLowerCase(Locale.ROOT));
    }
}

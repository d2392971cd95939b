// Stand-in for the legacy (1.8.9) Sodium port's option: a name, a tooltip, whether it can be changed now, and
// pending changes kept apart from the bound (applied) value.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.function.BooleanSupplier;
import net.caffeinemc.mods.sodium.client.config.search.TextSource;
import net.minecraft.unmapped.C_52592795;

public abstract class Option {
    private final String name;
    private final String tooltip;
    private final BooleanSupplier enabled;

    protected Option(String name, String tooltip, BooleanSupplier enabled) {
        this.name = name;
        this.tooltip = tooltip;
        this.enabled = enabled;
    }

    public C_52592795 getName() {
        return new C_52592795(name);
    }

    public C_52592795 getTooltip() {
        return new C_52592795(tooltip);
    }

    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    public abstract boolean hasChanged();

    public abstract void applyChanges();

    public abstract void resetFromBinding();

    /** An option found by its name. */
    public static class OptionNameSource implements TextSource {
        private final Option option;

        public OptionNameSource(Option option) {
            this.option = option;
        }

        public Option getOption() {
            return option;
        }

        @Override
        public String getText() {
            return option.getName().m_42269114();
        }
    }
}

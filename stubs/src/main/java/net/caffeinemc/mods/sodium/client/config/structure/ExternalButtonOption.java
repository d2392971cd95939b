// Stand-in for the legacy (1.8.9) Sodium port's option that opens another screen.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.function.Consumer;
import net.minecraft.unmapped.C_85740840;

public class ExternalButtonOption extends Option {
    private final Consumer<C_85740840> currentScreenConsumer;

    public ExternalButtonOption(String name, String tooltip, Consumer<C_85740840> currentScreenConsumer) {
        super(name, tooltip, () -> true);
        this.currentScreenConsumer = currentScreenConsumer;
    }

    public Consumer<C_85740840> getCurrentScreenConsumer() {
        return currentScreenConsumer;
    }

    @Override
    public boolean hasChanged() {
        return false;
    }

    @Override
    public void applyChanges() {
    }

    @Override
    public void resetFromBinding() {
    }
}

// Stand-in for the legacy (1.8.9) Sodium port's page that is another screen.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.function.Consumer;
import net.minecraft.unmapped.C_85740840;

public class ExternalPage extends Page {
    private final Consumer<C_85740840> currentScreenConsumer;

    public ExternalPage(String name, Consumer<C_85740840> currentScreenConsumer) {
        super(name);
        this.currentScreenConsumer = currentScreenConsumer;
    }

    public Consumer<C_85740840> currentScreenConsumer() {
        return currentScreenConsumer;
    }
}

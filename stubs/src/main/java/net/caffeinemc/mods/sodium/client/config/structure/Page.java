// Stand-in for the legacy (1.8.9) Sodium port's settings page.
package net.caffeinemc.mods.sodium.client.config.structure;

import net.minecraft.unmapped.C_52592795;

public abstract class Page {
    private final String name;

    protected Page(String name) {
        this.name = name;
    }

    public C_52592795 name() {
        return new C_52592795(name);
    }
}

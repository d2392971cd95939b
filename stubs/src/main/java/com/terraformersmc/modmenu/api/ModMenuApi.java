// Stand-in for Mod Menu's API entrypoint (fabric.mod.json "modmenu"): a mod's config screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The factory of the mod's config screen; the default has none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}

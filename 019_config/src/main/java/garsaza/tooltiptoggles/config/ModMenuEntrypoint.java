/*
 * Gives Mod Menu a factory that opens the AutoConfig-built settings screen for the tooltip config.
 */
package garsaza.tooltiptoggles.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.autoconfig.AutoConfig;

public class ModMenuEntrypoint implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The parent is the screen returned to on close.
        return parent -> AutoConfig.getConfigScreen(TooltipTogglesConfig.TooltipTogglesAutoConfig.class, parent)
                .get();
    }
}

/*
 * Registers a WTHIT client event listener that cancels WTHIT's tooltip just before it renders
 * whenever LookAtInfoHud reports its own card on screen, so the two overlays never draw together.
 */
package com.brivezo.client.compat.wthit;

import com.brivezo.client.render.LookAtInfoHud;

import java.awt.Rectangle;

import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonAccessor;
import mcp.mobius.waila.api.IEventListener;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.IWailaClientPlugin;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class BuildprintWthitPlugin implements IWailaClientPlugin {
    @Override
    public void register(IClientRegistrar registrar) {
        registrar.eventListener(new IEventListener() {
            @Override
            public void onBeforeTooltipRender(GuiGraphicsExtractor ctx, Rectangle rect,
                                              ICommonAccessor accessor, IPluginConfig config,
                                              Canceller canceller) {
                // Checked anew before each tooltip render with no stored state, so WTHIT's tooltip
                // returns once the card hides.
                if (LookAtInfoHud.cardShowing()) {
                    canceller.cancel();
                }
            }
        });
    }
}

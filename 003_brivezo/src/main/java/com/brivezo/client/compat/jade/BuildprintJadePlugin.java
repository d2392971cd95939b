package com.brivezo.client.compat.jade;

import com.brivezo.client.render.LookAtInfoHud;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin
public class BuildprintJadePlugin implements IWailaPlugin {

    /**
     * The callback's boolean result cancels Jade's tooltip, so returning cardShowing() hides it on
     * exactly the frames where the hover card is up.
     */
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // While our own hover card is on screen, skip Jade's tooltip.
        registration.addBeforeRenderCallback((box, animation, ctx, accessor) -> LookAtInfoHud.cardShowing());
    }
}

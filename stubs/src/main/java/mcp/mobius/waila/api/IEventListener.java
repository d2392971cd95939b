// Stand-in for WTHIT's tooltip event listener (WTHIT is not served).
package mcp.mobius.waila.api;

import java.awt.Rectangle;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IEventListener {
    /** Cancels the tooltip for this frame. */
    interface Canceller {
        void cancel();
    }

    default void onBeforeTooltipRender(GuiGraphicsExtractor ctx, Rectangle rect, ICommonAccessor accessor,
            IPluginConfig config, Canceller canceller) {
    }
}

// Stand-in for Jade's client registration (Jade is not served): keeps the before-render callbacks.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;

public class IWailaClientRegistration {
    /** Asked before the tooltip is drawn; true cancels it for this frame. */
    public interface BeforeRenderCallback {
        boolean beforeRender(Object box, Object animation, Object ctx, Object accessor);
    }

    public final List<BeforeRenderCallback> beforeRender = new ArrayList<>();

    public void addBeforeRenderCallback(BeforeRenderCallback callback) {
        beforeRender.add(callback);
    }
}

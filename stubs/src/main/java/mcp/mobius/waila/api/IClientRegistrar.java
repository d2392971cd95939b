// Stand-in for WTHIT's client registrar (WTHIT is not served): keeps the event listeners.
package mcp.mobius.waila.api;

import java.util.ArrayList;
import java.util.List;

public class IClientRegistrar {
    public final List<IEventListener> listeners = new ArrayList<>();

    public void eventListener(IEventListener listener) {
        listeners.add(listener);
    }
}

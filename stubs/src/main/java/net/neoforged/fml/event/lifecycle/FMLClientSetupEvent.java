// Stand-in for FML's client setup event (mod bus), posted once after the mods are constructed.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Runs the work on the main thread (the host's only thread). */
    public void enqueueWork(Runnable work) { work.run(); }
}

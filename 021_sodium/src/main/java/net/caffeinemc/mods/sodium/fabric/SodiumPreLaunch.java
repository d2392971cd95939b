/*
 * Runs at Fabric's pre-launch entrypoint, before the game starts, first probing the graphics
 * adapters through GraphicsAdapterProbe and then initialising Workarounds, in that order.
 */
package net.caffeinemc.mods.sodium.fabric;

import net.caffeinemc.mods.sodium.client.compatibility.environment.probe.GraphicsAdapterProbe;
import net.caffeinemc.mods.sodium.client.compatibility.workarounds.Workarounds;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public class SodiumPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        GraphicsAdapterProbe.findAdapters();
        Workarounds.init();
    }
}

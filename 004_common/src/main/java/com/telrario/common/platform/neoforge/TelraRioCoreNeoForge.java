package com.telrario.common.platform.neoforge;

import com.telrario.common.TelraRioCommonClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** The core library's start on NeoForge: logs which TelraRio libraries are loaded once the client is set up. */
@Mod(value = "telrario_core", dist = Dist.CLIENT)
public final class TelraRioCoreNeoForge {
    public TelraRioCoreNeoForge(IEventBus modBus) {
        modBus.addListener(FMLClientSetupEvent.class, e -> TelraRioCommonClient.logModules());
    }
}

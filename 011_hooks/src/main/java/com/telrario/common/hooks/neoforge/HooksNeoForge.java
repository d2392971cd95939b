package com.telrario.common.hooks.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** NeoForge entry: hands the mod bus to {@link NeoForgeHooks}, so what mods register through the hooks reaches the loader's registration events. */
@Mod(value = "telrario_hooks", dist = Dist.CLIENT)
public final class HooksNeoForge {
    public HooksNeoForge(IEventBus modBus) {
        NeoForgeHooks.install(modBus);
    }
}

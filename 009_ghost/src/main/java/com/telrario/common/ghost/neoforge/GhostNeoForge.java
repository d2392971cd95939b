package com.telrario.common.ghost.neoforge;

import com.telrario.common.ghost.GhostHooks;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** NeoForge entry point: registers the ghost hooks and a client reload listener for the ghost caches. */
@Mod(value = "telrario_ghost", dist = Dist.CLIENT)
public final class GhostNeoForge {
   /**
    * NeoForge passes the mod event bus, and dist CLIENT means this class is only loaded on the
    * client.
    */
   public GhostNeoForge(IEventBus modBus) {
      GhostHooks.register();
      // On every client resource reload, GhostHooks.onResourceReload runs under the id
      // telrario_ghost:caches.
      modBus.addListener(AddClientReloadListenersEvent.class, e -> e.addListener(Identifier.fromNamespaceAndPath("telrario_ghost", "caches"), (ResourceManagerReloadListener)(manager) -> {
         GhostHooks.onResourceReload();
      }));
   }
}

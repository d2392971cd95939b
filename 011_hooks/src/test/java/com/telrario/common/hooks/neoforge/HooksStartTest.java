package com.telrario.common.hooks.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.hooks.ClientHooks;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Host;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.junit.jupiter.api.Test;

class HooksStartTest {
    /** TR-F1: the hooks start hands its mod bus to the backend, so registrations reach the loader's events. */
    @Test
    void TR_J56_registrationsReachTheModBus() {
        IEventBus modBus = BusBuilder.builder().build();
        new HooksNeoForge(modBus);
        ClientHooks.keyMapping(new KeyMapping("key.test.hooks", 71, KeyMapping.Category.MISC));
        Identifier layer = Identifier.fromNamespaceAndPath("test", "layer");
        ClientHooks.hudLayer(layer, (g, d) -> {});
        AtomicInteger reloads = new AtomicInteger();
        ClientHooks.onResourceReload(Identifier.fromNamespaceAndPath("test", "reload"), reloads::incrementAndGet);

        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new AddClientReloadListenersEvent());

        assertTrue(Host.KEYS.containsKey("key.test.hooks"));
        assertTrue(RegisterGuiLayersEvent.LAYERS.containsKey(layer));
        assertEquals(1, reloads.get());
    }
}

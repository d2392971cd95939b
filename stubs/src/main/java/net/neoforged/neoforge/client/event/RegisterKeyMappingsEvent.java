// Stand-in for NeoForge's key-mapping registration event (mod bus): each mapping becomes a host key (`key NAME`).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
        key.host();
    }
}

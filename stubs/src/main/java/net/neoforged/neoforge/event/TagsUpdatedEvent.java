// Stand-in for NeoForge's tags-loaded event (game bus).
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event { }

// Stand-in for the game's table of F3 entries by id.
package net.minecraft.client.gui.components.debug;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    /**
     * Stays empty here, while the game's table holds its built-in entries.
     */
    private static final Map<Identifier, DebugScreenEntry> ENTRIES_BY_ID = new LinkedHashMap<>();

    private DebugScreenEntries() {}

    public static DebugScreenEntry getEntry(Identifier id) { return ENTRIES_BY_ID.get(id); }

    public static Map<Identifier, DebugScreenEntry> allEntries() { return ENTRIES_BY_ID; }
}

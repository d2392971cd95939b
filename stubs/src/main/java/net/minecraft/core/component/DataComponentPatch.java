// Stand-in for the game's component changes of a stack against its item's defaults.
package net.minecraft.core.component;

import java.util.Map;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Object> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Object> changes) { this.changes = Map.copyOf(changes); }

    public boolean isEmpty() { return changes.isEmpty(); }
}

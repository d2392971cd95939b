// Stand-in for the game's F3 state: whether the overlay is open and each entry's status.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> allStatuses = new HashMap<>();
    private final List<Identifier> currentlyEnabled = new ArrayList<>();
    private boolean overlayVisible;

    public boolean isOverlayVisible() { return overlayVisible; }

    public void toggleOverlay() {
        overlayVisible = !overlayVisible;
        rebuildCurrentList();
    }

    public void setStatus(Identifier id, DebugScreenEntryStatus status) {
        allStatuses.put(id, status);
        rebuildCurrentList();
    }

    public void resetStatuses(Map<Identifier, DebugScreenEntryStatus> newEntries) {
        allStatuses.clear();
        allStatuses.putAll(newEntries);
        rebuildCurrentList();
    }

    /** The entries shown now: those always on, and those in the overlay while it is open. */
    public void rebuildCurrentList() {
        currentlyEnabled.clear();
        allStatuses.forEach((id, s) -> {
            if (s == DebugScreenEntryStatus.ALWAYS_ON || s == DebugScreenEntryStatus.IN_OVERLAY && overlayVisible) currentlyEnabled.add(id);
        });
    }

    public List<Identifier> getCurrentlyEnabled() { return currentlyEnabled; }
}

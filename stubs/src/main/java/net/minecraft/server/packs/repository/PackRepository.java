// Stand-in for the game's resource pack list: the ids of the packs selected (only the built-in "vanilla").
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final List<String> selected = new ArrayList<>(List.of("vanilla"));

    public Collection<String> getSelectedIds() { return selected; }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }
}

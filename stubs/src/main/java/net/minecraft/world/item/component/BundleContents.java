// Stand-in for the game's bundle contents component.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStackTemplate;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    private final List<ItemStackTemplate> items;

    public BundleContents(List<ItemStackTemplate> items) { this.items = new ArrayList<>(items); }

    public int size() { return items.size(); }

    public boolean isEmpty() { return items.isEmpty(); }

    public List<ItemStackTemplate> items() { return items; }
}

// Stand-in for the game's enchantments component: enchantment levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = new LinkedHashMap<>(levels); }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    public int size() { return levels.size(); }
}

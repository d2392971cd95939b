// Stand-in for the game's enchantment keys (enchantments are data-driven).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers three empty enchantments built in; the game loads enchantments from data packs.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");

    private Enchantments() {}

    static {
        for (ResourceKey<Enchantment> k : java.util.List.of(SILK_TOUCH, EFFICIENCY, FORTUNE)) {
            net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENCHANTMENT, k, new Enchantment());
        }
    }

    private static ResourceKey<Enchantment> key(String id) { return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(id)); }
}

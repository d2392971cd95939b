// Stand-in for the game's potion list.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Only two potions; the game registers many more.
 */
public final class Potions {
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> AWKWARD = register("awkward");

    private Potions() {}

    private static Holder<Potion> register(String id) {
        return BuiltInRegistries.POTION.wrapAsHolder(Registry.register(BuiltInRegistries.POTION, "minecraft:" + id, new Potion(id)));
    }
}

// Stand-in for the game's enchantment (data-driven in the game).
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}

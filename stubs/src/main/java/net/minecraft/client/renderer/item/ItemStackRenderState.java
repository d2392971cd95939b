// Stand-in for the game's prepared item model: the stack it shows; submitting it draws nothing (no renderer here).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}

    /** The enchantment glint an item draws with. */
    public enum FoilType { NONE, STANDARD, SPECIAL }
}

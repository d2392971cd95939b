// Stand-in for the game's bundle item.
package net.minecraft.world.item;

public class BundleItem extends Item {
    public BundleItem(Properties properties) { super(properties.stacksTo(1)); }

    /** Marks the bundle's selected item (the client then shows and takes that one). */
    public static void toggleSelectedItem(ItemStack bundle, int index) {
        SELECTED.put(bundle, index);
    }

    public static int getSelectedItem(ItemStack bundle) { return SELECTED.getOrDefault(bundle, -1); }

    private static final java.util.Map<ItemStack, Integer> SELECTED = new java.util.WeakHashMap<>();
}

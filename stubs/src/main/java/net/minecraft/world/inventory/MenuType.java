// Stand-in for the game's menu kinds.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;
import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CrafterMenu> CRAFTER_3x3 = new MenuType<>("crafter_3x3", CrafterMenu::new);
    public static final MenuType<ChestMenu> GENERIC_9x3 = slots("generic_9x3", 27);
    public static final MenuType<ChestMenu> GENERIC_3x3 = slots("generic_3x3", 9);
    public static final MenuType<ChestMenu> HOPPER = slots("hopper", 5);
    public static final MenuType<ChestMenu> SHULKER_BOX = slots("shulker_box", 27);
    /** The crafting table's: the result slot, then the 3x3 grid; the stonecutter's: its input and result slots. */
    public static final MenuType<ChestMenu> CRAFTING = slots("crafting", 10);
    public static final MenuType<ChestMenu> STONECUTTER = slots("stonecutter", 2);

    /** A kind whose client menu is a container of this many slots over the player's inventory. */
    @SuppressWarnings("unchecked")
    private static MenuType<ChestMenu> slots(String id, int size) {
        MenuType<ChestMenu>[] type = new MenuType[1];
        type[0] = new MenuType<>(id, (containerId, inventory) -> new ChestMenu(type[0], containerId, inventory, new net.minecraft.world.SimpleContainer(size)));
        return type[0];
    }

    private final String id;
    private final BiFunction<Integer, Inventory, T> factory;

    private MenuType(String id, BiFunction<Integer, Inventory, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public T create(int containerId, Inventory inventory) { return factory.apply(containerId, inventory); }

    @Override
    public String toString() { return "minecraft:" + id; }
}

// Stand-in for the game's menu kinds.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;
import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CrafterMenu> CRAFTER_3x3 = new MenuType<>("crafter_3x3", CrafterMenu::new);
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>("generic_9x3", null);
    public static final MenuType<AbstractContainerMenu> CRAFTING = new MenuType<>("crafting", null);
    public static final MenuType<AbstractContainerMenu> STONECUTTER = new MenuType<>("stonecutter", null);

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

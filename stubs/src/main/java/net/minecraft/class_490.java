// Stand-in for the game class net.minecraft.class_490 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_490 extends net.minecraft.class_10260<net.minecraft.class_1703> {
    public class_490() {}
    /** The player's inventory screen, over its inventory menu. */
    public class_490(net.minecraft.class_746 player) { super(player.field_7498, player.inventory, class_2561.method_43471("container.crafting")); }
}

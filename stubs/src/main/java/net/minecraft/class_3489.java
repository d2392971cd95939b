// Stand-in for the game's item tags (ItemTags) under intermediary names: the game's tag keys (the Mojang-named ones).
package net.minecraft;

public class class_3489 {
    /** The swords. */
    public static java.lang.Object field_42611 = net.minecraft.tags.ItemTags.SWORDS;
}

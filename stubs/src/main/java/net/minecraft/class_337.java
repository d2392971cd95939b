// Stand-in for the game class net.minecraft.class_337 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_337 {
    /** The boss bars shown, by id. */
    final java.util.Map<java.util.UUID, class_345> field_2060 = new java.util.LinkedHashMap<>();
}

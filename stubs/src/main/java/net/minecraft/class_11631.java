// Stand-in for the game's debug screen entries (DebugScreenEntries) under intermediary names: the ids of the entries the code names.
package net.minecraft;

public class class_11631 {
    /** The entity hitboxes' entry. */
    public static final class_2960 field_61581 = class_2960.method_60656("entity_hitboxes");
}

// Stand-in for the game class net.minecraft.class_1796 (the player's item cooldowns) under intermediary names: cooldowns by
// item group, each with its start and end tick, counted by the manager's own ticks.
package net.minecraft;

public class class_1796 {
    /** The cooldowns by group. */
    private final java.util.Map<class_2960, class_1797> field_8024 = new java.util.HashMap<>();
    /** The manager's ticks. */
    private int field_8025;

    /** The group an item's cooldown belongs to: its item's id. */
    public class_2960 method_62836(class_1799 stack) { return stack.method_7909().id(); }

    /** Whether the item is cooling down. */
    public boolean method_7904(class_1799 stack) { return field_8024.containsKey(method_62836(stack)); }

    /** One tick: cooldowns that reached their end are over. */
    public void method_7903() {
        field_8025++;
        field_8024.values().removeIf(c -> c.comp_3084() <= field_8025);
    }

    /** Starts the cooldown of the item's group for so many ticks. */
    public void method_62835(class_1799 stack, int ticks) {
        field_8024.put(method_62836(stack), new class_1797(field_8025, field_8025 + ticks));
    }

    /** A cooldown: the tick it began and the tick it ends. */
    public record class_1797(int comp_3083, int comp_3084) {}
}

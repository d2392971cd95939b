// Stand-in for the game's statistic: a value of a stat type.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
    public StatType<T> getType() { return type; }

    public T getValue() { return value; }
}

// Stand-in for the game's context map: the values a recipe display is resolved with (the world here).
package net.minecraft.util.context;

public final class ContextMap {
    public final Object level;

    public ContextMap(Object level) { this.level = level; }
}

// Stand-in for the game's saved world settings: the world's name.
package net.minecraft.world.level.storage;

public class WorldData {
    private final String levelName;

    public WorldData(String levelName) { this.levelName = levelName; }

    public String getLevelName() { return levelName; }
}

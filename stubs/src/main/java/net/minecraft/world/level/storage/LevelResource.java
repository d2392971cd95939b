// Stand-in for the game's well-known paths inside a world save folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() { return id; }

    @Override
    public String toString() { return "/" + id; }
}

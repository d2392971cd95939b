// Stand-in for the upstream Sodium section update kinds: how much a rebuild costs and whether it is urgent.
package net.caffeinemc.mods.sodium.client.render.chunk;

public enum ChunkUpdateType {
    SORT(1, false),
    INITIAL_BUILD(10, false),
    REBUILD(10, false),
    IMPORTANT_SORT(1, true),
    IMPORTANT_REBUILD(10, true);

    private final int taskEffort;
    private final boolean important;

    ChunkUpdateType(int taskEffort, boolean important) {
        this.taskEffort = taskEffort;
        this.important = important;
    }

    public int getTaskEffort() {
        return this.taskEffort;
    }

    public boolean isImportant() {
        return this.important;
    }
}

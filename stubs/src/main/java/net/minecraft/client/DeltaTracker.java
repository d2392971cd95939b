// Stand-in for the game's frame time tracker.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};

    default float getGameTimeDeltaPartialTick(boolean ignoreFreeze) { return 1.0F; }

    default float getGameTimeDeltaTicks() { return 1.0F; }
}

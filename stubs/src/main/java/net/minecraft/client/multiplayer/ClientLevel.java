// Stand-in for the client's world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() { super(true); }

    private final Scoreboard scoreboard = new Scoreboard();

    public Scoreboard getScoreboard() { return scoreboard; }

    private final net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler blockStatePredictionHandler = new net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler();

    public net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler getBlockStatePredictionHandler() { return blockStatePredictionHandler; }

    /** The entities the client has (the world's entity list). */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() { return entities; }

    public net.minecraft.world.level.chunk.PalettedContainerFactory palettedContainerFactory() { return new net.minecraft.world.level.chunk.PalettedContainerFactory(); }
}

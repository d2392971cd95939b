/*
 * Checks, in the started game, that a placed build records the bedrock under it as a world
 * fingerprint and judges the world against it. The helper writes a seeded bedrock floor into a
 * chunk whose chunk z is 40: the same seed always gives the same floor, another seed gives
 * another, and seed 0 clears it to air. Each test places a one-block schematic above chunk (40,
 * 40) and passes events to WorldFingerprints. It then ticks the game so the queued fingerprint
 * work runs, and checks the samples and state. The finally blocks remove the schematic and clear
 * the floors, so later tests find the world as it was.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.world.WorldFingerprint;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A build's world told by the bedrock under it, in the started game. */
class FingerprintsLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        BuildprintStartTest.started();
    }

    /** Chunk (40, 40)'s floor: a solid bedrock layer, then four layers thinning out as the game makes them. */
    static void bedrock(long seed) {
        bedrock(40, seed);
    }

    /** As {@link #bedrock(long)} under chunk (cx, 40); seed 0 clears it. */
    static void bedrock(int cx, long seed) {
        var level = Minecraft.getInstance().level;
        // Layer dy keeps bedrock with chance 1 - 0.2*dy: dy=1 gives 0.8 and dy=4 gives 0.2. With a
        // nonzero seed, layer dy=0 is always solid.
        Random random = new Random(seed);
        // This covers y -64 to -60, x from cx*16 to cx*16+15, and z 640 to 655.
        for (int dy = 0; dy < 5; dy++)
            for (int dx = 0; dx < 16; dx++)
                for (int dz = 0; dz < 16; dz++)
                    level.setBlock(new BlockPos(cx * 16 + dx, -64 + dy, 640 + dz), seed != 0 && (dy == 0 || random.nextDouble() < 1 - dy * 0.2)
                            ? Blocks.BEDROCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void BB_J73_aPlacedBuildIsFingerprintedAndAnotherBedrockReadsAsAnotherWorld() {
        // The placement at (645, 70, 645) lies in chunk (40, 40), since 645 / 16 = 40.
        bedrock(1);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        LoadedSchematic l = SchematicManager.add("Marked", s, new Placement(645, 70, 645));
        try {
            WorldFingerprints.onPlaced(l);
            // The ticks let the fingerprint job queued by onPlaced run.
            Main.tick(3);
            WorldFingerprint fp = l.worldFingerprint();
            assertTrue(fp != null && fp.samples.size() == 1, String.valueOf(fp));
            assertEquals(WorldFingerprint.State.MATCH, l.worldState());
            assertEquals(WorldFingerprint.State.MATCH, WorldFingerprints.judgeNow(fp));
            // A new seed lays other layers, so the stored fingerprint no longer agrees.
            bedrock(2);
            assertEquals(WorldFingerprint.State.OTHER_WORLD, WorldFingerprints.judgeNow(fp));
        } finally {
            SchematicManager.remove(l.id());
            bedrock(0);
        }
    }

    /** A matched build takes up the bedrock of a chunk that loads later, and follows bedrock changed under it. */
    @Test
    void BB_J73_aMatchedFingerprintGrowsAndFollowsItsBedrock() {
        var level = Minecraft.getInstance().level;
        bedrock(40, 1);
        bedrock(41, 2);
        // Chunk (41, 40) is marked unloaded, so its sample has to wait.
        level.getChunkSource().unloaded.add(net.minecraft.world.level.ChunkPos.asLong(41, 40));
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        LoadedSchematic l = SchematicManager.add("Grows", s, new Placement(645, 70, 645));
        try {
            WorldFingerprints.onPlaced(l);
            Main.tick(102);
            assertEquals(1, l.worldFingerprint().samples.size(), "the chunk not loaded waits");
            level.getChunkSource().unloaded.clear();
            // Clearing the mark and then reporting the load lets the second sample be taken on the
            // next tick.
            WorldFingerprints.onChunkLoaded(level, 41, 40);
            Main.tick(1);
            WorldFingerprint two = l.worldFingerprint();
            assertEquals(2, two.samples.size());
            bedrock(40, 3);
            // y -62 is layer dy=2 of the rewritten floor in chunk 40; the change event makes the
            // fingerprint be taken again.
            WorldFingerprints.onBlockChanged(level, new BlockPos(645, -62, 645));
            Main.tick(1);
            assertTrue(!two.equals(l.worldFingerprint()) && l.worldFingerprint().samples.size() == 2);
            assertEquals(WorldFingerprint.State.MATCH, l.worldState());
            bedrock(41, 4);
            // Only chunk 41 is reseeded. Chunk 40's sample still agrees, so the judgement stays
            // MATCH.
            assertEquals(WorldFingerprint.State.MATCH, WorldFingerprints.judgeNow(l.worldFingerprint()), "one sample still agrees");
        } finally {
            // The unloaded mark is cleared first, so a failed assertion does not leave chunk (41,
            // 40) marked for later tests.
            level.getChunkSource().unloaded.clear();
            SchematicManager.remove(l.id());
            bedrock(40, 0);
            bedrock(41, 0);
        }
    }
}

/*
 * Builds a random six-block-wide tower, puts its lower two layers into the world a few blocks away
 * from where the placement starts, and runs the auto-align job until it finishes. The placement
 * must then sit on the standing blocks with no rotation.
 */
package com.brivezo.schematic.align;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class AutoAlignTest {

    /** BC-J35: a build half built nearby is found, and the placement moves onto it. */
    @Test
    void BC_J35_placementMovesOntoTheStandingBuild() throws Exception {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
        // Puts the player near the partly built tower, which lies at x 37 to 42 and z 35 to 40.
        mc.player.setPos(40, 70, 40);
        Block[] kinds = {Blocks.STONE, Blocks.CRAFTING_TABLE, Blocks.ANDESITE, Blocks.DIAMOND_BLOCK, Blocks.NOTE_BLOCK};
        Schematic s = new Schematic(6, 3, 6);
        // A fixed seed of 7 gives the same mix of the five block kinds on every run.
        java.util.Random random = new java.util.Random(7);
        for (int x = 0; x < 6; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 6; z++) {
            Block b = kinds[random.nextInt(kinds.length)];
            s.blocks().set(x, y, z, BlockStateRef.parse(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).toString()));
            // The schematic gets all three layers, but only layers 0 and 1 are placed in the
            // world, at x 37 plus x, y 68 plus y, and z 35 plus z.
            if (y < 2) level.setBlock(new BlockPos(37 + x, 68 + y, 35 + z), b.defaultBlockState(), 3);
        }
        // The placement starts at 45, 68, 44, which is 8 off in x and 9 off in z.
        LoadedSchematic loaded = SchematicManager.add("Tower", s, new Placement(45, 68, 44));
        AutoAlignJob job = AutoAlignService.start(loaded);
        // Ticks the service up to 500 times, 2 ms apart, until the job reports a finished phase.
        for (int i = 0; i < 500 && !job.phase().finished(); i++) {
            AutoAlignService.tick(mc);
            Thread.sleep(2);
        }
        AutoAlignService.tick(mc);
        assertEquals(AutoAlignJob.Phase.DONE, job.phase());
        // The origin must move to 37, 35, the corner where the blocks were placed.
        assertEquals(37, loaded.placement().originX);
        assertEquals(35, loaded.placement().originZ);
        assertEquals(Placement.Rotation.NONE, loaded.placement().rotation);
        SchematicManager.remove(loaded.id());
    }
}

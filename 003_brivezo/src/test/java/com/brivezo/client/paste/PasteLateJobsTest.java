package com.brivezo.client.paste;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Paste jobs of the started game in creative. */
class PasteLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        BuildprintStartTest.started();
    }

    @Test
    void BB_J92_fillContainersWritesTheChestsContentsOnTheServer() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        BlockPos at = new BlockPos(610, 70, 610);
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:chest"));
        CompoundTag item = new CompoundTag();
        item.putByte("Slot", (byte) 3);
        item.putString("id", "minecraft:stone");
        item.putInt("count", 5);
        ListTag items = new ListTag();
        items.add(item);
        CompoundTag nbt = new CompoundTag();
        nbt.put("Items", items);
        s.blockEntities().add(new BlockEntityData(0, 0, 0, nbt));
        LoadedSchematic l = SchematicManager.add("Chest", s, new Placement(at.getX(), at.getY(), at.getZ()));
        var server = MojangGame.server.getLevel(mc.level.dimension());
        BlockEntity chest = new BlockEntity(null, at, Blocks.CHEST.defaultBlockState());
        mc.level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        server.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        server.setBlockEntity(chest);
        try {
            PasteService.fillContainers(l);
            assertTrue(!PasteService.busy() && chest.saveWithoutMetadata().isEmpty(), "refused outside creative");
            mc.player.getAbilities().instabuild = true;
            PasteService.fillContainers(l);
            for (int i = 0; i < 150 && PasteService.busy(); i++) {
                Thread.sleep(10);
                Main.tick(1);
            }
            assertTrue(chest.saveWithoutMetadata().toString().contains("minecraft:stone"), chest.saveWithoutMetadata().toString());
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            PasteService.fillContainers(l);
            assertTrue(String.valueOf(PasteService.lastResult()).contains("buildprint.paste.result.no_containers"));
        } finally {
            mc.player.getAbilities().instabuild = false;
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            server.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            SchematicManager.remove(l.id());
        }
    }
}

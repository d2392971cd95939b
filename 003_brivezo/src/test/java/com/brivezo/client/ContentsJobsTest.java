/*
 * Checks, in the game started by BuildprintClientJobsTest.start, how a build's wanted chest
 * contents are compared with a real chest. One test places a chest on both the client and the
 * server level, and waits for the live scan to judge it first as matching and then, once the
 * server chest's slot is emptied, as differing. The other test aims at a visible build's chest,
 * presses the peek key, and reads the drawn text for the contents card. chestBuild supplies the
 * one-chest build both tests use, and each test ends with SchematicManager.clear dropping the
 * builds it added.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.contents.ContainerTargets;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.Screens;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Container contents checked in the started game. */
public class ContentsJobsTest {
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        BuildprintClientJobsTest.start();
    }

    @AfterEach
    void clear() {
        SchematicManager.clear();
    }

    /** The server's chest: 27 slots. */
    static final class Chest extends BlockEntity implements Container {
        final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

        Chest(BlockPos pos, BlockState state) { super(null, pos, state); }

        public int getContainerSize() { return 27; }

        public ItemStack getItem(int slot) { return items.get(slot); }

        public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    }

    /** A build of one chest that wants five stone in its fourth slot. */
    public static LoadedSchematic chestBuild(BlockPos at) {
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:chest[facing=north,type=single]"));
        CompoundTag item = new CompoundTag();
        item.putByte("Slot", (byte) 3);
        item.putString("id", "minecraft:stone");
        item.putInt("count", 5);
        ListTag items = new ListTag();
        items.add(item);
        CompoundTag nbt = new CompoundTag();
        nbt.put("Items", items);
        s.blockEntities().add(new BlockEntityData(0, 0, 0, nbt));
        return SchematicManager.add("Chest", s, new Placement(at.getX(), at.getY(), at.getZ()));
    }

    /**
     * Checks the condition before each round and stops early once it holds; otherwise it runs up
     * to 100 rounds of one tick plus 5 ms of sleep, about half a second in all, before the final
     * assert fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Main.tick(1);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void BB_J81_BB_J82_theLiveScanJudgesANearbyChestOnTheServer() throws Exception {
        BlockPos at = MC.player.blockPosition().offset(3, 0, 0);
        BlockState chest = Blocks.CHEST.defaultBlockState();
        chestBuild(at);
        // The server level of the client's current dimension, where the scan finds the real
        // chest's block entity.
        var server = MojangGame.server.getLevel(MC.level.dimension());
        Chest real = new Chest(at, chest);
        real.setItem(3, new ItemStack(Items.STONE, 5));
        // The client only needs the block state for differsAt and the target; the server also gets
        // the Chest entity holding 5 stone in slot 3.
        MC.level.setBlock(at, chest, 3);
        server.setBlock(at, chest, 3);
        server.setBlockEntity(real);
        String dim = MC.level.dimension().identifier().toString();
        var target = ContainerTargets.at(dim, at, chest, MC.level.registryAccess());
        try {
            // Slot 3 holds exactly the 5 stone the build wants, so the state should settle at
            // MATCHED, read from the LIVE source.
            waitFor(() -> ContainerChecks.stateOf(dim, target) == ContainerChecks.State.MATCHED);
            assertEquals(ContainerChecks.Source.LIVE, ContainerChecks.sourceOf(dim, target));
            assertTrue(!ContainerChecks.differsAt(MC.level, at, chest));
            // Only the server's chest is emptied, so reaching DIFFERS shows the scan rereads the
            // server side.
            real.setItem(3, ItemStack.EMPTY);
            waitFor(() -> ContainerChecks.stateOf(dim, target) == ContainerChecks.State.DIFFERS);
            assertTrue(ContainerChecks.differsAt(MC.level, at, chest));
        } finally {
            MC.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            server.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            // Drops the remembered check for this dimension and position along with the blocks.
            ContainerChecks.forget(dim, at);
        }
    }

    @Test
    void BB_J17_peekKeyShowsTheAimedChestsContentsCard() {
        BlockPos at = new BlockPos(3, 72, 0);
        BlockState chest = Blocks.CHEST.defaultBlockState();
        chestBuild(at).setVisible(true);
        MC.level.setBlock(at, chest, 3);
        var camera = WorldRender.camera().position();
        Vec3 stood = MC.player.position();
        // The eye at (0.5, 72.5, 0.5), looking along +x at the chest.
        WorldRender.camera().set(new Vec3(0.5, 72.5, 0.5), 0f, -90f);
        // Feet go 1.62 below the camera's eye height of 72.5, so the player's eye lines up with
        // the camera.
        MC.player.setPos(0.5, 72.5 - 1.62, 0.5);
        MC.player.setYRot(-90f);
        MC.player.setXRot(0f);
        // Set back to true, not to its earlier value, in the finally block.
        ConfigManager.get().lookAtInfo = false;
        Screens.open(null);
        for (int i = 0; i < 200; i++) MC.gui.tick();   // earlier tests' chat lines fade, so their box no longer fills the HUD's corners
        try {
            // Before the key is pressed no drawn line mentions Contents, so the card that follows
            // comes from the key.
            assertTrue(frame().stream().noneMatch(t -> t.contains("Contents")));
            Host.KEYS.get("key.buildprint.peek_contents").run();
            List<String> drawn = frame();
            assertTrue(drawn.contains("Contents not checked"), drawn.toString());
        } finally {
            ConfigManager.get().lookAtInfo = true;
            WorldRender.camera().set(camera, 0f, 0f);
            MC.player.setPos(stood.x, stood.y, stood.z);
            MC.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            Main.tick(3);
        }
    }

    /**
     * The first takeDrawn discards text drawn earlier. Then every game frame and every FRAME
     * runnable runs, and the second takeDrawn returns only what this frame drew.
     */
    static List<String> frame() {
        Host.takeDrawn();
        for (Host.Game g : Host.GAMES) g.frame();
        for (Runnable r : Host.FRAME) r.run();
        return Host.takeDrawn();
    }
}

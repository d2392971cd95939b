/*
 * Drives the chest guide, the glance panel and the sightings filler through a started game, using
 * a build that wants stone in a chest. The first case opens a chest through the guide's hooks in
 * the order a screen calls them: use, init, ticks, removed. It checks the fill button, the
 * per-slot notes, the hand-over of the chest from guide to glance, and that a later capture is
 * filled with what was seen. The second case renders the glance panel for an unopened chest and
 * records the text it submits. Each case removes its block and build in finally.
 */
package com.brivezo.client.contents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.client.ContentsJobsTest;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.render.LevelFrame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An opened chest of a build, as the container screen's hooks see it. */
class ContentsLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        // Starts the shared game before any case, since both cases read mc.level and mc.player.
        BuildprintStartTest.started();
    }

    /** A single chest's menu: its 27 slots. */
    static final class Menu extends AbstractContainerMenu {
        Menu(SimpleContainer chest) {
            // Passes no menu type and container id 1.
            super(null, 1);
            // Slot i maps to chest index i, so menu slot 3 is the slot 3 the build wants stone in.
            for (int i = 0; i < 27; i++) addSlot(new Slot(chest, i, 0, 0));
        }
    }

    static final class Screen extends AbstractContainerScreen<Menu> {
        Screen(Menu menu) {
            // Passes null for the player inventory and titles the screen "Chest".
            super(menu, null, Component.literal("Chest"));
        }
    }

    /** A build of one chest at {@code at} that wants 5 stone in slot 3, standing in the world. */
    static LoadedSchematic chestBuild(BlockPos at) {
        // Places a real chest block first, so the world holds a chest where the build wants one.
        // Flag 3 is the usual update-and-notify flag.
        Minecraft.getInstance().level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        return ContentsJobsTest.chestBuild(at);
    }

    @Test
    void BB_J83_BB_J84_BB_J85_openedChestIsGuidedAndItsContentsFillALaterCapture() {
        Minecraft mc = Minecraft.getInstance();
        // Four blocks west of the player; the other case uses four blocks east, so the two cases
        // never share a spot.
        BlockPos at = mc.player.blockPosition().offset(-4, 0, 0);
        BlockState chest = Blocks.CHEST.defaultBlockState();
        LoadedSchematic l = chestBuild(at);
        SimpleContainer real = new SimpleContainer(27);
        // The opened chest holds 2 dirt in slot 0 and no stone, so the 5 stone the build wants in
        // slot 3 is missing.
        real.setItem(0, new ItemStack(Items.DIRT, 2));
        Screen screen = new Screen(new Menu(real));
        try {
            // The use at this position is reported before onInit, the order the game calls them.
            // Init then returns the fill button for this chest of the build.
            ContainerGuide.onUseBlock(mc.player, at);
            var fill = ContainerGuide.onInit(screen);
            assertNotNull(fill, "a chest of the build gets the fill button");
            // Three ticks pass before the button's visibility is checked.
            for (int i = 0; i < 3; i++) ContainerGuide.onTick(screen);
            assertTrue(fill.visible, "stone is missing");
            // Slot 3 should hold stone and doesn't, so its note uses the translatable "want" key.
            assertEquals("buildprint.contents.want", ((net.minecraft.network.chat.contents.TranslatableContents)
                    ContainerGuide.note(screen, screen.getMenu().getSlot(3)).getContents()).getKey());
            assertNull(ContainerGuide.note(screen, screen.getMenu().getSlot(5)), "an empty slot that stays empty is fine");
            // Runs 21 game ticks while the screen is still open, before asking the glance about
            // this position.
            Main.tick(21);
            assertTrue(!ContainerGlance.covers(at), "the open chest is the guide's, not the glance's");
            // Closing the screen hands the chest back: after another 21 ticks the glance covers
            // it.
            ContainerGuide.onRemoved(screen);
            Main.tick(21);
            assertTrue(ContainerGlance.covers(at));

            // The filler writes what was seen in the chest into a capture tag, so the dirt seen
            // while open must appear there.
            ContainerSightings.Filler filler = new ContainerSightings.Filler();
            CompoundTag captured = new CompoundTag();
            filler.fill(mc.level, at, chest, captured);
            assertTrue(captured.toString().contains("minecraft:dirt"), captured.toString());
            // The block east of this one was never opened, so its tag stays empty and the unseen
            // count becomes 1.
            filler.fill(mc.level, at.east(), chest, new CompoundTag());
            assertEquals(1, filler.unseen(), "a chest never seen stays empty");
        } finally {
            // onRemoved runs again here so the guide is released even when an assert fails before
            // the first call.
            ContainerGuide.onRemoved(screen);
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            // Sightings and checks are keyed by the dimension id string and the position. Both are
            // forgotten so later cases don't find this chest.
            ContainerSightings.forget(mc.level.dimension().identifier().toString(), at);
            ContainerChecks.forget(mc.level.dimension().identifier().toString(), at);
            SchematicManager.remove(l.id());
        }
    }

    @Test
    void BB_J84_anUncheckedChestNearbyGetsAGlancePanel() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos at = mc.player.blockPosition().offset(4, 0, 0);
        LoadedSchematic l = chestBuild(at);
        List<String> said = new ArrayList<>();
        // Collects the plain text of each submitText call; other kinds of submission are not
        // recorded.
        SubmitNodeCollector collector = new SubmitNodeCollector() {
            @Override
            public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                    Font.DisplayMode mode, int light, int color, int background, int outline) {
                said.add(FormattedCharSequence.plain(text));
            }
        };
        try {
            // Lets the glance pick up the new unchecked chest before it is queried.
            Main.tick(21);
            assertTrue(ContainerGlance.covers(at));
            LevelRenderState state = new LevelRenderState();
            // The render state's camera sits at the player's eyes, four blocks from the chest.
            state.cameraRenderState.pos = mc.player.getEyePosition();
            ContainerGlance.render(new LevelFrame(null, state, new PoseStack(), collector));
            // The panel submits exactly one text line, "Should hold".
            assertEquals(List.of("Should hold"), said);
        } finally {
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            SchematicManager.remove(l.id());
            // Ticking after the build is removed lets the glance drop the chest; this is checked
            // after finally.
            Main.tick(21);
        }
        assertTrue(!ContainerGlance.covers(at), "no build, no panel");
    }
}

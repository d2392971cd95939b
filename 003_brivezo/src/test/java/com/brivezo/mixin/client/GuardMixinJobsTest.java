package com.brivezo.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.BuildprintStartTest;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.contents.ContainerGuide;
import com.brivezo.client.contents.ContainerSightings;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.ClickAnswers;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import fi.dy.masa.tweakeroo.config.FeatureToggle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** BuildPrint's guard, tracker and container mixins as the start's mixin loader applies them to the game. */
class GuardMixinJobsTest {

    /** Runs a check of {@link World} in the mixin loader's world and gives what it saw. */
    static Object run(String check) throws Exception {
        BuildprintStartTest.started();
        ClassLoader knot = net.fabricmc.loader.impl.launch.knot.KnotClassLoader.get("buildprint.mixins.json");
        Method m = Class.forName(GuardMixinJobsTest.class.getName() + "$World", true, knot).getDeclaredMethod(check);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** BC-J85: an opened chest's screen is tied to the clicked chest on init, its contents are read on its ticks, and it is let go when closed. */
    @Test
    void BC_J85_containerScreenReadsTheClickedChestUntilClosed() throws Exception {
        assertEquals("true false", run("container"));
    }

    /** BC-J85: an opened empty chest of a loaded build that wants stone shows the fill button until it holds the stone. */
    @Test
    void BC_J85_fillButtonShownWhileABuildsChestLacksItems() throws Exception {
        assertEquals("true false", run("fill"));
    }

    /** BC-J86: aimed at a build's ghost with the assist on, a use with the wrong block is claimed and a pick takes the ghost's block. */
    @Test
    void BC_J86_useClaimedAndPickTakesTheGhostsBlock() throws Exception {
        assertEquals("false true", run("useAndPick"));
    }

    /** BC-J86: with easy break on, an attack on a wrong block of a build starts a run and takes the best slot (an empty hand over dirt for an ore). */
    @Test
    void BC_J86_attackOnAWrongBlockStartsAnEasyBreakRun() throws Exception {
        assertEquals("1 true", run("easyBreak"));
    }

    /** BC-J86: a use click is numbered and waits for its answer, which the server's acknowledgement gives. */
    @Test
    void BC_J86_useClicksAreTrackedUntilAnswered() throws Exception {
        assertEquals("true false true", run("clicks"));
    }

    /** BC-J86: a breaking-related Tweakeroo toggle reads as off while BuildPrint breaks; another stays as set. */
    @Test
    void BC_J86_tweakerooToggleHeldBack() throws Exception {
        assertEquals("false true", run("tweakeroo"));
    }

    /** BC-J86: with the editor viewing from another camera, the player's body is extracted again; not when it is the camera. */
    @Test
    void BC_J86_bodyReAddedUnderAnotherCamera() throws Exception {
        assertEquals("1 0", run("body"));
    }

    /** The game as the mixin loader defines it (this class refers to it, so that loader defines this class too). */
    static final class World {
        static Minecraft client() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) mc.player = player(mc.level = new ClientLevel());
            mc.level = mc.player.level();
            return mc;
        }

        static LocalPlayer player(ClientLevel level) {
            return new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
        }

        static String clicks() {
            Minecraft mc = client();
            BlockStatePredictionHandler handler = mc.level.getBlockStatePredictionHandler();
            handler.startPredicting().close();
            boolean unsent = ClickAnswers.isAnswered(mc.level, ClickAnswers.newest(mc.level));
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);   // a prediction of its own, as the game's
            long click = ClickAnswers.newest(mc.level);
            boolean sent = ClickAnswers.isAnswered(mc.level, click);
            handler.endPredictionsUpTo(handler.currentSequence(), mc.level);
            return unsent + " " + sent + " " + ClickAnswers.isAnswered(mc.level, click);
        }

        static String tweakeroo() {
            FeatureToggle.TWEAK_BREAK_REPLACE.setBooleanValue(true);
            FeatureToggle.TWEAK_FREE_CAMERA.setBooleanValue(true);
            TweakerooBridge.breaking();
            String seen = FeatureToggle.TWEAK_BREAK_REPLACE.getBooleanValue() + " " + FeatureToggle.TWEAK_FREE_CAMERA.getBooleanValue();
            FeatureToggle.TWEAK_BREAK_REPLACE.setBooleanValue(false);
            FeatureToggle.TWEAK_FREE_CAMERA.setBooleanValue(false);
            return seen;
        }

        static String body() throws Exception {
            Minecraft mc = client();
            Method active = Class.forName("com.brivezo.client.edit.EditorMode").getDeclaredMethod("setActive", boolean.class);
            active.setAccessible(true);
            active.invoke(null, true);
            List<Integer> drawn = new ArrayList<>();
            try {
                for (LocalPlayer camera : new LocalPlayer[] {player(mc.level), mc.player}) {
                    mc.setCameraEntity(camera);
                    LevelRenderState state = new LevelRenderState();
                    new LevelExtractor().extractVisibleEntities(new Camera(), new Frustum(), DeltaTracker.ONE, state);
                    drawn.add(state.entityRenderStates.size());
                }
            } finally {
                active.invoke(null, false);
                mc.setCameraEntity(null);
            }
            return drawn.get(0) + " " + drawn.get(1);
        }

        /** A single chest's menu: its 27 slots. */
        static final class Menu extends AbstractContainerMenu {
            Menu(SimpleContainer chest) {
                super(null, 1);
                for (int i = 0; i < 27; i++) addSlot(new Slot(chest, i, 0, 0));
            }
        }

        static final class Chest extends AbstractContainerScreen<Menu> {
            Chest(SimpleContainer chest) {
                super(new Menu(chest), null, Component.literal("Chest"));
            }
        }

        /** A chest just clicked, opened and watched for three ticks, closed, then changed and ticked again. */
        static String container() {
            Minecraft mc = client();
            BlockPos at = new BlockPos(40, 64, 40);
            mc.level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
            boolean contents = ConfigManager.get().containerContents;
            ConfigManager.get().containerContents = false;
            try {
                ContainerGuide.onUseBlock(mc.player, at);
                SimpleContainer chest = new SimpleContainer(27);
                chest.setItem(0, new ItemStack(Items.DIRT, 2));
                Chest screen = new Chest(chest);
                screen.init(320, 240);
                for (int i = 0; i < 3; i++) screen.tick();
                screen.removed();
                chest.setItem(0, new ItemStack(Items.STONE));
                for (int i = 0; i < 3; i++) screen.tick();
                CompoundTag seen = new CompoundTag();
                new ContainerSightings.Filler().fill(mc.level, at, Blocks.CHEST.defaultBlockState(), seen);
                return seen.toString().contains("minecraft:dirt") + " " + seen.toString().contains("stone");
            } finally {
                ConfigManager.get().containerContents = contents;
                ContainerSightings.forget(mc.level.dimension().identifier().toString(), at);
                mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        }

        /** A build's chest wants 5 stone in slot 3; its chest is clicked and opened empty, watched, then given the stone. */
        static String fill() {
            Minecraft mc = client();
            BlockPos at = new BlockPos(44, 64, 40);
            LoadedSchematic built = com.brivezo.client.ContentsJobsTest.chestBuild(at);
            mc.level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
            String dim = mc.level.dimension().identifier().toString();
            boolean contents = ConfigManager.get().containerContents;
            ConfigManager.get().containerContents = true;
            try {
                ContainerGuide.onUseBlock(mc.player, at);
                SimpleContainer chest = new SimpleContainer(27);
                Chest screen = new Chest(chest);
                screen.init(320, 240);
                for (int i = 0; i < 3; i++) screen.tick();
                Button fill = (Button) screen.children().stream().filter(c -> c instanceof Button).findFirst().orElseThrow();
                boolean shown = fill.visible;
                chest.setItem(3, new ItemStack(Items.STONE, 5));
                screen.tick();
                screen.removed();
                return shown + " " + fill.visible;
            } finally {
                ConfigManager.get().containerContents = contents;
                SchematicManager.remove(built.id());
                ContainerSightings.forget(dim, at);
                ContainerChecks.forget(dim, at);
                mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        }

        /** A ghost of stone bricks over a built stone, aimed at with dirt in hand and bricks in slot 6; use, then pick. */
        static String useAndPick() throws Exception {
            Minecraft mc = client();
            BlockPos base = new BlockPos(70, 64, 70);
            Schematic s = new Schematic(1, 2, 1);
            s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
            s.blocks().set(0, 1, 0, BlockStateRef.parse("minecraft:stone_bricks"));
            LoadedSchematic post = SchematicManager.add("Post", s, new Placement(70, 64, 70));
            mc.level.setBlock(base, Blocks.STONE.defaultBlockState(), 3);
            mc.player.setPos(70.5, 64, 67.5);
            mc.hitResult = new BlockHitResult(new Vec3(70.5, 65, 70.5), Direction.UP, base, false);
            Inventory inv = mc.player.getInventory();
            for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
            inv.setSelectedSlot(0);
            inv.setItem(0, new ItemStack(Items.DIRT, 3));
            inv.setItem(6, new ItemStack(Items.STONE_BRICKS, 3));
            boolean drag = ConfigManager.get().assistDragPlace;
            ConfigManager.get().buildAssist = true;
            ConfigManager.get().assistDragPlace = false;
            try {
                mc.options.keyUse.setDown(true);
                for (String call : new String[] {"startUseItem", "pickBlockOrEntity"}) { // the use and pick keys' own calls
                    Method m = Minecraft.class.getDeclaredMethod(call);
                    m.setAccessible(true);
                    m.invoke(mc);
                }
                return mc.options.keyUse.isDown() + " " + mc.player.getMainHandItem().is(Items.STONE_BRICKS);
            } finally {
                ConfigManager.get().buildAssist = false;
                ConfigManager.get().assistDragPlace = drag;
                mc.options.keyUse.setDown(false);
                mc.hitResult = null;
                for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
                mc.level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
                SchematicManager.remove(post.id());
            }
        }

        /** Aimed at a build's cell that wants stone and holds diamond ore, dirt in the selected slot, an attack starts. */
        static String easyBreak() throws Exception {
            Minecraft mc = client();
            BlockPos base = new BlockPos(60, 64, 60);
            Schematic s = new Schematic(1, 1, 1);
            s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
            LoadedSchematic post = SchematicManager.add("Post", s, new Placement(60, 64, 60));
            mc.level.setBlock(base, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
            mc.player.setPos(60.5, 64, 57.5);
            mc.hitResult = new BlockHitResult(new Vec3(60.5, 65, 60.5), Direction.UP, base, false);
            Inventory inv = mc.player.getInventory();
            for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
            inv.setSelectedSlot(0);
            inv.setItem(0, new ItemStack(Items.DIRT, 3));
            ConfigManager.get().destroyAssist = true;
            try {
                Method attack = Minecraft.class.getDeclaredMethod("startAttack"); // the attack key's own call
                attack.setAccessible(true);
                attack.invoke(mc);
                return inv.getSelectedSlot() + " " + DestroyAssist.sweeping();
            } finally {
                ConfigManager.get().destroyAssist = false;
                mc.hitResult = null;
                for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
                mc.level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
                SchematicManager.remove(post.id());
            }
        }
    }
}

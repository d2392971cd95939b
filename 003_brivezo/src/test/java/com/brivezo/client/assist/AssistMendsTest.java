/*
 * Drives the assist mixin hooks by hand: each private handler is called through reflection with
 * game packets and Mixin callback objects built here, then the case checks what the handler
 * cancelled, returned or sent. The shared client from client() carries a connection whose sent
 * list the checks read. Most cases first record the placement through the assist support class, so
 * the hook that runs later has something to act on. The before and after methods save, clear and
 * restore the global server slot around every case, and turn printer mode off afterwards.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.config.ConfigManager;
import com.brivezo.mixin.client.CrafterMenuOpenMixin;
import com.brivezo.mixin.client.PlacementHintMixin;
import com.brivezo.mixin.client.PrintReachServerMixin;
import com.brivezo.mixin.client.SignEditorOpenMixin;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mends BA-F1…F4: each hook the gap list names now reaches the assist code through its mixin. */
class AssistMendsTest {
    /**
     * A fixed profile with a random id, made once per run; the local player uses it, and in the
     * reach case so does the server player.
     */
    private static final GameProfile DEV = new GameProfile(UUID.randomUUID(), "Dev");

    /**
     * Returns the shared client, building a level and local player only while it has none. Because
     * Minecraft.getInstance() hands back one instance, later calls and other test classes reuse
     * that player, its inventory and its connection's sent list.
     */
    static Minecraft client() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, DEV, new ClientPacketListener(mc.level));
        }
        return mc;
    }

    /**
     * The server slot as it stood before the case, put back by restore().
     */
    private MinecraftServer running;

    /** Each case starts without an integrated server (as against a remote server) and puts back what was running. */
    @org.junit.jupiter.api.BeforeEach
    void remote() {
        running = net.minecraft.client.main.MojangGame.server;
        net.minecraft.client.main.MojangGame.server = null;
    }

    @org.junit.jupiter.api.AfterEach
    void restore() {
        net.minecraft.client.main.MojangGame.server = running;
        // Printer mode is switched off after every case, since the reach case turns it on in the
        // shared config.
        ConfigManager.get().printerMode = false;
    }

    /**
     * Invokes the first declared method of the mixin with the given name, opening private handlers
     * with setAccessible. Overloads are not told apart, so whichever same-named method reflection
     * lists first wins, and the arguments must fit its parameters. Exceptions thrown inside the
     * handler come back wrapped by invoke.
     */
    static Object call(Object mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Builds a one-cell schematic anchored at pos whose only block entity, at local 0,0,0, carries
     * nbt, so the target's cell and its stored data line up; the desired state is passed through
     * as given.
     */
    static PlaceTargeter.Target target(BlockPos pos, net.minecraft.world.level.block.state.BlockState desired, CompoundTag nbt) {
        Schematic s = new Schematic(1, 1, 1);
        s.blockEntities().add(new BlockEntityData(0, 0, 0, nbt));
        LoadedSchematic loaded = new LoadedSchematic(1, "t", s, new Placement(pos.getX(), pos.getY(), pos.getZ()));
        return new PlaceTargeter.Target(loaded, pos, desired, 0, 0, 0);
    }

    @Test
    @DisplayName("BA-F1 / BA-J37: the crafter menu opened after placing has its slots locked and is closed")
    void crafterMenu() throws Exception {
        Minecraft mc = client();
        CompoundTag nbt = new CompoundTag();
        // The slot list repeats 4; the checks below expect a state change for slot 0 and for slot
        // 4, each with container id 7 from the open-screen packet.
        nbt.putIntArray("disabled_slots", new int[] {4, 0, 4});
        CrafterSupport.onPlaced(mc, target(new BlockPos(2, 64, 2), Blocks.CRAFTER.defaultBlockState(), nbt));

        // A cancellable callback; the handler cancelling it is what keeps the crafter screen from
        // opening.
        CallbackInfo ci = new CallbackInfo("handleOpenScreen", true);
        call(new CrafterMenuOpenMixin(), "buildprint$crafterMenu", new ClientboundOpenScreenPacket(7, MenuType.CRAFTER_3x3, Component.empty()), ci);
        assertTrue(ci.isCancelled());
        // Runs queued client work before the sent list is read.
        mc.runTasks();
        List<Packet<?>> sent = mc.player.connection.sent;
        assertTrue(sent.contains(new ServerboundContainerSlotStateChangedPacket(0, 7, false)));
        assertTrue(sent.contains(new ServerboundContainerSlotStateChangedPacket(4, 7, false)));
        // The close for container 7 must be the last packet, after the slot changes.
        assertTrue(sent.getLast() instanceof ServerboundContainerClosePacket close && close.getContainerId() == 7);
    }

    @Test
    @DisplayName("BA-F2 / BA-J34: the sign editor opened after placing gets the schematic's text instead")
    void signEditor() throws Exception {
        Minecraft mc = client();
        BlockPos pos = new BlockPos(5, 64, 5);
        CompoundTag front = new CompoundTag();
        ListTag lines = new ListTag();
        // Four lines, two of them empty, so the check also covers blank lines keeping their
        // places.
        for (String l : new String[] {"Welcome", "", "home", ""}) lines.add(StringTag.valueOf(l));
        front.put("messages", lines);
        CompoundTag nbt = new CompoundTag();
        nbt.put("front_text", front);
        SignSupport.onPlaced(mc, target(pos, Blocks.OAK_SIGN.defaultBlockState(), nbt));

        CallbackInfo ci = new CallbackInfo("handleOpenSignEditor", true);
        // The editor packet uses the same pos that was given to onPlaced.
        call(new SignEditorOpenMixin(), "buildprint$signText", new ClientboundOpenSignEditorPacket(pos, true), ci);
        assertTrue(ci.isCancelled());
        // The sign update is expected as the very last packet sent.
        ServerboundSignUpdatePacket update = (ServerboundSignUpdatePacket) mc.player.connection.sent.getLast();
        assertEquals(pos, update.getPos());
        assertEquals(List.of("Welcome", "", "home", ""), List.of(update.getLines()));
    }

    @Test
    @DisplayName("BA-F3 / BA-J39: in single player a block item places the hinted state")
    void singlePlayerHint() throws Exception {
        Minecraft mc = client();
        // An integrated server makes this a single-player case; remote() cleared the slot and
        // restore() puts the earlier one back.
        net.minecraft.client.main.MojangGame.server = new net.minecraft.client.server.IntegratedServer();
        BlockPos pos = new BlockPos(8, 64, 8);
        // Stairs facing east differ from the default state, so the hook's effect shows in the
        // returned state.
        BlockState east = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
        mc.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        // The hit is on the top face of the stone just under pos, and the same hit is later given
        // to the placement context.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false);
        // Records the wanted state for this pos and hit before the hook runs.
        PlaceHints.send(mc, pos, east, hit);

        BlockPlaceContext ctx = new BlockPlaceContext(mc.level, mc.player, InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_STAIRS), hit);
        // The callback starts with the default stairs state as its return value; the hook is
        // expected to replace it with the recorded east-facing one.
        CallbackInfoReturnable<BlockState> cir = new CallbackInfoReturnable<>("getPlacementState", true, Blocks.OAK_STAIRS.defaultBlockState());
        call(new PlacementHintMixin(), "buildprint$hintedState", ctx, cir);
        assertEquals(east, cir.getReturnValue());
    }

    @Test
    @DisplayName("BA-F4 / BA-J41: the integrated server's use-on range grows for the owner while the printer runs")
    void singlePlayerReach() throws Exception {
        Minecraft mc = client();
        // Puts a server in the global slot so the single-player branch applies.
        net.minecraft.client.main.MojangGame.server = new MinecraftServer();
        PrintReachServerMixin hook = new PrintReachServerMixin();
        // The server player gets the local player's profile, matching the owner case.
        hook.player = new ServerPlayer(net.minecraft.client.main.MojangGame.server, mc.player.getGameProfile());
        assertTrue(hook instanceof PrintReach.SinglePlayerHook);

        ConfigManager.get().printerMode = false;
        // With printer mode off an input slack of 1.0 comes back unchanged; with it on, the same
        // 1.0 becomes 2.5, compared within 1e-9.
        assertEquals(1.0, (double) call(hook, "buildprint$printerSlack", 1.0));
        ConfigManager.get().printerMode = true;
        assertEquals(2.5, (double) call(hook, "buildprint$printerSlack", 1.0), 1e-9);
    }
}

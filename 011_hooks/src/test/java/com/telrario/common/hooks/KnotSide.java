/*
 * Holds the jobs that HooksMixinJobsTest runs inside the mixin-applying class loader. Each job is
 * a static method that builds game objects, drives them so a hooks mixin fires, and asserts what
 * the ClientHooks listeners heard or what was drawn. Listeners are added and never removed, and
 * Minecraft.getInstance() is shared, so jobs that need a client level, player or screen set it
 * themselves. Drawn text is read through Host.takeDrawn: a first call discards earlier output, and
 * a second call after rendering returns this job's lines.
 */
package com.telrario.common.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudZones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.main.Host;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Jobs of the hooks mixins, run inside the start's mixin-applying loader (see HooksMixinJobsTest). */
public final class KnotSide {
    private KnotSide() {}

    public static void chunkUnloadAndBlockChange() {
        List<String> heard = new ArrayList<>();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // Only the chunk's x is recorded, so "unload 2" stands for the chunk at ChunkPos(2, 3).
        ClientHooks.onChunkUnload((level, chunk) -> heard.add("unload " + chunk.getPos().x()));
        // Each change records the y, whether the old state was air, and whether the new state is
        // this stone instance.
        ClientHooks.onBlockChanged((level, pos, before, after) -> heard.add(pos.getY() + " " + before.isAir() + ">" + (after == stone)));
        ClientLevel level = new ClientLevel();
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(2, 3));
        BlockPos pos = new BlockPos(33, 64, 50);
        chunk.setBlockState(pos, stone, 3);
        // Setting the same stone again leaves the block unchanged, so it must not be heard.
        chunk.setBlockState(pos, stone, 3);
        // A chunk of a server level changes a block too, and that must not reach the client hooks.
        new LevelChunk(new ServerLevel(), new ChunkPos(2, 3)).setBlockState(pos, Blocks.DIRT.defaultBlockState(), 3);
        level.unload(chunk);
        // "64 true>true" is the first set at y 64, from air to stone, and it is the only change
        // heard.
        assertEquals(List.of("64 true>true", "unload 2"), heard);
    }

    public static void blockEntityUnload() {
        List<String> heard = new ArrayList<>();
        ClientHooks.onBlockEntityUnload((be, level) -> heard.add(be.getBlockPos().toShortString()));
        ClientLevel level = new ClientLevel();
        BlockPos pos = new BlockPos(1, 64, 1);
        level.setBlockEntity(new SignBlockEntity(new BlockEntityType<>(), pos, Blocks.OAK_SIGN.defaultBlockState()));
        // The mixin looks the block entity up through the level, so a fresh chunk object over the
        // same level still finds the sign at (1, 64, 1).
        new LevelChunk(level, new ChunkPos(0, 0)).removeBlockEntity(pos);
        // The second removal finds nothing left, so the listener is heard only once.
        new LevelChunk(level, new ChunkPos(0, 0)).removeBlockEntity(pos);
        assertEquals(List.of("1, 64, 1"), heard);
        // The sign is gone from the level, yet the listener received it, so the lookup ran before
        // the removal.
        assertEquals(null, level.getBlockEntity(pos));
    }

    public static void debugLines() {
        Minecraft mc = Minecraft.getInstance();
        ClientHooks.debugLines("j59", () -> List.of("hello from j59"));
        // Runs queued client work. The overlay is then turned on and the statuses reset, so the
        // entry must stay shown after a reset.
        mc.runTasks();
        mc.debugEntries.toggleOverlay();
        mc.debugEntries.resetStatuses(Map.of());
        mc.debugEntries.rebuildCurrentList();
        // Discards earlier drawn text so only this overlay's output is checked.
        Host.takeDrawn();
        new DebugScreenOverlay().extractRenderState(new GuiGraphicsExtractor(320, 240));
        assertTrue(Host.takeDrawn().contains("[F3] hello from j59"));
    }

    public static void signText() throws IOException {
        Language real = Language.getInstance();
        // This language resolves both the mod key and the game key, so a drawn "Mod text" would
        // mean the sign screen translated a mod key. Every other key falls back.
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return key.equals("mymod.secret") ? "Mod text" : key.equals("key.jump") ? "Jump" : fallback;
            }
        });
        try {
            // The client's sign, whose editor the server's sign editor packet opens.
            Minecraft mc = Minecraft.getInstance();
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
            SignBlockEntity sign = new SignBlockEntity(new BlockEntityType<>(), BlockPos.ZERO, Blocks.OAK_SIGN.defaultBlockState());
            sign.setText(new SignText(new Component[] {Component.translatableWithFallback("mymod.secret", "plain"), Component.translatable("key.jump"),
                Component.empty(), Component.empty()}, DyeColor.BLACK, false), true);
            sign.loadData(sign.saveWithoutMetadata());   // the lines through saved data both ways, as the client's copy is made
            // and through a build holding the sign, saved to its file and loaded: its lines are tags of mixed types.
            CompoundTag build = new CompoundTag();
            // Wrapping the saved sign in a TileEntities list and writing and reading it as binary
            // NBT makes the sign load from tags as they come out of a file.
            build.put("TileEntities", new ListTag(List.of(sign.saveWithoutMetadata())));
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            NbtIo.write(build, new DataOutputStream(file));
            build = NbtIo.read(new DataInputStream(new ByteArrayInputStream(file.toByteArray())));
            sign.loadData(build.getListOrEmpty("TileEntities").getCompoundOrEmpty(0));
            mc.level.setBlockEntity(sign);
            // Opens the editor for the front text of the sign at the origin, which makes the sign
            // screen the current screen drawn below.
            mc.player.connection.handleOpenSignEditor(new ClientboundOpenSignEditorPacket(BlockPos.ZERO, true));
            Host.takeDrawn();
            mc.gui.screen().extractRenderState(new GuiGraphicsExtractor(320, 240), 0, 0, 0f);
            List<String> drawn = Host.takeDrawn();
            // Closes the screen before asserting, so later jobs do not find it open.
            mc.gui.setScreen(null);
            assertTrue(drawn.containsAll(List.of("plain", "Jump")) && !drawn.contains("Mod text"), drawn.toString());
            // Outside the sign screen the same line still translates, so only that screen limits
            // keys.
            assertEquals("Mod text", sign.getText(true).getMessage(0, false).getString());
        } finally {
            // Restores the real language even if an assertion fails, so later jobs are not
            // affected.
            Language.inject(real);
        }
    }

    record Ping(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Ping> type)
            implements net.minecraft.network.protocol.common.custom.CustomPacketPayload { }

    public static void announcementLeavesQuietChannelsOut() {
        var modBus = net.neoforged.bus.api.BusBuilder.builder().build();
        // Constructing the entry class hands it this bus, so the registration event posted below
        // reaches the hooks.
        new com.telrario.common.hooks.neoforge.HooksNeoForge(modBus);
        var quiet = new Ping.Type<Ping>(net.minecraft.resources.Identifier.fromNamespaceAndPath("test", "quiet_f6"));
        var plain = new Ping.Type<Ping>(net.minecraft.resources.Identifier.fromNamespaceAndPath("test", "plain_f6"));
        // The quiet channel is registered with a sign channel, and the plain one as an ordinary
        // clientbound payload.
        ClientHooks.quietPayload(quiet, net.minecraft.network.codec.StreamCodec.unit(new Ping(quiet)), p -> { }, () -> { },
            net.minecraft.resources.Identifier.fromNamespaceAndPath("test", "sign_f6"));
        ClientHooks.clientboundPayload(plain, net.minecraft.network.codec.StreamCodec.unit(new Ping(plain)), p -> { });
        modBus.post(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent());
        ClientPacketListener connection = new ClientPacketListener(new ClientLevel());
        // Ending the configuration makes the loader send its minecraft:register payload as the
        // connection's first packet, which RegisterAnnouncementMixin filters.
        net.neoforged.neoforge.network.registration.NetworkRegistry.onConfigurationFinished(connection);
        var announced = ((net.neoforged.neoforge.network.payload.MinecraftRegisterPayload)
            ((net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket) connection.sent.getFirst()).payload()).newChannels();
        assertTrue(announced.contains(plain.id()) && !announced.contains(quiet.id()), announced.toString());
    }

    public static void toastsClearOfPanels() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        // Reserves a panel 100 wide and 40 high at x 220, so on the 320-wide screen it reaches the
        // top-right corner.
        HudZones.reserve("j63", () -> new HudPanel.Rect(220, 0, 100, 40));
        // Starts at -1 so a toast that was never drawn fails the assertion.
        float[] at = {-1, -1};
        ToastManager toasts = new ToastManager();
        toasts.addToast(new Toast() {
            public Visibility getWantedVisibility() { return Visibility.SHOW; }

            public void update(ToastManager manager, long visibleTime) { }

            public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleTime) {
                // m20 and m21 are the pose's x and y translation while the toast is drawn.
                at[0] = graphics.pose().m20();
                at[1] = graphics.pose().m21();
            }
        });
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
        toasts.extractRenderState(graphics);
        // Released so the zone does not push toasts in later jobs.
        HudZones.release("j63");
        // The toast was drawn at y 42, below the panel's bottom at 40, with x unchanged at 0.
        assertEquals(List.of(0f, 42f), List.of(at[0], at[1]));
        // After drawing, the pose's y translation is back at 0.
        assertEquals(0f, graphics.pose().m21());
    }
}

// Stand-in host: the NeoForge loader's part (META-INF/neoforge.mods.toml, @Mod classes, mod buses, configs, events)
// and the game under Mojang names (integrated server, local player, ticks, GUI layers).
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MojangGame implements Host.Game {
    /** Mod-bus events posted to every mod after construction and config loading, in order (public no-arg constructors). */
    static final String[] MOD_BUS_EVENTS = {
        "net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent",
        "net.neoforged.fml.event.lifecycle.FMLClientSetupEvent",
        "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
        "net.neoforged.neoforge.client.event.RegisterGuiLayersEvent",
        "net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent",
        "net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent",
        "net.neoforged.neoforge.client.event.AddClientReloadListenersEvent",
        "net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent",
        "net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent",
    };
    /** Game-bus events posted once the mods are loaded, before the server starts (public no-arg constructors). */
    static final String[] GAME_BUS_LOAD_EVENTS = {
        "net.neoforged.neoforge.client.event.RegisterClientCommandsEvent",
    };

    /** Game-bus events posted when the integrated server starts, with the server (constructor taking it, else no-arg). */
    static final String[] SERVER_START_EVENTS = {
        "net.neoforged.neoforge.event.RegisterCommandsEvent",
        "net.neoforged.neoforge.event.server.ServerAboutToStartEvent",
        "net.neoforged.neoforge.event.server.ServerStartingEvent",
        "net.neoforged.neoforge.event.server.ServerStartedEvent",
    };
    /** Game-bus events posted when the local player has joined (constructor taking the server player, else no-arg). */
    static final String[] JOIN_EVENTS = {
        "net.neoforged.neoforge.event.entity.player.PlayerEvent$PlayerLoggedInEvent",
        "net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent$LoggingIn",
    };
    /** Game-bus events posted for the world part of each `frame`, before the HUD layers (public no-arg constructors). */
    static final String[] WORLD_FRAME_EVENTS = {
        "net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent",
        "net.neoforged.neoforge.client.event.RenderLevelStageEvent$AfterOpaqueFeatures",
    };
    static final String[] CLIENT_TICK_PRE = {"net.neoforged.neoforge.client.event.ClientTickEvent$Pre"};
    static final String[] CLIENT_TICK_POST = {"net.neoforged.neoforge.client.event.ClientTickEvent$Post"};
    static final String[] STOP_EVENTS = {
        "net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent$LoggingOut",
        "net.neoforged.neoforge.event.entity.player.PlayerEvent$PlayerLoggedOutEvent",
        "net.neoforged.neoforge.event.server.ServerStoppingEvent",
        "net.neoforged.neoforge.event.server.ServerStoppedEvent",
    };

    /** Loaded mods by id. */
    public static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    /** Command trees the `/…` input line is dispatched through, with the source each runs as (client trees first). */
    public static final List<Map.Entry<com.mojang.brigadier.CommandDispatcher<Object>, java.util.function.Supplier<Object>>> DISPATCHERS =
        new ArrayList<>();
    public static net.minecraft.server.MinecraftServer server;
    public static net.minecraft.server.level.ServerPlayer serverPlayer;
    /** The GUI size `frame` draws at. */
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;

    /** Adds a command tree for the `/…` input line; a registration event stand-in calls it with its dispatcher. */
    @SuppressWarnings("unchecked")
    public static <S> void commands(com.mojang.brigadier.CommandDispatcher<S> dispatcher, java.util.function.Supplier<S> source) {
        DISPATCHERS.add(Map.entry((com.mojang.brigadier.CommandDispatcher<Object>) (Object) dispatcher,
            (java.util.function.Supplier<Object>) (Object) source));
    }

    @Override
    public void start() {
        server = new net.minecraft.client.server.IntegratedServer();
        Host.currentMod = "server";
        commands(server.getCommands().getDispatcher(), net.minecraft.commands.CommandSourceStack::new);
        for (String name : SERVER_START_EVENTS) post(name, server);
    }

    /** Before the first join, as the game starts: the title screen (the join then closes it). */
    @Override
    public void title() {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
    }

    /** The world list's Play: the local player joins the start's world again (the one game: both naming sides join). */
    public static void play() {
        for (Host.Game g : Host.GAMES) g.join();
    }

    /**
     * Save and quit: the local player leaves the world (logging-out events); the client holds no world until it joins
     * again. The one game leaves on both naming sides: the intermediary side leaves too, into its title screen.
     */
    public static void leave() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        for (String name : STOP_EVENTS) if (name.contains("Player")) post(name, serverPlayer);
        server.getPlayerList().getPlayers().remove(serverPlayer);
        mc.level = null;
        mc.player = null;
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            IntermediaryGame.leave();
            client.method_1507(new net.minecraft.class_442());
        }
    }

    @Override
    public void join() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
            java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        mc.level = new net.minecraft.client.multiplayer.ClientLevel();
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        net.minecraft.client.multiplayer.ClientPacketListener connection = new net.minecraft.client.multiplayer.ClientPacketListener(mc.level);
        mc.player = new net.minecraft.client.player.LocalPlayer(mc.level, profile, connection);
        mc.player.input = new net.minecraft.client.player.KeyboardInput(mc.options);
        // Joining again, the server's player is the one it kept (inventory, position, stats), as the game loads its saved data.
        boolean again = serverPlayer != null;
        if (!again) serverPlayer = new net.minecraft.server.level.ServerPlayer(server, profile);
        else serverPlayer.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(serverPlayer);
        serverPlayer.connection.client = connection;
        connection.server = serverPlayer.connection;
        configure();
        server.getPlayerList().getPlayers().add(serverPlayer);
        // The flat world's ground under the server's world; the player stands on it at the spawn, or where it left.
        server.overworld().flat();
        server.overworld().spawn = mc.level.spawn = new net.minecraft.core.BlockPos(0, -60, 0);
        if (again) net.minecraft.commands.Commands.place(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        else net.minecraft.commands.Commands.place(0.5, -60, 0.5, 0f, 0f);
        connection.getListedOnlinePlayers().add(new net.minecraft.client.multiplayer.PlayerInfo(profile));
        mc.options.keyPlayerList.host();
        mc.mouseHandler.grab(mc.gui.screen() == null);
        for (String name : JOIN_EVENTS) post(name, serverPlayer);
        net.neoforged.neoforge.network.registration.NetworkRegistry.onConfigurationFinished(connection);
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundLoginPacket(serverPlayer.getId(), false, spawnInfo()));
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundCommandsPacket(server.getCommands().getDispatcher().getRoot()));
        // The chunks within the view distance of the player and those holding blocks set, then the inventory's slots.
        var world = server.overworld();
        java.util.Set<Long> chunks = new java.util.LinkedHashSet<>();
        int cx = serverPlayer.blockPosition().getX() >> 4, cz = serverPlayer.blockPosition().getZ() >> 4, view = mc.options.getEffectiveRenderDistance();
        for (int x = cx - view; x <= cx + view; x++) for (int z = cz - view; z <= cz + view; z++) chunks.add(net.minecraft.world.level.ChunkPos.asLong(x, z));
        for (net.minecraft.core.BlockPos p : world.placedBlocks().keySet()) chunks.add(net.minecraft.world.level.ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4));
        for (long c : chunks) {
            serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(
                world.getChunk(net.minecraft.world.level.ChunkPos.getX(c), net.minecraft.world.level.ChunkPos.getZ(c)), world.getLightEngine(), null, null));
        }
        var inventory = serverPlayer.inventoryMenu;
        java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        for (net.minecraft.world.inventory.Slot slot : inventory.slots) items.add(slot.getItem().copy());
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(0, inventory.incrementStateId(), items, net.minecraft.world.item.ItemStack.EMPTY));
    }

    /**
     * The joining connection's configuration phase: the mods' tasks are registered for it (NeoForge's
     * RegisterConfigurationTasksEvent, with the channels the client hears) and run before play, their payloads reaching
     * the client's handlers for their channels.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void configure() {
        var listener = new net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener();
        var channels = net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent.CHANNELS;
        channels.forEach((id, c) -> { if (c.client() != null) listener.clientChannels.add(id); });
        var tasks = net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent.TASKS;
        int from = tasks.size();
        for (ModContainer c : MODS.values()) c.getEventBus().post(new net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent(listener));
        for (var task : List.copyOf(tasks.subList(from, tasks.size()))) {
            task.start(payload -> {
                var c = channels.get(payload.type().id());
                if (c == null || c.client() == null) return;
                var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                ((net.minecraft.network.codec.StreamCodec) c.codec()).encode(buf, payload);
                ((net.neoforged.neoforge.network.handling.IPayloadHandler) c.client()).handle(((net.minecraft.network.codec.StreamCodec) c.codec()).decode(buf),
                    net.neoforged.neoforge.network.handling.IPayloadContext.CLIENT);
            });
        }
    }

    /** Where the local player spawns: the overworld of the integrated server, its seed hashed as the game sends it. */
    static net.minecraft.network.protocol.game.CommonPlayerSpawnInfo spawnInfo() {
        long seed = com.google.common.hash.Hashing.sha256().hashLong(server.overworld().getSeed()).asLong();
        return new net.minecraft.network.protocol.game.CommonPlayerSpawnInfo(net.minecraft.world.level.Level.OVERWORLD, seed, false, 63);
    }

    /**
     * The local player dies (a kill command, a fall into the void): the server broadcasts the death message, tells the
     * client of the kill (ClientPacketListener.handlePlayerCombatKill) and, as with the immediate-respawn rule, respawns
     * the player at once (handleRespawn). Other parts call this for their death paths.
     */
    public static void killPlayer(net.minecraft.network.chat.Component deathMessage) {
        serverPlayer.setHealth(0f);
        serverPlayer.sendSystemMessage(deathMessage);
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket(serverPlayer.getId(), deathMessage));
        respawnPlayer();
    }

    /** The local player respawns: the server sends the respawn packet (ClientPacketListener.handleRespawn replaces the client's player). */
    public static void respawnPlayer() {
        serverPlayer.setHealth(serverPlayer.getMaxHealth());
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(spawnInfo(), (byte) 0));
        // at the world spawn, on both sides (one player), whose intermediary client leaves its death screen too
        net.minecraft.core.BlockPos spawn = server.overworld().spawn;
        net.minecraft.commands.Commands.place(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
        IntermediaryGame.respawned();
    }

    @Override
    public void clientTick() {
        // the hotbar keys select their slot, which the game mode's tick tells the server
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        for (int i = 0; i < 9; i++) while (mc.options.keyHotbarSlots[i].consumeClick()) if (mc.player != null) mc.player.getInventory().setSelectedSlot(i);
        if (net.minecraft.client.Minecraft.getInstance().gameMode != null) net.minecraft.client.Minecraft.getInstance().gameMode.tick();
        net.minecraft.client.Minecraft.getInstance().gameRenderer.pick(1f);
        net.minecraft.client.KeyMapping.tickHeld();
        // the world's tick of the local player (it ages and moves by the movement keys) and its other entities
        if (mc.player != null) mc.player.tick();
        if (mc.level != null) for (var e : mc.level.entities) if (e != mc.player) e.tick();
        clientTicking = true;
        try {
            for (String name : CLIENT_TICK_PRE) post(name);
            for (String name : CLIENT_TICK_POST) post(name);
        } finally {
            clientTicking = false;
        }
    }

    /** Whether the client's tick events are being posted (what the client sends then, the server handles at its tick). */
    public static boolean clientTicking;

    @Override
    public void serverTick() {
        server.tick(() -> {
            post("net.neoforged.neoforge.event.tick.ServerTickEvent$Pre", server);
            post("net.neoforged.neoforge.event.tick.ServerTickEvent$Post", server);
        });
    }

    @Override
    public void frame() {
        net.minecraft.client.Minecraft.getInstance().gameRenderer.pick(1f);
        net.minecraft.client.Minecraft.getInstance().levelRenderer.extractLevel(net.minecraft.client.DeltaTracker.ONE,
            net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera(), 1f);
        for (String name : WORLD_FRAME_EVENTS) post(name);
        net.minecraft.client.Minecraft.getInstance().gameRenderer.renderItemInHand(1f);
        net.minecraft.client.gui.GuiGraphicsExtractor g = new net.minecraft.client.gui.GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        for (net.neoforged.neoforge.client.gui.GuiLayer layer
            : net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.LAYERS.values()) {
            layer.render(g, net.minecraft.client.DeltaTracker.ONE);
        }
        net.minecraft.client.gui.Gui.preparePicturesInPicture(g.guiRenderState);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.legacyScreen != null) mc.legacyScreen.m_93956703(mouseX, mouseY, 0f);
    }

    /** Where the legacy game's screen is open (002_gg), the window's input goes to it. */
    @Override
    public boolean screenOpen() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc.gui.screen() != null || mc.legacyScreen != null;
    }

    /** The window's key: held for InputConstants, then the keyboard handler (or the legacy screen, in its own key codes). */
    @Override
    public void key(int key, int action, int modifiers) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        windowKey(key, action);
        if (mc.legacyScreen != null) {
            if (action == 1) mc.legacyScreen.type((char) (key == 256 ? 27 : key == 257 ? 13 : key == 259 ? 8 : key == 258 ? 9
                : key < 128 && (modifiers & 1) == 0 ? Character.toLowerCase(key) : key < 128 ? key : 0), legacyKey(key));
            return;
        }
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), action, new net.minecraft.client.input.KeyEvent(key, 0, modifiers));
    }

    @Override
    public void windowKey(int key, int action) {
        if (action == 0) com.mojang.blaze3d.platform.InputConstants.HELD.remove(key);
        else com.mojang.blaze3d.platform.InputConstants.HELD.add(key);
        if (key == 340 || key == 344) net.minecraft.unmapped.C_85740840.setShiftDown(action != 0);
    }

    /** A GLFW key as the legacy game's (LWJGL 2) key code; 0 for one it has no code for here. */
    static int legacyKey(int key) {
        String[] rows = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
        int[] first = {2, 16, 30, 44};
        for (int r = 0; r < rows.length; r++) if (key < 128 && rows[r].indexOf(key) >= 0) return first[r] + rows[r].indexOf(key);
        int[] named = {256, 1, 259, 14, 258, 15, 257, 28, 32, 57, 265, 200, 263, 203, 262, 205, 264, 208, 261, 211};
        for (int i = 0; i < named.length; i += 2) if (named[i] == key) return named[i + 1];
        return 0;
    }

    /** The legacy game's video settings button, which the legacy Sodium port stand-in takes over. */
    @Override
    public void videoSettings() {
        net.caffeinemc.mods.sodium.client.SodiumClientMod.openVideoSettings(net.minecraft.client.Minecraft.getInstance());
    }

    @Override
    public int boundKey(String mapping) {
        net.minecraft.client.KeyMapping k = net.minecraft.client.KeyMapping.get(mapping);
        return k == null || k.getKey().getType() != com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM ? -1 : k.getKey().getValue();
    }

    @Override
    public void mouseMove(double x, double y) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mouseX = (int) x;
        mouseY = (int) y;
        if (mc.legacyScreen != null) {
            if (legacyButton >= 0) mc.legacyScreen.drag(mouseX, mouseY, legacyButton);
            return;
        }
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(mc.getWindow().handle(), x * scale, y * scale);
    }

    private static int mouseX, mouseY, legacyButton = -1;

    @Override
    public void mouseButton(int button, int action, int modifiers) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.legacyScreen != null) {
            legacyButton = action == 1 ? button : -1;
            if (action == 1) mc.legacyScreen.press(mouseX, mouseY, button);
            else mc.legacyScreen.release(mouseX, mouseY, button);
            return;
        }
        mc.mouseHandler.onButton(mc.getWindow().handle(), new net.minecraft.client.input.MouseButtonInfo(button, modifiers), action);
    }

    @Override
    public void scroll(double horizontal, double vertical) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.legacyScreen != null) mc.legacyScreen.scroll((int) Math.signum(vertical) * 120);
        else mc.mouseHandler.onScroll(mc.getWindow().handle(), horizontal, vertical);
    }

    @Override
    public void typed(int codepoint, int modifiers) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.legacyScreen != null) mc.legacyScreen.type((char) codepoint, 0);
        else mc.keyboardHandler.charTyped(mc.getWindow().handle(), new net.minecraft.client.input.CharacterEvent(codepoint, modifiers));
    }

    /** A typed command that a command tree of this side takes is sent through the local player's connection (sendCommand). */
    @Override
    public boolean command(String line) {
        String input = line.substring(1);
        boolean taken = false;
        for (Map.Entry<com.mojang.brigadier.CommandDispatcher<Object>, java.util.function.Supplier<Object>> d : DISPATCHERS) {
            taken |= !d.getKey().parse(input, d.getValue().get()).nodes().isEmpty();
        }
        if (!taken) return false;
        net.minecraft.client.multiplayer.ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.sendCommand(input);
        else execute(input);
        return true;
    }

    /** Runs a command the client sent through this side's command trees; false when none of them knows it. */
    public static boolean execute(String input) {
        com.mojang.brigadier.exceptions.CommandSyntaxException first = null;
        for (Map.Entry<com.mojang.brigadier.CommandDispatcher<Object>, java.util.function.Supplier<Object>> d : DISPATCHERS) {
            com.mojang.brigadier.ParseResults<Object> parse = d.getKey().parse(input, d.getValue().get());
            if (parse.nodes().isEmpty()) continue;
            try {
                d.getKey().execute(parse);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                if (first == null) first = e;
                continue;
            }
            return true;
        }
        if (first == null) return false;
        // a command's own error keeps its text component (the game's translation key); a parse error its text and place
        new net.minecraft.commands.CommandSourceStack().sendFailure(first.getInput() == null && first.getRawMessage() instanceof net.minecraft.network.chat.Component c
                ? c : net.minecraft.network.chat.Component.literal(first.getMessage()));
        return true;
    }

    /** A `chat` line is a system message from the server: its packet reaches the client's chat listener (ClientPacketListener.handleSystemChat). */
    @Override
    public void chatReceived(String text) {
        serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(net.minecraft.network.chat.Component.literal(text), false));
    }

    @Override
    public void stop() {
        for (String name : STOP_EVENTS) post(name, name.contains("Player") ? serverPlayer : server);
    }

    /** Posts the named event on the game bus, made with a constructor taking the argument, else its no-arg one. */
    static void post(String name) { post(name, null); }

    static void post(String name, Object arg) {
        Event event = newEvent(name, arg);
        if (event != null) NeoForge.EVENT_BUS.post(event);
    }

    /** Whether the backend stand-in answers at this base (its marketplace facets). */
    private static boolean servesBackend(String base) {
        try {
            java.net.http.HttpResponse<String> res = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/marketplace/facets")).timeout(java.time.Duration.ofSeconds(5)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
            return res.statusCode() == 200 && res.body().startsWith("{");
        } catch (IOException | InterruptedException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void load() {
        if (Host.GAMES.contains(this) && Host.GAMES.stream().anyMatch(g -> g instanceof IntermediaryGame)
            && !(getClass().getClassLoader() instanceof net.fabricmc.loader.impl.launch.knot.KnotClassLoader)) {
            // In the start (both loaders' games), as under the mod launcher: the game and the mods come from the one
            // mixin-applying loader, made here with the mixin configs of both loaders' mods before either game is first
            // loaded; its game takes this one's place.
            java.util.Set<String> configs = new java.util.LinkedHashSet<>(mixinConfigs());
            configs.addAll(IntermediaryGame.mixinConfigs());
            Host.Game game = (Host.Game) net.fabricmc.loader.impl.launch.knot.KnotClassLoader.game(getClass().getName(), configs.toArray(new String[0]));
            Host.GAMES.set(Host.GAMES.indexOf(this), game);
            game.load();
            return;
        }
        // The game's registries are made before any mod starts a thread (as the game bootstraps them first), so no
        // worker thread can meet their class initialisation half done.
        net.minecraft.world.level.block.Blocks.AIR.hashCode();
        net.minecraft.world.item.Items.AIR.hashCode();
        // -Dhost.backend=<port>: the TelraRio backend stand-in (marketplace, sync) runs in this process on 127.0.0.1.
        String backendPort = System.getProperty("host.backend");
        if (backendPort != null) {
            Host.currentMod = "host";
            try {
                Host.registered("backend stand-in on " + new backend.BackendServer(Integer.parseInt(backendPort)).base());
            } catch (java.net.BindException e) {
                // the port is taken: a backend stand-in already serving there (another start's) is used, so both share its sessions
                if (!servesBackend("http://127.0.0.1:" + backendPort)) throw new java.io.UncheckedIOException(e);
                Host.registered("backend stand-in already running on http://127.0.0.1:" + backendPort + "; using it");
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        Map<String, List<Class<?>>> modClasses = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                List<String> ids = new ArrayList<>();
                while (m.find()) ids.add(m.group(1));
                // The same mod file reached twice on the class path (its classes folder and its jar) loads once.
                if (!ids.isEmpty() && modClasses.containsKey(ids.get(0))) continue;
                // [[mixins]] config = "…": recorded for the summary under the descriptor's first mod.
                Matcher mx = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                while (mx.find()) {
                    Host.currentMod = ids.isEmpty() ? "?" : ids.get(0);
                    Host.mixinConfig(mx.group(1));
                }
                for (String cls : classNames(url)) {
                    Class<?> c;
                    try {
                        // As the loader's scan: only classes naming @Mod are loaded (mixin classes cannot be).
                        try (InputStream in = getClass().getClassLoader().getResourceAsStream(cls.replace('.', '/') + ".class")) {
                            if (in == null || !new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                        }
                        c = Class.forName(cls, false, getClass().getClassLoader());
                    } catch (Throwable t) {
                        continue;
                    }
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && ids.contains(mod.value())) {
                        modClasses.computeIfAbsent(mod.value(), k -> new ArrayList<>()).add(c);
                    }
                }
                for (String id : ids) modClasses.computeIfAbsent(id, k -> new ArrayList<>());
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (Map.Entry<String, List<Class<?>>> e : modClasses.entrySet()) {
            Host.currentMod = e.getKey();
            ModContainer container = new ModContainer(e.getKey(), BusBuilder.builder().build());
            MODS.put(e.getKey(), container);
            List<Class<?>> classes = new ArrayList<>(e.getValue());
            // Common start classes first, then the client-only ones.
            classes.sort((a, b) -> Boolean.compare(clientOnly(a), clientOnly(b)));
            for (Class<?> c : classes) {
                try {
                    construct(c, container);
                } catch (RuntimeException | LinkageError ex) {
                    // The real loader stops the game here; the start reports it and goes on with the other mods.
                    Host.registered("FAILED @Mod " + c.getName() + ": " + ex + (ex.getCause() != null ? " / " + ex.getCause() : ""));
                }
            }
        }
        for (ModContainer c : MODS.values()) {
            Host.currentMod = c.getModId();
            for (ModConfig config : c.configs) {
                config.getSpec().load(config.getFullPath());
                c.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
        for (String name : MOD_BUS_EVENTS) {
            for (ModContainer c : MODS.values()) {
                Host.currentMod = c.getModId();
                Event event = newEvent(name);
                if (event != null) c.getEventBus().post(event);
            }
        }
        Host.currentMod = "neoforge";
        for (String name : GAME_BUS_LOAD_EVENTS) {
            Event event = newEvent(name);
            if (event != null) NeoForge.EVENT_BUS.post(event);
        }
    }

    /** The mixin configs the NeoForge mods' descriptors name ([[mixins]] config = "…"). */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(MojangGame.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Matcher mx = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (mx.find()) if (!configs.contains(mx.group(1))) configs.add(mx.group(1));
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return configs;
    }

    private static boolean clientOnly(Class<?> c) {
        Dist[] dist = c.getAnnotation(Mod.class).dist();
        return dist.length == 1 && dist[0] == Dist.CLIENT;
    }

    private static void construct(Class<?> c, ModContainer container) {
        Host.registered("@Mod " + c.getName());
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            Object[] args = new Object[k.getParameterCount()];
            boolean ok = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = k.getParameterTypes()[i];
                if (p == IEventBus.class) args[i] = container.getEventBus();
                else if (p == ModContainer.class) args[i] = container;
                else if (p == Dist.class) args[i] = Dist.CLIENT;
                else ok = false;
            }
            if (!ok) continue;
            try {
                k.setAccessible(true);
                k.newInstance(args);
                return;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("@Mod " + c.getName() + " failed to construct", ex.getCause() == null ? ex : ex.getCause());
            }
        }
        throw new IllegalStateException("@Mod " + c.getName() + " has no loader constructor");
    }

    /** An event of this class made with its public no-arg constructor, or null where the class is not on the class path. */
    static Event newEvent(String name) { return newEvent(name, null); }

    /** An event of this class made with a public constructor taking the argument, else its no-arg one; null where the
     *  class is not on the class path. */
    static Event newEvent(String name, Object arg) {
        Class<?> c;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            for (Constructor<?> k : c.getConstructors()) {
                if (arg != null && k.getParameterCount() == 1 && k.getParameterTypes()[0].isInstance(arg)) {
                    return (Event) k.newInstance(arg);
                }
            }
            return (Event) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("event " + name + " cannot be made", e);
        }
    }

    /** The class names under the class-path root that holds this descriptor. */
    private static List<String> classNames(URL descriptor) throws IOException {
        List<String> out = new ArrayList<>();
        if ("jar".equals(descriptor.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) descriptor.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("-"))
                    .forEach(n -> out.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root;
            try {
                root = Path.of(descriptor.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> s = Files.walk(root)) {
                s.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("-")).forEach(p -> {
                    String rel = root.relativize(p).toString();
                    out.add(rel.substring(0, rel.length() - 6).replace(java.io.File.separatorChar, '.'));
                });
            }
        }
        return out;
    }
}

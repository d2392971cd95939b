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
        for (String name : SERVER_START_EVENTS) post(name, server);
    }

    @Override
    public void join() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(
            java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        mc.level = new net.minecraft.client.multiplayer.ClientLevel();
        net.minecraft.client.multiplayer.ClientPacketListener connection = new net.minecraft.client.multiplayer.ClientPacketListener(mc.level);
        mc.player = new net.minecraft.client.player.LocalPlayer(mc.level, profile, connection);
        serverPlayer = new net.minecraft.server.level.ServerPlayer(server, profile);
        serverPlayer.connection.client = connection;
        server.getPlayerList().getPlayers().add(serverPlayer);
        connection.getListedOnlinePlayers().add(new net.minecraft.client.multiplayer.PlayerInfo(profile));
        mc.options.keyPlayerList.host();
        for (String name : JOIN_EVENTS) post(name, serverPlayer);
    }

    @Override
    public void clientTick() {
        net.minecraft.client.KeyMapping.tickHeld();
        for (String name : CLIENT_TICK_PRE) post(name);
        for (String name : CLIENT_TICK_POST) post(name);
    }

    @Override
    public void serverTick() {
        server.tick(() -> {
            post("net.neoforged.neoforge.event.tick.ServerTickEvent$Pre", server);
            post("net.neoforged.neoforge.event.tick.ServerTickEvent$Post", server);
        });
    }

    @Override
    public void frame() {
        for (String name : WORLD_FRAME_EVENTS) post(name);
        net.minecraft.client.gui.GuiGraphicsExtractor g = new net.minecraft.client.gui.GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        for (net.neoforged.neoforge.client.gui.GuiLayer layer
            : net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.LAYERS.values()) {
            layer.render(g, net.minecraft.client.DeltaTracker.ONE);
        }
    }

    @Override
    public boolean command(String line) {
        String input = line.substring(1);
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
        Host.chat(first.getMessage());
        return true;
    }

    /** A `chat` line is a system message from the server: posted to the client's chat event; a cancelled one is hidden. */
    @Override
    public void chatReceived(String text) {
        var event = new net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System(net.minecraft.network.chat.Component.literal(text), false);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) System.out.println("[host] chat hidden by a mod: " + text);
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

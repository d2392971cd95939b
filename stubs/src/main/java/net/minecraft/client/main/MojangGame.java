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

    /** Loaded mods by id. */
    public static final Map<String, ModContainer> MODS = new LinkedHashMap<>();

    @Override
    public void load() {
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
                for (String cls : classNames(url)) {
                    Class<?> c;
                    try {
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
            for (Class<?> c : classes) construct(c, container);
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
    static Event newEvent(String name) {
        Class<?> c;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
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

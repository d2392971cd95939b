// Stand-in for the Fabric loader's Knot class loader: applies the mixins of the given configs with the served Mixin
// library. Made after the client (tests), it defines the classes the mixins target, and the classes that refer to
// those (with their packages), itself; every other class comes from the parent (so the host, the game stand-ins and
// all singletons stay shared). Made before the game (the start, game()), it defines the start's games (intermediary
// and Mojang-named) and every class of the program's folders; the host and the libraries stay with the parent.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotClassLoader extends ClassLoader {
    static KnotClassLoader current;
    private static final Set<String> CONFIGS = new LinkedHashSet<>();
    private static final Pattern TYPE_NAME = Pattern.compile("L([\\w/$]+);");
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.",
        "net.minecraft.client.main.", "net.fabricmc.loader.impl.launch.knot.", "org.junit.", "org.opentest4j.", "org.apiguardian."};
    /** The running client and the window, game renderer, level renderer, world and player it holds were made by the start before this loader existed. */
    private static final Set<String> RUNNING = Set.of("net.minecraft.class_310", "net.minecraft.class_1041", "net.minecraft.class_757",
        "net.minecraft.class_761", "net.minecraft.class_638", "net.minecraft.class_746");
    /** The start's games: made by this loader when it is made before the game (see game()). */
    private static final Set<String> GAMES = Set.of("net.minecraft.client.main.IntermediaryGame", "net.minecraft.client.main.MojangGame");

    private final IMixinTransformer transformer;
    private final Set<String> targets;
    private final Map<String, Boolean> owned = new HashMap<>();
    private final Set<String> running;

    private KnotClassLoader(ClassLoader parent, IMixinTransformer transformer, Set<String> targets, Set<String> running) {
        super("knot", parent);
        this.transformer = transformer;
        this.targets = targets;
        this.running = running;
    }

    /** The loader applying the given mixin configs (made once; later calls add no configs). */
    public static synchronized ClassLoader get(String... configs) {
        return make(RUNNING, configs);
    }

    /**
     * A start's game (IntermediaryGame, MojangGame), made by a loader applying all mods' mixin configs (the first call
     * gives them all) before the game is first loaded: this loader defines the game, the client and the mods' classes,
     * so mixins on them apply.
     */
    public static Object game(String game, String... configs) {
        try {
            return Class.forName(game, true, make(Set.of(), configs)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the game " + game + " cannot be made", e);
        }
    }

    private static synchronized ClassLoader make(Set<String> running, String... configs) {
        if (current != null) return current;
        try {
            MixinBootstrap.init();
            Mixins.registerErrorHandlerClass(Errors.class.getName());
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Set<String> targets = new HashSet<>();
            for (String config : configs) {
                Mixins.addConfiguration(config);
                CONFIGS.add(config);
                targets.addAll(targetsOf(config));
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            IMixinTransformer transformer = (IMixinTransformer) MixinServiceKnot.transformerFactory.createTransformer();
            com.llamalad7.mixinextras.MixinExtrasBootstrap.init();   // as the Fabric loader does: @WrapMethod and the other MixinExtras injectors
            current = new KnotClassLoader(KnotClassLoader.class.getClassLoader(), transformer, targets, running);
            return current;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("mixins cannot be set up", e);
        }
    }

    /** Loads the class through the mixin-applying loader and runs its static attach(). */
    public static void start(String className, String... configs) {
        try {
            Class.forName(className, true, get(configs)).getMethod("attach").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + " cannot be started", e);
        }
    }

    /** The class names the mixins of a config target. */
    private static Set<String> targetsOf(String config) throws IOException {
        Set<String> out = new HashSet<>();
        try (InputStream in = KnotClassLoader.class.getClassLoader().getResourceAsStream(config)) {
            if (in == null) throw new IOException("no mixin config " + config);
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = o.has("package") ? o.get("package").getAsString() + "." : "";
            for (String side : new String[] {"mixins", "client", "server"}) {
                if (!o.has(side)) continue;
                for (var e : o.getAsJsonArray(side)) {
                    byte[] b = bytes(pkg + e.getAsString());
                    if (b == null) continue;
                    ClassNode node = new ClassNode();
                    new ClassReader(b).accept(node, ClassReader.SKIP_CODE);
                    if (node.invisibleAnnotations == null) continue;
                    for (AnnotationNode a : node.invisibleAnnotations) {
                        if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
                        for (int i = 0; i < a.values.size(); i += 2) {
                            Object v = a.values.get(i + 1);
                            if (!(v instanceof java.util.List<?> list)) continue;
                            for (Object t : list) out.add(t instanceof Type type ? type.getClassName() : t.toString().replace('/', '.'));
                        }
                    }
                }
            }
        }
        return out;
    }

    static byte[] bytes(String className) {
        try (InputStream in = KnotClassLoader.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** A mixin target, or a class that refers to one this loader defines. */
    private synchronized boolean owns(String name) {
        if (GAMES.contains(name)) return running.isEmpty();
        for (String prefix : SHARED) if (name.startsWith(prefix)) return false;
        if (running.isEmpty()) {
            // Made before the game, this loader defines, as Knot does, every class of the program's own folders.
            java.net.URL url = getParent().getResource(name.replace('.', '/') + ".class");
            return url != null && url.getProtocol().equals("file");
        }
        if (running.contains(name)) return false;
        if (targets.contains(name)) return true;
        // A nested class goes with its outer class (they reach each other's private and package members).
        int nest = name.indexOf('$');
        if (nest > 0) return owns(name.substring(0, nest));
        // A class of the program's own parts (not the stand-ins) goes with its package, for package-private access.
        java.net.URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url != null && !isStandIn(url)) return ownsPackage(name.substring(0, name.lastIndexOf('.') + 1));
        return refersToOwned(name);
    }

    /** From the stand-ins' own folder or jar, the one that holds this loader. */
    private static boolean isStandIn(java.net.URL url) {
        return url.toString().startsWith(STAND_INS) || url.toString().startsWith("jar:" + STAND_INS);
    }

    private static final String STAND_INS = KnotClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toString();

    /** Whether a class file of the package (name with its dot), in a folder or jar, is a target or refers to an owned class. */
    private boolean ownsPackage(String pkg) {
        Boolean known = owned.get(pkg);
        if (known != null) return known;
        owned.put(pkg, false);
        String path = pkg.replace('.', '/');
        Set<String> classes = new java.util.TreeSet<>();
        try {
            for (java.net.URL dir : java.util.Collections.list(getParent().getResources(path.isEmpty() ? path : path.substring(0, path.length() - 1)))) {
                if (isStandIn(dir)) continue;
                if (dir.getProtocol().equals("file")) {
                    String[] files = new java.io.File(dir.toURI()).list();
                    if (files != null) for (String f : files) classes.add(path + f);
                } else if (dir.openConnection() instanceof java.net.JarURLConnection jar) {
                    jar.getJarFile().stream().map(java.util.zip.ZipEntry::getName).filter(c -> c.startsWith(path)).forEach(classes::add);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            classes.clear();
        }
        boolean result = false;
        for (String c : classes) {
            if (!c.startsWith(path) || !c.endsWith(".class") || c.indexOf('/', path.length()) >= 0) continue;
            String n = c.substring(0, c.length() - 6).replace('/', '.');
            if (result = targets.contains(n) || refersToOwned(n)) break;
        }
        owned.put(pkg, result);
        return result;
    }

    /** A class that refers to one this loader defines (answer cached per class). */
    private boolean refersToOwned(String name) {
        Boolean known = owned.get(name);
        if (known != null) return known;
        if (order.containsKey(name)) return false;
        // Classes that refer to each other round a cycle get one answer, when the first of them asked is answered
        // (Tarjan's strongly connected groups), so the answer does not depend on which of them was asked first.
        order.put(name, next);
        low.put(name, next++);
        open.push(name);
        boolean result = false;
        byte[] b = bytes(name);
        if (b != null) {
            ClassReader reader = new ClassReader(b);
            char[] buf = new char[reader.getMaxStringLength()];
            Set<String> refs = new HashSet<>();
            for (int i = 1; i < reader.getItemCount(); i++) {
                int offset = reader.getItem(i);
                if (offset == 0) continue;
                int tag = b[offset - 1];
                if (tag == 7) {
                    refs.add(reader.readUTF8(offset, buf).replace('/', '.'));
                } else if (tag == 1) {
                    int length = ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
                    Matcher m = TYPE_NAME.matcher(new String(b, offset + 2, length, java.nio.charset.StandardCharsets.UTF_8));
                    while (m.find()) refs.add(m.group(1).replace('/', '.'));
                }
            }
            refs.remove(name);
            for (String ref : refs) {
                if (ref.startsWith("[")) continue;
                if (!order.containsKey(ref)) result = owns(ref);
                // A class still open is in this one's group (a reference back round a cycle).
                if (order.containsKey(ref)) low.put(name, Math.min(low.get(name), low.get(ref)));
                if (result) break;
            }
        }
        if (low.get(name).equals(order.get(name))) {
            // This class closes its group: every class of the group takes the answer.
            String member;
            do {
                member = open.pop();
                order.remove(member);
                low.remove(member);
                owned.put(member, result);
            } while (!member.equals(name));
        }
        return result;
    }

    /** The classes whose answer is open, their order of asking and the lowest order each reaches back to. */
    private final Map<String, Integer> order = new HashMap<>(), low = new HashMap<>();
    private final java.util.ArrayDeque<String> open = new java.util.ArrayDeque<>();
    private int next;

    /**
     * Applies the mixins to the class. The real loader stops the game at a mixin that cannot be applied; the start
     * reports it (see Errors), leaves it out of this class and applies the others again.
     */
    private byte[] transform(String name, byte[] original) {
        for (int i = 0; i < 50; i++) {
            Errors.FAILED.clear();
            byte[] b;
            try {
                b = this.transformer.transformClassBytes(name, name, original);
            } catch (RuntimeException | Error e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                report("mixins not applied to " + name + ": " + cause);
                return original;
            }
            if (Errors.FAILED.isEmpty()) return b;
            for (org.spongepowered.asm.mixin.extensibility.IMixinInfo m : Errors.FAILED) {
                try {
                    Method mixinsFor = m.getConfig().getClass().getDeclaredMethod("getMixinsFor", String.class);
                    mixinsFor.setAccessible(true);
                    ((java.util.List<?>) mixinsFor.invoke(m.getConfig(), name)).removeIf(
                        x -> ((org.spongepowered.asm.mixin.extensibility.IMixinInfo) x).getClassName().equals(m.getClassName()));
                } catch (ReflectiveOperationException e) {
                    return original;
                }
            }
        }
        return original;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (!owns(name)) return super.loadClass(name, resolve);
                byte[] b = bytes(name);
                if (b == null) throw new ClassNotFoundException(name);
                b = transform(name, b);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Prints what was not applied when it fails (a class loaded after the summary too) and lists it in the start's summary, under "mixins". */
    private static void report(String what) {
        String mod = net.minecraft.client.main.Host.currentMod;
        net.minecraft.client.main.Host.currentMod = "mixins";
        int context = what.indexOf(" [");
        String line = (context < 0 ? what : what.substring(0, context)).replace(" No refMap loaded.", "");
        System.out.println("[host] " + line);
        net.minecraft.client.main.Host.registered(line);
        net.minecraft.client.main.Host.currentMod = mod;
    }

    /** A mixin that cannot be applied to the stand-ins (its target or a target member is missing) is reported and left out. */
    public static final class Errors implements org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler {
        @Override
        public ErrorAction onPrepareError(org.spongepowered.asm.mixin.extensibility.IMixinConfig config, Throwable th,
                org.spongepowered.asm.mixin.extensibility.IMixinInfo mixin, ErrorAction action) {
            report("mixin " + (mixin == null ? config : mixin.getName()) + " left out: " + th.getMessage());
            return ErrorAction.NONE;
        }

        static final java.util.List<org.spongepowered.asm.mixin.extensibility.IMixinInfo> FAILED = new java.util.ArrayList<>();

        @Override
        public ErrorAction onApplyError(String target, Throwable th, org.spongepowered.asm.mixin.extensibility.IMixinInfo mixin, ErrorAction action) {
            if (mixin != null) FAILED.add(mixin);
            report("mixin " + (mixin == null ? "?" : mixin.getName()) + " not applied to " + target + ": " + th.getMessage());
            return ErrorAction.NONE;
        }
    }
}

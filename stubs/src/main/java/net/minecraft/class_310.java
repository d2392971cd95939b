// Stand-in for the game client (MinecraftClient) under intermediary names: the running client, its window, texture manager and task queue.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;
    private final Thread thread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    /** The local player and world (null until a world is joined), the open screen, game renderer and options. */
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_757 field_1773 = new class_757();
    public class_761 field_1769 = new class_761();
    public class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    private final class_276 field_1689 = new class_276();
    private class_4071 overlay;

    /** The client made from its run arguments (the stand-in uses none of them); the no-argument form passes empty ones. */
    public class_310(class_542 args) {
        method_24288();
    }

    public class_310() {
        this(new class_542());
    }

    /** Creates the running client (the start calls this once; tests may too). */
    public static class_310 boot() {
        instance = new class_310();
        // Each of the start's frames runs the running client's frame (once, however often tests boot) as the game's
        // loop does: its render method (with a native window; without one, what it does short of polling the window:
        // the mouse update and the game renderer), then the window's buffer swap.
        if (!framed) net.minecraft.client.main.Host.FRAME.add(() -> {
            if (instance.window.handle != 0) {
                instance.method_1523(false);
            } else {
                instance.field_1729.method_1606(0);
                instance.field_1773.method_3192(instance.renderTicks, false);
            }
            instance.window.method_15998(null);
            instance.frameLimit = instance.framerateLimit.method_61937();
        });
        framed = true;
        return instance;
    }
    private static boolean framed;

    /** The running client; null before the start made one. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task now when called on the client thread, else queues it for the next {@link #runTasks()}. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else tasks.add(task);
    }

    /** Queues the task for the next {@link #runTasks()}, wherever it is called. */
    public void queue(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued before it began (the start does this every client tick; what they queue runs at the next). */
    public void runTasks() {
        Runnable r;
        for (int n = tasks.size(); n > 0 && (r = tasks.poll()) != null; n--) r.run();
    }

    /** The window. */
    public class_1041 method_22683() {
        return window;
    }

    /** The texture manager. */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** Opens a screen (null closes the open one); the new screen is initialised at the window size. */
    public void method_1507(class_437 screen) {
        // with no world loaded (in the running game), a screen closed shows the title screen, as the game does
        if (screen == null && field_1687 == null && net.minecraft.client.main.IntermediaryGame.server != null) screen = new class_442();
        if (this.field_1755 != null && this.field_1755 != screen) this.field_1755.method_25432();
        this.field_1755 = screen;
        field_1729.grab(screen == null);
        if (screen != null) {
            screen.method_25423(this, 427, 240);
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, 427, 240);
        }
        net.minecraft.client.main.Host.chat("[screen] " + (screen == null ? "closed" : screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\""));
        method_24288();
    }

    /** The main framebuffer. */
    public class_276 method_1522() {
        return field_1689;
    }

    /** The overlay shown over everything (e.g. the reload splash); null when none. */
    public class_4071 method_18506() {
        return overlay;
    }

    /** Shows an overlay over everything (null removes it). */
    public void method_18502(class_4071 overlay) {
        this.overlay = overlay;
    }

    /** Renders one frame (tick: whether game ticks run first). */
    public void method_1523(boolean tick) {
        field_1729.method_1606(0);
        field_1773.method_3192(renderTicks, tick);
    }
    public java.lang.Object field_1692;
    /** The game folder. */
    public java.io.File field_1697 = net.minecraft.client.main.Host.gameDir().toFile();
    public net.minecraft.class_329 field_1705 = new net.minecraft.class_329();
    public net.minecraft.class_312 field_1729 = new net.minecraft.class_312();
    public net.minecraft.class_636 field_1761;
    public net.minecraft.class_239 field_1765;
    public net.minecraft.class_309 field_1774 = new net.minecraft.class_309();
    public net.minecraft.class_11633 field_61504 = new net.minecraft.class_11633();
    /** The toasts, and the frame rate limit the last frame was held to (by the limit tracker). */
    private final net.minecraft.class_374 toasts = new net.minecraft.class_374();
    public net.minecraft.class_374 method_1566() { return toasts; }
    private final net.minecraft.class_9919 framerateLimit = new net.minecraft.class_9919();
    public int frameLimit;
    /** The particle engine. */
    public final net.minecraft.class_702 field_1713 = new net.minecraft.class_702();
    private final ShaderLoader shaders = new ShaderLoader();
    /** The shader and post-effect loader. */
    public ShaderLoader method_62887() { return shaders; }

    /** Loads post effects by id, each once. */
    public static final class ShaderLoader {
        private final java.util.Map<class_2960, class_279> effects = new java.util.HashMap<>();

        /** The effect of {@code assets/<namespace>/post_effect/<path>.json} on the class path (the mods' resources), or null when none ships it. */
        public class_279 method_62941(class_2960 id, java.util.Set<class_2960> targets) {
            return effects.computeIfAbsent(id, k -> {
                var in = class_310.class.getClassLoader().getResourceAsStream("assets/" + id.method_12836() + "/post_effect/" + id.method_12832() + ".json");
                if (in == null) return null;
                try (var reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
                    java.util.List<String> passes = new java.util.ArrayList<>();
                    for (var pass : com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("passes")) passes.add(pass.getAsJsonObject().get("fragment_shader").getAsString());
                    return new class_279(passes);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }
    public int method_47599() { return 60; }
    /** The connection of the player, or null before joining. */
    public net.minecraft.class_634 method_1562() { return field_1724 == null ? null : field_1724.field_3944; }
    /** The server entry of the current connection, or null (single player); the start and tests set it. */
    public net.minecraft.class_642 currentServer;
    public net.minecraft.class_642 method_1558() { return currentServer; }
    private final net.minecraft.class_3283 resourcePacks = new net.minecraft.class_3283();
    public net.minecraft.class_3283 method_1520() { return resourcePacks; }
    public net.minecraft.class_320 method_1548() { return field_1726; }
    /** The signed-in user: the start's offline player (Dev, or the start's {@code --username}). */
    private net.minecraft.class_320 field_1726 = new class_320(System.getProperty("host.username", "Dev"), java.util.UUID.nameUUIDFromBytes(System.getProperty("host.username", "Dev").getBytes(java.nio.charset.StandardCharsets.UTF_8)), "", java.util.Optional.empty(), java.util.Optional.empty());
    /** Ticks until the use key repeats. */
    private int field_1752;
    /** A click of the grabbed mouse (the mouse handler's): left attacks, right uses, as the game's key bindings do. */
    void click(int button) {
        if (button == 0) method_1536();
        else if (button == 1) method_1583();
    }
    /** Attacks what the crosshair is on, as the game does: an entity through the interaction manager; a swing at nothing
     *  starts the attack strength again. No block is broken on this side (false). */
    private boolean method_1536() {
        if (field_1724 == null || field_1765 == null || field_1761 == null) return false;
        if (field_1765 instanceof class_3966 hit) field_1761.method_2918(field_1724, hit.method_17782());
        else if (field_1765.method_17783() == class_239.class_240.field_1333) field_1724.method_7350();
        return false;
    }
    /** Uses the held item, main hand first (a use on a block is the Mojang-named side's); the use repeats after 4 ticks. */
    private void method_1583() {
        field_1752 = 4;
        if (field_1724 == null || field_1761 == null || field_1724.method_6115()) return;
        for (class_1268 hand : class_1268.values()) if (field_1761.method_2919(field_1724, hand) != class_1269.field_5811) return;
    }

    /** The held keys' part of a client tick: the use button held keeps the item in use and repeats a use while none is
     *  in use; released, it ends the use. */
    public void method_1508() {
        if (field_1752 > 0) field_1752--;
        if (field_1724 == null || field_1761 == null) return;
        if (field_1724.method_6115()) {
            if (!field_1690.field_1904.method_1434()) field_1761.method_2897(field_1724);
        } else if (field_1690.field_1904.method_1434() && field_1752 == 0 && field_1755 == null) {
            method_1583();
        }
    }
    private final net.minecraft.class_4599 renderBuffers = new net.minecraft.class_4599();
    /** The render buffers. */
    public net.minecraft.class_4599 method_22940() { return renderBuffers; }
    private final class_1144 soundManager = new class_1144();
    public class_1144 method_1483() { return soundManager; }
    /** The integrated server while a single-player world is joined, else null. */
    public java.lang.Object method_1576() { return field_1687 != null && currentServer == null ? net.minecraft.client.main.IntermediaryGame.server : null; }
    private final net.minecraft.class_9779 renderTicks = new net.minecraft.class_9779();
    public net.minecraft.class_9779 method_61966() { return renderTicks; }
    public boolean method_1569() { return false; }
    public net.minecraft.class_1297 method_1560() { return null; }
    private final SkinCache skins = new SkinCache();
    public SkinCache method_73362() { return skins; }

    /** The skins of player profiles: every profile gets the default skin here. */
    public static final class SkinCache {
        public Entry method_73495(class_9296 profile) { return new Entry(); }

        public static final class Entry {
            public class_8685 method_73503() { return class_8685.DEFAULT; }
        }
    }
    public void method_1504(net.minecraft.class_1297 a0) {}
    public boolean method_1496() { return false; }
    /** Asks the game to stop: the start ends its run as at the end of input. */
    public void method_1592() { net.minecraft.client.main.Host.stop(); }

    /** Esc with no screen open: the pause screen (its menu unless only pausing). */
    public void pauseGame(boolean pauseOnly) {
        if (field_1755 == null) method_1507(new class_433(!pauseOnly));
    }
    private final net.minecraft.class_1076 languages = new net.minecraft.class_1076();
    public net.minecraft.class_1076 method_1526() { return languages; }
    /** The window title. */
    public String method_24287() { return "Minecraft 1.21.11"; }
    /** Sets the window's title to the one {@link #method_24287} makes (at the start and on each screen change). */
    public void method_24288() { window.method_24286(method_24287()); }
    public void method_1521() {}
    private final class_32 levels = new class_32();
    private final class_7196 worldOpener = new class_7196();
    /** The saved worlds: the start's one world. */
    public net.minecraft.class_32 method_1586() { return levels; }

    {
        levels.saves.add(new class_34("world", "World", System.currentTimeMillis()));
    }
    /** Starts single-player worlds. */
    public net.minecraft.class_7196 method_41735() { return worldOpener; }
    /** The resource packs folder. */
    public java.nio.file.Path method_1479() { return net.minecraft.client.main.Host.gameDir().resolve("resourcepacks"); }
    private final class_898 entityRenderers = new class_898();
    public class_898 method_1561() { return entityRenderers; }
    public boolean method_1493() { return false; }


}

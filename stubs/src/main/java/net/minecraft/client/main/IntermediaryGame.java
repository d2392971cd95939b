// Stand-in host: the Fabric loader's part (fabric.mod.json entrypoints and mixin configs) and the game under intermediary names.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IntermediaryGame implements Host.Game {
    /** Entrypoint instances by kind (preLaunch, main, client, modmenu, ...), each with its mod id. */
    public static final Map<String, List<Map.Entry<String, Object>>> ENTRYPOINTS = new LinkedHashMap<>();
    /** Mod ids found, with their descriptors. */
    public static final Map<String, JsonObject> MODS = new LinkedHashMap<>();

    /** The integrated server's command tree (intermediary side), its server and the local player's server side. */
    public static final com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> COMMANDS = new com.mojang.brigadier.CommandDispatcher<>();
    public static net.minecraft.server.MinecraftServer server;
    public static net.minecraft.class_3222 player;

    @Override
    public void load() {
        if (Host.GAMES.contains(this) && !(getClass().getClassLoader() instanceof net.fabricmc.loader.impl.launch.knot.KnotClassLoader)) {
            // In the start, as under Knot: the game and the mods come from a loader applying all mods' mixin configs
            // (made by MojangGame where it loads first), made before the client is first loaded; that loader's game takes this one's place.
            Host.Game game = (Host.Game) net.fabricmc.loader.impl.launch.knot.KnotClassLoader.game(getClass().getName(), mixinConfigs().toArray(new String[0]));
            Host.GAMES.set(Host.GAMES.indexOf(this), game);
            game.load();
            return;
        }
        net.minecraft.class_310.boot();
        window(net.minecraft.class_310.method_1551().method_22683());
        MODS.putAll(descriptors());
        // Velratro's relay, update and presence settings point at the local relay stand-in.
        if (MODS.containsKey("velratro")) relay.VelratroRelay.startFor(Host.gameDir());
        for (String kind : new String[] {"preLaunch", "main", "client", "modmenu"}) {
            for (Map.Entry<String, JsonObject> mod : MODS.entrySet()) {
                JsonObject eps = mod.getValue().getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(kind)) continue;
                Host.currentMod = mod.getKey();
                for (JsonElement e : eps.getAsJsonArray(kind)) {
                    String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    try {
                        Object instance = instantiate(value);
                        ENTRYPOINTS.computeIfAbsent(kind, k -> new ArrayList<>()).add(Map.entry(mod.getKey(), instance));
                        Host.registered(kind + " entrypoint " + value);
                        run(kind, instance);
                        if (kind.equals("modmenu")) modMenu(mod.getKey(), instance);
                    } catch (RuntimeException | LinkageError ex) {
                        // The real loader stops the game here; the start reports it and goes on with the other mods.
                        Host.registered("FAILED " + kind + " entrypoint " + value + ": " + ex);
                    }
                }
            }
        }
        for (Map.Entry<String, JsonObject> mod : MODS.entrySet()) {
            Host.currentMod = mod.getKey();
            JsonArray mixins = mod.getValue().getAsJsonArray("mixins");
            if (mixins == null) continue;
            for (JsonElement m : mixins) {
                Host.mixinConfig(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            }
        }
        // Sodium (SmoothGL): its world renderer and the classes its mixins patch load through the mixin-applying loader.
        if (MODS.containsKey("sodium")) {
            Host.currentMod = "sodium";
            List<String> configs = new ArrayList<>();
            for (JsonElement m : MODS.get("sodium").getAsJsonArray("mixins")) configs.add(m.getAsString());
            net.fabricmc.loader.impl.launch.knot.KnotClassLoader.start("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", configs.toArray(new String[0]));
        }
    }

    /** The mixin configs the Fabric mods' descriptors name. */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : descriptors().values()) {
            if (mod.has("mixins")) for (JsonElement m : mod.getAsJsonArray("mixins")) configs.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
        }
        return configs;
    }

    private static Map<String, JsonObject> descriptors() {
        Map<String, JsonObject> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(IntermediaryGame.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    mods.put(o.get("id").getAsString(), o);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return mods;
    }

    @Override
    public void start() {
        clientStarted();
        // The Mojang-named side's server is shared unless this game came from the mixin-applying loader (its own classes).
        boolean sameClasses = MojangGame.class.getClassLoader() == IntermediaryGame.class.getClassLoader();
        server = sameClasses && MojangGame.server != null ? MojangGame.server : new net.minecraft.server.MinecraftServer();
        Host.currentMod = "server";
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null, net.minecraft.class_2170.class_5364.field_25421);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** Before the first join, as the game starts: the loading overlay until loading is done, then the title screen. */
    @Override
    public void title() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_425 overlay = new net.minecraft.class_425();
        client.method_18502(overlay);
        overlay.done();
        client.method_18502(null);
        client.method_1507(new net.minecraft.class_442());
    }

    /** The world list's Play: the local player joins the start's world again (the one game: both naming sides join); the level loading screen shows while its level loads. */
    public static void play() {
        for (Host.Game g : Host.GAMES) g.join();
        net.minecraft.class_310.method_1551().method_1507(new net.minecraft.class_3928());
    }

    /**
     * Save and quit: the client leaves the world and holds none until it joins again. The one game leaves on both naming
     * sides: the Mojang-named side leaves too, into its title screen.
     */
    public static void leave() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return;
        client.field_1724 = null;
        client.field_1687 = null;
        client.field_1765 = null;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (MojangGame.server != null && mc.player != null) {
            MojangGame.leave();
            mc.gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }
    }

    /** The local player died (the kill reaches the client): its death screen opens. */
    public static void killed(net.minecraft.class_2561 message) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        client.field_1724.health = 0f;
        client.method_1507(new net.minecraft.class_418(message, false));
    }

    /** The death screen's Respawn: the player respawns at the world spawn, through the Mojang-named server where it runs. */
    public static void respawn() {
        if (MojangGame.serverPlayer != null) MojangGame.respawnPlayer();
        else respawned();
    }

    /** The player is alive again: health back at the world spawn, and the death screen closed. */
    public static void respawned() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1724.health > 0f) return;
        client.field_1724.health = 20f;
        net.minecraft.core.BlockPos spawn = server.overworld().spawn;
        client.field_1724.x = spawn.getX() + 0.5;
        client.field_1724.y = spawn.getY();
        client.field_1724.z = spawn.getZ() + 0.5;
        if (client.field_1755 != null) client.method_1507(null);
    }

    @Override
    public void join() {
        player = new net.minecraft.class_3222(server, java.util.UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 == null) client.field_1687 = new net.minecraft.class_638();
        if (client.field_1755 != null) client.method_1507(null);
        boolean again = client.field_1724 == null && MojangGame.serverPlayer != null;
        if (client.field_1724 == null) client.field_1724 = new net.minecraft.class_746();
        // The server world under the client's world (its flat ground and the blocks set), as its chunks are sent; the
        // player stands at the spawn, or where the server's player is when it joins again.
        client.field_1687.ground = java.util.Arrays.stream(server.overworld().ground).map(net.minecraft.class_2680::of).toArray(net.minecraft.class_2680[]::new);
        server.overworld().placedBlocks().forEach((p, state) -> client.field_1687.method_41928(
            new net.minecraft.class_2338(p.getX(), p.getY(), p.getZ()), net.minecraft.class_2680.of(state), 19));
        net.minecraft.core.BlockPos spawn = server.overworld().spawn;
        client.field_1724.x = again ? MojangGame.serverPlayer.getX() : spawn.getX() + 0.5;
        client.field_1724.y = again ? MojangGame.serverPlayer.getY() : spawn.getY();
        client.field_1724.z = again ? MojangGame.serverPlayer.getZ() : spawn.getZ() + 0.5;
        if (again) net.minecraft.commands.Commands.mirrorInventory();
        // the player's inventory menu (container id 0) with the Mojang-named client's slots, as the game makes it with the player
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) {
            client.field_1724.field_7498 = new net.minecraft.class_1703();
            slots(client.field_1724.field_7498, mc.player.inventoryMenu, client.field_1724);
            client.field_1724.field_7512 = client.field_1724.field_7498;
        }
        client.field_1724.field_3944 = new net.minecraft.class_634();
        if (!client.field_1687.players.contains(client.field_1724)) client.field_1687.players.add(client.field_1724);
        client.field_1761 = new net.minecraft.class_636();
        client.field_1724.field_3913 = new net.minecraft.class_743(client.field_1690);
        // the server lists the joined player, with its ping (the integrated server answers at once: 0 ms)
        client.field_1724.field_3944.method_45732().add(new net.minecraft.class_640(client.field_1724.method_7334(), 0));
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.connect(player);
        client.field_1729.grab(client.field_1755 == null);
        Host.currentMod = "server";
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new net.minecraft.class_3244(player),
            payload -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload), server);
    }

    /**
     * A block of the world changed on the server: the client's level gets the update as the game's block-update packet
     * hands it on (class_638.method_41928, flags 19). Other parts call this where the server side sets a block.
     */
    public static void blockUpdate(net.minecraft.class_2338 pos, net.minecraft.class_2680 state, net.minecraft.class_2586 blockEntity) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1687 == null) return;
        client.field_1687.method_41928(pos, state, 19);
        // the block's block entity (a chest's), which the client's world keeps in its place
        client.field_1687.blockEntities.removeIf(be -> pos.equals(be.method_11016()));
        if (blockEntity != null) client.field_1687.blockEntities.add(blockEntity);
    }

    /**
     * A menu opened on the Mojang-named client (the one server opened it): this side shows it too, a chest-like menu in
     * the container screen class_476 over a menu of the same slots.
     */
    public static void menuOpened(net.minecraft.world.inventory.AbstractContainerMenu menu, String title) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null || !(menu instanceof net.minecraft.world.inventory.ChestMenu)
            || menu.getType() == net.minecraft.world.inventory.MenuType.CRAFTING || menu.getType() == net.minecraft.world.inventory.MenuType.STONECUTTER) return;
        net.minecraft.class_1707 handler = new net.minecraft.class_1707();
        handler.field_7763 = menu.containerId;
        slots(handler, menu, client.field_1724);
        client.field_1724.field_7512 = handler;
        client.method_1507(new net.minecraft.class_476(handler, client.field_1724.inventory, net.minecraft.class_2561.method_43470(title)));
    }

    /** The handler's slots, one for each of the menu's: the player's own on this side's inventory, the others showing the menu's stacks. */
    private static void slots(net.minecraft.class_1703 handler, net.minecraft.world.inventory.AbstractContainerMenu menu, net.minecraft.class_746 player) {
        Object container = new Object();
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            boolean own = slot.container instanceof net.minecraft.world.entity.player.Inventory;
            int index = slot.getContainerSlot();
            handler.field_7761.add(new net.minecraft.class_1735(own ? player.inventory : container, index, slot.index, slot.x, slot.y,
                () -> own ? player.inventory.method_5438(index) : stack(slot.getItem())));
        }
    }

    /** This side's stack of a Mojang-named one (the same item and count, its custom name and container contents). */
    public static net.minecraft.class_1799 stack(net.minecraft.world.item.ItemStack s) {
        if (s.isEmpty()) return net.minecraft.class_1799.field_8037;
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(net.minecraft.class_7923.field_41178.method_63535(net.minecraft.class_2960.method_60654(
            net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString())), s.getCount());
        var name = s.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name != null) stack.customName = name.getString();
        var contents = s.get(net.minecraft.core.component.DataComponents.CONTAINER);
        if (contents != null) stack.contents = contents.stream().map(IntermediaryGame::stack).toList();
        return stack;
    }

    /** Mod Menu's "Configure" button of a mod, as a key: opens the mod's config screen over the open one. */
    private static void modMenu(String modId, Object instance) {
        var factory = ((com.terraformersmc.modmenu.api.ModMenuApi) instance).getModConfigScreenFactory();
        Host.key("modmenu.configure." + modId, () -> {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            client.method_1507(factory.create(client.field_1755));
        });
    }

    /** The client has started: the Fabric CLIENT_STARTED listeners run. */
    private static void clientStarted() {
        Host.currentMod = "client";
        try {
            net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(net.minecraft.class_310.method_1551());
        } catch (RuntimeException | LinkageError e) {
            // The real game stops here; the start reports it and goes on.
            System.out.println("[host] client started listener failed: " + e);
        }
    }

    /** One frame: the HUD elements, then the open screen and its after-render listeners, through a draw context whose text goes to Host.text. */
    @Override
    public void frame() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_332 g = new net.minecraft.class_332();
        net.minecraft.class_9779 tick = new net.minecraft.class_9779();
        try {
            net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.render(g, tick);
        } finally {
            net.minecraft.class_437 screen = client.field_1755;
            Host.drawing = this;   // the screen's texts are clicked on this side alone (Main clears it after the sides' frames)
            if (screen != null) {
                // drawn with the pointer's GUI position, as the game does (hover, and what only a hovered row offers)
                int scale = client.method_22683().method_4495();
                int mx = (int) (client.field_1729.method_1603() / scale), my = (int) (client.field_1729.method_1604() / scale);
                screen.method_25394(g, mx, my, 0f);
                net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterRender(screen).invoker().afterRender(screen, g, mx, my, 0f);
            }
            client.method_1566().method_1996(g);
        }
    }

    /** The crosshair target the last client tick found. */
    private static net.minecraft.class_239 picked;

    /** An entity of the client's world within the player's entity reach (3) that its look meets before the block is the target. */
    private static void pickEntity(net.minecraft.class_310 client) {
        net.minecraft.class_243 eye = client.field_1724.method_5836(1f), look = client.field_1724.method_5828(1f);
        net.minecraft.class_243 hit = picked.method_17784();
        double nearest = hit == null || picked.method_17783() != net.minecraft.class_239.class_240.field_1332 ? Double.MAX_VALUE : hit.method_1022(eye);
        for (net.minecraft.class_1297 e : client.field_1687.entities) {
            net.minecraft.class_238 box = e.method_5829();
            if (e == client.field_1724 || box == null) continue;
            double t = enters(box, eye, look);
            if (t <= 3.0 && t < nearest) {
                nearest = t;
                client.field_1765 = picked = new net.minecraft.class_3966(e);
            }
        }
    }

    /** How far along the look (a unit vector) from the eye the ray enters the box; infinity where it misses it. */
    private static double enters(net.minecraft.class_238 box, net.minecraft.class_243 eye, net.minecraft.class_243 look) {
        double near = 0, far = Double.MAX_VALUE;
        double[][] slabs = {{box.field_1323, box.field_1320, eye.field_1352, look.field_1352}, {box.field_1322, box.field_1325, eye.field_1351, look.field_1351},
            {box.field_1321, box.field_1324, eye.field_1350, look.field_1350}};
        for (double[] s : slabs) {
            if (Math.abs(s[3]) < 1e-9) {
                if (s[2] < s[0] || s[2] > s[1]) return Double.POSITIVE_INFINITY;
                continue;
            }
            double a = (s[0] - s[2]) / s[3], b = (s[1] - s[2]) / s[3];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        return near <= far ? near : Double.POSITIVE_INFINITY;
    }

    @Override
    public void clientTick() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // What the crosshair is on: the player's look within its block reach, through the client's world (a target set
        // by another hand, as a test's entity, stays until it is cleared).
        if (client.field_1724 != null && (client.field_1765 == null || client.field_1765 == picked)) {
            client.field_1765 = picked = client.field_1724.method_5745(4.5, 1f, false);
            if (client.field_1687 != null) pickEntity(client);
        }
        client.runTasks();
        // the inventory key opens the player's inventory screen, as the game's input handling does each tick
        while (client.field_1690.field_1822.method_1436()) {
            if (client.field_1724 != null && client.field_1724.field_7498 != null && client.field_1755 == null) client.method_1507(new net.minecraft.class_490(client.field_1724));
        }
        // the drop key with no screen open drops one item of the selected slot (the whole stack with Ctrl)
        while (client.field_1690.keyDrop.method_1436()) {
            if (client.field_1724 != null && client.field_1755 == null) client.field_1724.method_7290(net.minecraft.class_3675.HELD.contains(341));
        }
        // the hotbar keys select their slot, which the interaction manager's tick tells the server
        for (int i = 0; i < 9; i++) {
            while (client.field_1690.field_1852[i].method_1436()) if (client.field_1724 != null && client.field_1755 == null) client.field_1724.method_31548().method_61496(i);
        }
        if (client.field_1761 != null) client.field_1761.method_2927();
        client.field_1713.method_3057();
        client.method_1531().method_4622();
        // the held keys, then the world's tick of the local player and its other entities
        client.method_1508();
        if (client.field_1724 != null) client.field_1724.method_5773();
        if (client.field_1687 != null) for (net.minecraft.class_1297 e : client.field_1687.entities) if (e != client.field_1724) e.method_5773();
        if (client.field_1755 != null) client.field_1755.method_25393();
    }

    @Override
    public boolean screenOpen() { return net.minecraft.class_310.method_1551().field_1755 != null; }

    /** The window's key: held for the key lookup (class_3675), then the keyboard handler. */
    @Override
    public void key(int key, int action, int modifiers) {
        windowKey(key, action);
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.field_1774.method_1466(client.method_22683().method_4490(), key, 0, action, modifiers);
    }

    @Override
    public void windowKey(int key, int action) {
        if (action == 0) net.minecraft.class_3675.HELD.remove(key);
        else net.minecraft.class_3675.HELD.add(key);
        long window = net.minecraft.class_310.method_1551().method_22683().method_4490();
        if (window != 0) nativeKey(window, key, action);
    }

    /** In the start with a display (DISPLAY set, as under xvfb-run), the game's window is a hidden native one, as the game opens its
     *  window: the client's frame then polls it (SmoothGL's kill switch, high-poll input). It has no GL context: the
     *  renderer is a stand-in that draws nothing. */
    private static void window(net.minecraft.class_1041 window) {
        if (!Host.nativeWindow) return;
        try {
            if (!org.lwjgl.glfw.GLFW.glfwInit()) return;
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_VISIBLE, org.lwjgl.glfw.GLFW.GLFW_FALSE);
            org.lwjgl.glfw.GLFW.glfwWindowHint(org.lwjgl.glfw.GLFW.GLFW_CLIENT_API, org.lwjgl.glfw.GLFW.GLFW_NO_API);
            window.handle = org.lwjgl.glfw.GLFW.glfwCreateWindow(427, 240, "Minecraft", 0, 0);
        } catch (RuntimeException | LinkageError e) {
            System.out.println("[host] no native window: " + e);
        }
    }

    private static long fakeKey;
    /** The time of the last key event sent to the window: each event's is later (GLFW drops a press within 20 ms of that key's last one). */
    private static long keyTime;

    /** The key goes down or up on the X server's keyboard (XTEST, as a real key does) and to the native window, and GLFW
     *  reads it, so the game's key polls see it. */
    private static void nativeKey(long window, int key, int action) {
        int scancode = org.lwjgl.glfw.GLFW.glfwGetKeyScancode(key);
        if (scancode <= 0) return;
        try {
            if (fakeKey == 0) fakeKey = org.lwjgl.system.APIUtil.apiCreateLibrary("libXtst.so.6").getFunctionAddress("XTestFakeKeyEvent");
            org.lwjgl.system.JNI.invokePPI(org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Display(), scancode, action == 0 ? 0 : 1, 0L, fakeKey);
        } catch (RuntimeException | LinkageError e) {
            // without libXtst the server's keyboard stays as it is; the window still gets the key
        }
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            org.lwjgl.system.linux.XEvent event = org.lwjgl.system.linux.XEvent.calloc(stack);
            long display = org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Display(), xwindow = org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Window(window);
            event.xkey().type(action == 0 ? org.lwjgl.system.linux.X11.KeyRelease : org.lwjgl.system.linux.X11.KeyPress).display(display)
                .window(xwindow).time(keyTime += 100).same_screen(true).keycode(scancode);
            org.lwjgl.system.linux.X11.XSendEvent(display, xwindow, false, org.lwjgl.system.linux.X11.KeyPressMask | org.lwjgl.system.linux.X11.KeyReleaseMask, event);
        }
        int state = action == 0 ? org.lwjgl.glfw.GLFW.GLFW_RELEASE : org.lwjgl.glfw.GLFW.GLFW_PRESS;
        for (int i = 0; i < 200 && org.lwjgl.glfw.GLFW.glfwGetKey(window, key) != state; i++) org.lwjgl.glfw.GLFW.glfwWaitEventsTimeout(0.01);
    }

    /** The button goes down or up on the native window (X buttons 1 left, 2 middle, 3 right), so the game's button polls see it. */
    private static void nativeButton(long window, int button, int action) {
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            org.lwjgl.system.linux.XEvent event = org.lwjgl.system.linux.XEvent.calloc(stack);
            long display = org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Display(), xwindow = org.lwjgl.glfw.GLFWNativeX11.glfwGetX11Window(window);
            event.xbutton().type(action == 0 ? org.lwjgl.system.linux.X11.ButtonRelease : org.lwjgl.system.linux.X11.ButtonPress).display(display)
                .window(xwindow).time(keyTime += 100).same_screen(true).button(new int[] {1, 3, 2}[button]);
            org.lwjgl.system.linux.X11.XSendEvent(display, xwindow, false, 0, event);
        }
        for (int i = 0; i < 200 && org.lwjgl.glfw.GLFW.glfwGetMouseButton(window, button) != action; i++) org.lwjgl.glfw.GLFW.glfwWaitEventsTimeout(0.01);
    }

    @Override
    public int boundKey(String mapping) {
        net.minecraft.class_304 k = net.minecraft.class_304.ALL.get(mapping);
        return k == null || k.method_1429().method_1442() != net.minecraft.class_3675.class_307.field_1668 ? -1 : k.method_1429().method_1444();
    }

    @Override
    public void mouseMove(double x, double y) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        int scale = client.method_22683().method_4495();
        client.field_1729.method_1600(client.method_22683().method_4490(), x * scale, y * scale);
    }

    @Override
    public void mouseButton(int button, int action, int modifiers) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.method_22683().method_4490() != 0) nativeButton(client.method_22683().method_4490(), button, action);
        client.field_1729.method_1601(client.method_22683().method_4490(), new net.minecraft.class_11910(button, modifiers), action);
    }

    @Override
    public void scroll(double horizontal, double vertical) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.field_1729.method_1598(client.method_22683().method_4490(), horizontal, vertical);
    }

    @Override
    public void typed(int codepoint, int modifiers) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.field_1774.method_1457(client.method_22683().method_4490(), new net.minecraft.class_11905(codepoint, modifiers));
    }

    /** A typed command this side's tree knows is sent through the local player's connection (class_634). */
    @Override
    public boolean command(String line) {
        String input = line.substring(1);
        if (COMMANDS.getRoot().getChild(input.split(" ", 2)[0]) == null) return false;
        net.minecraft.class_746 local = net.minecraft.class_310.method_1551().field_1724;
        if (local != null && local.field_3944 != null) local.field_3944.method_45730(input);
        else execute(input);
        return true;
    }

    /** Runs a command the client sent through the integrated server's tree of this side; false when it does not know it. */
    public static boolean execute(String input) {
        String root = input.split(" ", 2)[0];
        if (COMMANDS.getRoot().getChild(root) == null) return false;
        try {
            COMMANDS.execute(input, new net.minecraft.class_2168(server, player, 4));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            Host.chat(e.getMessage());
        }
        return true;
    }

    private static Object instantiate(String value) {
        try {
            return Class.forName(value.split("::")[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("entrypoint " + value + " cannot be constructed", e);
        }
    }

    /** Calls the entrypoint's start method the way the loader does for its kind. */
    private static void run(String kind, Object instance) {
        switch (kind) {
            case "preLaunch" -> ((net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint) instance).onPreLaunch();
            case "main" -> ((net.fabricmc.api.ModInitializer) instance).onInitialize();
            case "client" -> ((net.fabricmc.api.ClientModInitializer) instance).onInitializeClient();
            default -> { }
        }
    }
}

package com.telrario.common.freecam;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.config.SafeFiles;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.settings.KitChoiceDialog;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/// Remembers if a server camera moves freely, or with the player, per server.
public final class CameraChoice {

    /// Which view a server uses.
    public enum View {
        /// A free floating camera that detaches from the player.
        FREE,

        /// A camera that stays with the player, without taking control.
        WALK
    }

    /**
     * Pretty printing only changes the file's layout; reading accepts either form.
     */
    private static final Gson GSON =
            new GsonBuilder()
                    .setPrettyPrinting().create();

    /// Rules that keep the camera on the player while any of them returns true.
    private static final List<BooleanSupplier> RULES =
            new CopyOnWriteArrayList<>();

    private CameraChoice() {}

    /// Registers a rule that keeps the camera on the player while it returns true.
    ///
    /// @param off true when the camera has to stay on the player
    public static void forbidWhen(BooleanSupplier off) {
        // Rules are never removed, so each stays for the rest of the game. The copy-on-write list
        // lets registration run while forbidden() iterates, without a
        // ConcurrentModificationException.
        RULES.add(off);
    }

    /// Whether any rule keeps the camera on the player. A failing rule is logged and skipped.
    ///
    /// @return true when a free camera has to be forced off
    public static boolean forbidden() {

        // Stops at the first rule returning true, so later rules aren't evaluated then. A rule
        // that throws counts as false.
        for (BooleanSupplier rule : RULES) {
            try {

                if (rule.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException error) {
                TelraRioCommon.LOGGER.warn("TelraRio: a free camera rule failed", error);
            }
        }
        return false;
    }


    /// What to do with a server you haven't answered about yet.
    public enum NewServers {
        /// Open the chooser
        ASK,

        /// Use a free camera.
        FREE,

        /// Keep to the player.
        WALK
    }

    /// Resolves the view to use for a server.
    ///
    /// @param mc the game
    /// @return the view to use, or `null` when the server hasn't been answered yet
    public static View known(Minecraft mc) {
        // Rules win over every remembered answer, the own-world setting and the new-server
        // default.
        if (forbidden()) {
            return View.WALK;
        }

        // Hosted worlds never read the per-server map or the new-server default.
        if (mc.hasSingleplayerServer()) {
            return ownWorlds();
        }

        // A stored value other than "free" or "walk" reads as no answer and falls through to the
        // new-server default.
        View answered = parse(file().servers.get(serverKey(mc)));
        if (answered != null) {
            return answered;
        }

        // Only ASK yields null, which is what makes choose() open the question.
        return switch (newServers()) {
            case ASK -> null;
            case FREE -> View.FREE;
            case WALK -> View.WALK;
        };
    }

    /// Asks about this server, or resolves to the remembered answer.
    ///
    /// @param mc   the game
    /// @param open opens a screen, or closes the stack with `null`.
    /// @param then gets the chosen view.
    public static void choose(Minecraft mc, Consumer<Screen> open, Consumer<View> then) {

        // Any non-null view skips the dialog and calls then at once. That covers rules, a hosted
        // world, a remembered answer or the default.
        View view = known(mc);
        if (view != null) {
            then.accept(view);
            return;
        }

        Screen question =
                new KitChoiceDialog(Component.translatable("telrario_controls.camera.title"),
                        List.of(Component.translatable("telrario_controls.camera.question")),
                        Component.translatable("telrario_controls.camera.note"),
                        List.of(answer(mc, open, then, View.FREE, "free", Items.ENDER_EYE),
                                answer(mc, open, then, View.WALK, "walk", Items.LEATHER_BOOTS)), null);

        // Opens later, on the game thread.
        CompletableFuture.runAsync(() -> mc.execute(() -> open.accept(question)));
    }

    /// Saves the view a server uses.
    ///
    /// @param mc   the game, to identify that server
    /// @param view the answer
    public static void remember(Minecraft mc, View view) {
        // Hosted worlds share the single ownWorlds field, so one answer covers every world you
        // host.
        if (mc.hasSingleplayerServer()) {
            file().ownWorlds = name(view);
        } else {
            // Keyed by the normalized address, so addresses differing only in case or surrounding
            // spaces share one entry.
            file().servers.put(serverKey(mc), name(view));
        }
        // A failed write is only logged, and the answer still applies from memory for this
        // session.
        save();
    }

    /// The view for worlds you host yourself, so no question comes up when you join your own world.
    ///
    /// @return the view, defaulting to the free camera
    public static View ownWorlds() {
        View view = parse(file().ownWorlds);
        // Missing or unrecognized values fall back to FREE, the same as the Saved default.
        return view != null ? view : View.FREE;
    }

    /// @param view the view to use when you host a world.
    public static void setOwnWorlds(View view) {
        // Must match the strings parse() and name() use. Changing one spelling leaves stored
        // values unreadable.
        file().ownWorlds = view == View.FREE ? "free" : "walk";
        save();
    }

    /// @return how to answer for a server you haven't answered about yet.
    public static NewServers newServers() {
        String stored = file().newServers;
        // Anything but "free" or "walk" means ASK, including "ask", null or a damaged value.
        return "free".equals(stored) ? NewServers.FREE : "walk".equals(stored) ? NewServers.WALK : NewServers.ASK;
    }

    /// @param n how to answer for a server you don't know yet.
    public static void setNewServers(NewServers n) {
        // Gives exactly "ask", "free" or "walk", the strings newServers() reads back, so renaming
        // a constant changes the stored form. Locale.ROOT keeps the lowercasing independent of the
        // system locale.
        file().newServers = n.name().toLowerCase(Locale.ROOT);
        save();
    }

    /// The remembered answer per server, keyed by IP and shown in settings.
    ///
    /// @return the remembered answer per server
    public static Map<String, View> servers() {
        // A fresh sorted copy, so callers can't change the stored map through it. Entries with
        // unreadable values are left out here but stay in the file.
        java.util.Map<String, View> out = new TreeMap<>();
        file().servers.forEach((k, v) -> {
            View view = parse(v);
            if (view != null) {
                out.put(k, view);
            }
        });
        return out;
    }

    /// @param server an IP from [#servers]
    public static void forget(String server) {

        // Saves only when something was removed. An unknown key leaves the file untouched.
        if (file().servers.remove(server) != null) {
            save();
        }
    }

    /// Forgets every server's camera answer.
    public static void forgetAll() {
        file().servers.clear();
        save();
    }

    // Internal

    /// The server's IP, the key the [#servers] map uses.
    ///
    /// @param mc the game
    /// @return the server's IP, or `unknown` when it can't be named
    static String serverKey(Minecraft mc) {

        ServerData server = mc.getCurrentServer();

        if (server != null && server.ip != null && !server.ip.isBlank()) {
            return server.ip.trim().toLowerCase(Locale.ROOT);
        }

        // Every server without a usable IP shares this one key, so a single answer covers all of
        // them.
        return "unknown";
    }

    /// Parses a view name from the file, tolerating anything unknown.
    ///
    /// @param saved the name from the file
    /// @return the view, or null when unrecognized
    static View parse(String saved) {

        if ("free".equals(saved)) {
            return View.FREE;
        }

        if ("walk".equals(saved)) {
            return View.WALK;
        }

        return null;
    }

    /// A view's name in the file. @param view the view @return its name
    private static String name(View view) {
        return view == View.FREE ? "free" : "walk";
    }

    /// A view's lowercase key.
    ///
    /// @param view the view
    /// @return the lowercase key.
    private static String key(View view) {
        return view.name().toLowerCase(Locale.ROOT);
    }

    /// The whole file: each of your servers' view and your defaults. New fields default, so old files load.
    static final class Saved {

        /// The view for servers you host.
        String ownWorlds = "free";

        /// The answer for a server you haven't answered about yet.
        String newServers = "ask";

        /// The view per server, keyed by address.
        Map<String, String> servers = new TreeMap<>();
    }

    /// @return the file
    private static Path path() {
        return Platform.configDir().resolve("telrario").resolve("camera.json");
    }

    /// The file, read once. A damaged file reads as the defaults, and the next save rewrites it valid.
    private static Saved saved;

    /// @return the saved settings
    private static Saved file() {
        // Loaded on first use and cached for the process. Later edits to the file on disk are not
        // read back.
        if (saved != null) {
            return saved;
        }

        // Defaults come first, so a missing file or a read failure leaves them in place.
        saved = new Saved();

        Path path = path();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                Saved read = GSON.fromJson(reader, Saved.class);
                // Gson returns null for an empty file, which keeps the defaults.
                if (read != null) {
                    saved = read;
                }

                // An explicit null in the file overrides the field's initial map.
                if (saved.servers == null) {
                    saved.servers = new TreeMap<>();
                }

                // Whatever map type Gson built is replaced by a TreeMap, so keys stay sorted when
                // saved and listed.
                saved.servers = new TreeMap<>(saved.servers);
            } catch (Exception error) {
                TelraRioCommon.LOGGER.warn("TelraRio: couldn't read {}", path, error);
            }
        }

        return saved;
    }

    /// Writes the file.
    private static void save() {
        Path path = path();
        try {
            // Every caller has gone through file() first, so saved is loaded here.
            SafeFiles.writeString(path, GSON.toJson(saved));
        } catch (Exception error) {
            TelraRioCommon.LOGGER.warn("TelraRio: couldn't save {}", path, error);
        }
    }

    /// One answer with its item.
    private static KitChoiceDialog.Choice answer(Minecraft mc, Consumer<Screen> open, Consumer<View> then, View view, String id, Item item) {

        return new KitChoiceDialog.Choice(Component.translatable("telrario_controls.camera." + id), Component.translatable("telrario_controls.camera." + id + ".line"),
                () -> new ItemStack(item), () -> {
            // Stores the answer, closes the screen stack, then hands the view on. By the time then
            // runs, the dialog is gone and the answer is saved.
            remember(mc, view);
            open.accept(null);
            then.accept(view);
        });
    }
}

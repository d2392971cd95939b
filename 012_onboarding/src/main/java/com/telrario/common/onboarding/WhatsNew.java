package com.telrario.common.onboarding;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.ui.Screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Change list after an update: every mod registers its changes as data, and
 * the "seen" state is recorded in the kit's own file.
 */
public final class WhatsNew {
    /** One change: title, description and optional current state with
     *  set action — only with both is there a switch. A
     *  {@link OnboardingVisual} and a switch label can be attached
     *  (builder style, {@link #withVisual}, {@link #withSwitch}). */
    public record Change(String id, Component title, Component text,
                         java.util.function.BooleanSupplier get, java.util.function.Consumer<Boolean> set,
                         OnboardingVisual visual, Component switchLabel
    ) {
        public Change(String id, Component title, Component text,
                      java.util.function.BooleanSupplier get, java.util.function.Consumer<Boolean> set) {
            this(id, title, text, get, set, null, null);
        }

        public static Change info(String id, Component title, Component text) {
            // get and set are null, so an info change never has a switch.
            return new Change(id, title, text, null, null, null, null);
        }

        public static Change toggle(String id, Component title, Component text,
                                    java.util.function.BooleanSupplier get, java.util.function.Consumer<Boolean> set) {
            return new Change(id, title, text, get, set, null, null);
        }

        /** Attaches a visual; any attached switch label is kept. */
        public Change withVisual(OnboardingVisual v) {
            return new Change(id, title, text, get, set, v, switchLabel);
        }

        /** Attaches a switch label; any attached visual is kept. */
        public Change withSwitch(Component label) {
            return new Change(id, title, text, get, set, visual, label);
        }

        public boolean hasSwitch() {
            // A switch needs both the reader and the writer; one alone is treated as none.
            return get != null && set != null;
        }
    }

    /** A mod's change list — {@link #returning} decides whether it gets its own popup. */
    public interface Provider {
        /** Stable mod key for the "seen" state. */
        String id();
        /** Display name. */
        Component name();
        /** The current changes — empty = nothing to show. */
        java.util.List<Change> changes();
        /** Whether unseen changes are shown in a popup; otherwise they are marked seen right away. */
        boolean returning();
        void save();
    }

    private static final java.util.Map<String, Provider> PROVIDERS = new java.util.LinkedHashMap<>();

    private WhatsNew() {
    }

    /** Registers a change provider under its {@link Provider#id}. */
    public static void register(Provider provider) {
        // Registering an id again replaces the provider but keeps the old position in the map,
        // which sets the popup order.
        PROVIDERS.put(provider.id(), provider);
    }

    /** A provider with its unseen changes. */
    record Unseen(Provider provider, java.util.List<Change> changes) {}

    /** Unseen changes, grouped per provider. Only returning providers
     *  ({@link Provider#returning}) are returned; the unseen changes of the
     *  others are marked as seen at once. Provider errors are logged and skipped. */
    static java.util.List<Unseen> unseen() {
        java.util.Map<String, java.util.Set<String>> seen = readSeen();
        java.util.List<Unseen> out = new java.util.ArrayList<>();
        boolean wrote = false;
        for (Provider p : PROVIDERS.values()) {
            try {
                java.util.List<Change> left = new java.util.ArrayList<>();
                // Ids of changes a provider no longer lists stay in the file.
                java.util.Set<String> had = seen.getOrDefault(p.id(), java.util.Set.of());
                for (Change c : p.changes()) if (!had.contains(c.id())) left.add(c);
                if (left.isEmpty()) continue;
                // Returning providers are not written here. Their changes stay unseen until
                // markSeen records them.
                if (p.returning()) {
                    out.add(new Unseen(p, left));
                } else {
                    java.util.Set<String> s = seen.computeIfAbsent(p.id(), k -> new java.util.HashSet<>());
                    for (Change c : left) s.add(c.id());
                    wrote = true;
                }
            } catch (Throwable t) {
                TelraRioCommon.LOGGER.warn("What's new of {} failed", p.id(), t);
            }
        }
        // The file is written only when something was marked, not on every check.
        if (wrote) writeSeen(seen);
        return out;
    }

    /** Records the entries as "seen", so the change doesn't come up again. */
    static void markSeen(java.util.List<Unseen> shown) {
        // Re-reads the file so entries written in the meantime, e.g. by unseen(), are merged, not
        // overwritten.
        java.util.Map<String, java.util.Set<String>> seen = readSeen();
        for (Unseen u : shown) {
            java.util.Set<String> s = seen.computeIfAbsent(u.provider().id(), k -> new java.util.HashSet<>());
            for (Change c : u.changes()) s.add(c.id());
        }
        writeSeen(seen);
    }

    /** A change screen with all changes of all registered providers, or
     *  {@code parent} if there are none. Records nothing as seen. */
    public static Screen screenFor(Screen parent) {
        // Works on a copy, so providers registered later don't change this call.
        return screenFor(parent, java.util.List.copyOf(PROVIDERS.values()));
    }

    /** Like {@link #screenFor(Screen)}, but with the provider list given by the caller. */
    public static Screen screenFor(Screen parent, java.util.List<Provider> providers) {
        java.util.List<Unseen> all = new java.util.ArrayList<>();
        for (Provider p : providers) {
            java.util.List<Change> cs = p.changes();
            // Lists every change, seen or not. Providers with an empty list are left out.
            if (!cs.isEmpty()) all.add(new Unseen(p, cs));
        }
        return all.isEmpty() ? parent : new WhatsNewScreen(parent, all, false);
    }

    /** Whether the unseen check has already run this session. */
    private static boolean checked = false;

    /** Runs the unseen check once, as soon as providers are registered, and opens the popup if needed. */
    static void tick(Minecraft mc) {
        // checked is set before the work, so an empty result or an error never repeats the check
        // this session. With no providers registered yet, it retries on the next tick.
        if (checked || PROVIDERS.isEmpty()) return;
        checked = true;
        java.util.List<Unseen> unseen = unseen();
        if (unseen.isEmpty()) return;

        int n = 0;
        for (Unseen u : unseen) n += u.changes().size();
        java.util.List<String> mods = new java.util.ArrayList<>();
        for (Unseen u : unseen) mods.add(u.provider().id());
        TelraRioCommon.LOGGER.info("What's new: asking about {} change(s) of {}", n, mods);
        Screens.open(new WhatsNewScreen(null, unseen, true));
    }

    // on-disk state

    /** The "seen" state lives in the kit's own file —
     * {@code telrario/whats-new.json} in the config directory. */
    private static java.nio.file.Path file() {
        return com.telrario.common.platform.Platform.configDir()
                .resolve("telrario").resolve("whats-new.json");
    }

    private static final com.google.gson.Gson GSON =
            new com.google.gson.GsonBuilder().setPrettyPrinting().create();

    private static java.util.Map<String, java.util.Set<String>> readSeen() {
        java.util.Map<String, java.util.Set<String>> out = new java.util.HashMap<>();
        java.nio.file.Path f = file();
        // A missing file means nothing is seen yet, so every change counts as unseen.
        if (!java.nio.file.Files.isRegularFile(f)) return out;
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(f, java.nio.charset.StandardCharsets.UTF_8)) {
            var root = com.google.gson.JsonParser.parseReader(r);
            // Any root other than an object yields an empty map.
            if (root == null || !root.isJsonObject()) return out;
            for (var e : root.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                java.util.Set<String> ids = new java.util.HashSet<>();
                // A non-string id throws, ending the read; entries put before it are still
                // returned.
                for (var id : e.getValue().getAsJsonArray()) ids.add(id.getAsString());
                out.put(e.getKey(), ids);
            }
        } catch (Exception ex) {
            TelraRioCommon.LOGGER.warn("Couldn't read {}", f, ex);
        }
        return out;
    }

    private static void writeSeen(java.util.Map<String, java.util.Set<String>> seen) {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        for (var m : seen.entrySet()) {
            com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
            // Sorted so the file content stays stable between writes.
            m.getValue().stream().sorted().forEach(ids::add);
            root.add(m.getKey(), ids);
        }
        java.nio.file.Path f = file();
        try {
            // The telrario subdirectory may not exist yet on first write.
            java.nio.file.Files.createDirectories(f.getParent());
            com.telrario.common.config.SafeFiles.writeString(f, GSON.toJson(root));
        } catch (Exception ex) {
            TelraRioCommon.LOGGER.warn("Couldn't save {}", f, ex);
        }
    }
}

package com.telrario.common.ui.settings;

import com.telrario.common.config.ConfigFile;
import com.telrario.common.config.Links;
import com.telrario.common.config.Resettable;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Screens;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A settings screen described as a list of tabs ({@link #tab}) and a way to save them
 * ({@link #of} for a {@link ConfigFile}).
 */
public final class Settings {

    final Component title;
    final Runnable save;
    final List<SettingsTab> tabs = new ArrayList<>();
    final List<FooterButton> footer = new ArrayList<>();
    String supportUrl;
    String wikiUrl;
    boolean keys;

    /** The Discord invite linked from the Help tab. */
    public static final String DISCORD = "https://discord.example/invite";

    OwnPresets own;                                // the player's own presets, or null
    SettingsTab presetsTab;                        // the Presets tab, once created
    ConfigFile<?> file;                            // the backing config file; null unless of() gives one
    private boolean dirty;

    /** A button in the footer. */
    record FooterButton(Component label, Consumer<Screen> action) {}
    public Settings(Component title, Runnable save) {
        this.title = title;
        this.save = save;
    }

    /**
     * Settings backed by one ConfigFile, which is saved through it. Own presets are kept in a
     * {@code .presets.json} beside it.
     */
    public static Settings of(Component title, ConfigFile<?> file) {
        // Saving always goes through the file. Its path also decides where own presets are kept.
        Settings s = new Settings(title, file::save);
        s.file = file;
        s.ownPresetsAt(ownPresetsPath(file.path()));
        return s;
    }

    /** {@code config/x.json} keeps its presets in {@code config/x.presets.json}. */
    static Path ownPresetsPath(Path config) {
        String name = config.getFileName().toString();
        // Only a ".json" ending is cut, and case counts. "x.json" becomes "x.presets.json", while
        // "x.toml" becomes "x.toml.presets.json".
        String stem = name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        // resolveSibling keeps the presets in the same folder as the config.
        return config.resolveSibling(stem + ".presets.json");
    }

    /** Where the player's own presets are kept; null turns them off. */
    void ownPresetsAt(Path path) {
        // A later call replaces the earlier own presets.
        this.own = path == null ? null : new OwnPresets(this, path);
    }

    /** Fill the Presets tab with the player's own presets. */
    void ownPresetRows() {
        if (own != null && presetsTab != null) own.rows(presetsTab);
    }

    /** Records the state before a reset, when own presets and the Presets tab exist. */
    private void beforeReset() {
        if (own != null && presetsTab != null) {
            own.before(Component.translatable("telrario_common.settings.own.reset"));
        }
    }

    /** Records the state after a reset. */
    private void afterReset() {
        if (own != null && presetsTab != null) own.after();
    }

    void use(Setting s) {
        // A backup preset is applied without recording the state before it.
        boolean keep = own != null && presetsTab != null && !s.backup;
        if (keep) own.before(s.label);
        s.preset.apply();
        // && binds tighter than ||, so this reads keep || (own != null && s.backup).
        if (keep || own != null && s.backup) own.after();
        // Marks the settings dirty and does not save. saveIfChanged writes them later.
        changed();
    }

    /** Adds a tab with a name and an icon. */
    public SettingsTab tab(Component name, Supplier<ItemStack> icon) {
        SettingsTab t = new SettingsTab(this, name, icon);
        tabs.add(t);
        return t;
    }

    /** Adds the Presets tab. */
    public SettingsTab presetsTab() {
        SettingsTab t = tab(Component.translatable("telrario_common.settings.tab.presets"),
                () -> BlockIcons.itemStack("minecraft:nether_star"));
        t.about(Component.translatable("telrario_common.settings.presets.intro"));
        this.presetsTab = t;
        return t;
    }

    /**
     * Adds a tab with a switch for each link between this mod and another, grouped by the other
     * mod. Returns null when there are no links.
     */
    public SettingsTab integrationsTab(String modId) {
        List<Links.Link> links = Links.of(modId);
        // Returns before any tab is added, so there is never an empty Integrations tab.
        if (links.isEmpty()) return null;

        SettingsTab t = tab(Component.translatable("telrario_common.settings.tab.integrations"),
                () -> BlockIcons.itemStack("minecraft:lead"));
        t.about(Component.translatable("telrario_common.settings.integrations.intro"));

        // Group by the other mod, keeping the order they were added in. A mod the platform does not
        // know is named by its id.
        LinkedHashMap<String, List<Links.Link>> byMod = new LinkedHashMap<>();
        // LinkedHashMap keeps the other mods in the order their first link appears.
        for (Links.Link l : links) byMod.computeIfAbsent(l.other(modId), k -> new ArrayList<>()).add(l);

        byMod.forEach((other, rows) -> {
            String name = Platform.mod(other).map(m -> m.name()).orElse(other);
            t.caption(Component.literal(name));
            for (Links.Link l : rows) {
                t.toggle(Component.translatable(l.name), Component.translatable(l.desc),
                        l.def, l::on, v -> { l.set(v); Links.save(); });
            }
        });
        return t;
    }

    /** Adds the HUD tab, empty. */
    public SettingsTab hudTab() {
        return tab(Component.translatable("telrario_common.settings.tab.hud"),
                () -> BlockIcons.itemStack("minecraft:clock"))
                .about(Component.translatable("telrario_common.settings.tab.hud.about"));
    }

    /**
     * The Help tab: a walkthrough, the key bindings, a way to report a problem, and links to a
     * wiki and the Discord. Rows whose argument is null are left out.
     *
     * @param walkthrough opens the walkthrough, or null when there is none
     * @param report      opens the issue reporter, or null when there is none
     * @param prompts     whether report prompts are on
     * @param setPrompts  records that choice
     */
    public SettingsTab helpTab(Consumer<Screen> walkthrough,
                               Consumer<Screen> report,
                               BooleanSupplier prompts, Consumer<Boolean> setPrompts) {
        SettingsTab t = tab(Component.translatable("telrario_common.settings.tab.help"),
                () -> BlockIcons.itemStack("minecraft:writable_book"))
                .about(Component.translatable("telrario_common.settings.tab.help.about"));

        // The caption is added only when at least one row goes under it.
        if (walkthrough != null || keys) t.caption(help("getting_started"));
        if (walkthrough != null) {
            t.action(help("walkthrough"), help("walkthrough.desc"),
                    help("walkthrough.button"), walkthrough);
        }
        if (keys) {
            // Opens the standard key binds screen, returning to this screen when closed.
            t.action(help("keys"), help("keys.desc"), help("keys.button"),
                    screen -> Screens.open(new KeyBindsScreen(screen, Minecraft.getInstance().options)));
        }

        if (report != null) {
            t.caption(help("problems"));
            t.action(help("report"), help("report.desc"), help("report.button"), report);
            t.toggle(help("report_prompts"), help("report_prompts.desc"), true, prompts, setPrompts);
        }

        // Always added, since the Discord row below never depends on an argument.
        t.caption(help("links"));
        if (wikiUrl != null) {
            // Copied into a local so the button opens the URL set when this tab was built, not a
            // later value of the field.
            String url = wikiUrl;
            t.action(help("wiki"), help("wiki.desc"), help("wiki.button"),
                    screen -> link(screen, url));
        }
        // Links are confirmed through ConfirmLinkScreen, since they leave the game.
        t.action(help("discord"), help("discord.desc"), help("discord.button"),
                screen -> link(screen, DISCORD));
        return t;
    }

    private static void link(Screen screen, String url) {
        ConfirmLinkScreen.confirmLinkNow(screen, URI.create(url));
    }

    /** A translated string of the Help tab. */
    private static Component help(String key) {
        return Component.translatable("telrario_common.settings.help." + key);
    }

    /** A button in the footer. */
    public Settings button(Component label, Consumer<Screen> action) {
        footer.add(new FooterButton(label, action));
        return this;
    }

    /** Adds a wiki row to the Help tab. */
    public Settings wiki(String url) {
        this.wikiUrl = url;
        return this;
    }

    /** Offer the key bindings in the Help tab. */
    public Settings keys() {
        this.keys = true;
        return this;
    }

    public Settings support(String url) {
        this.supportUrl = url;
        return this;
    }

    public Screen screen(Screen parent) {
        return new SettingsScreen(this, parent, -1);
    }

    /** Opens on a given tab. */
    public Screen screen(Screen parent, int tab) {
        return new SettingsScreen(this, parent, tab);
    }

    /** One item in an items row, with its own on/off value. */
    public record Item(Supplier<ItemStack> icon, Component name, boolean def,
                       BooleanSupplier get, Consumer<Boolean> set) {
        public static Item of(Supplier<ItemStack> icon, Component name, ConfigFile.Bind<Boolean> on) {
            // on.get() runs once, here. The getter is bound to the object it returns at that time.
            return new Item(icon, name, on.defaultValue(), on.get()::get, on.set());
        }
    }

    /** One row of a table: its text, and a button with its action. */
    public record Line(Component text, Component button, Runnable action) {}

    /** Draws a preview into the area the row is given, clipped to the given rectangle. */
    @FunctionalInterface
    public interface Preview {

        void draw(Gfx gfx, int canvasLeft, int canvasTop, int canvasWidth, ScreenRectangle canvas);

        /** Wraps the Minecraft context. */
        @Deprecated
        default void draw(GuiGraphicsExtractor g, int canvasLeft, int canvasTop, int canvasWidth, ScreenRectangle canvas) {
            // Wraps the context and hands it to the Gfx form.
            draw(ExtractorGfx.of(g), canvasLeft, canvasTop, canvasWidth, canvas);
        }
    }

    Setting find(String key) {
        // Tabs and rows are searched in order, and the first match is returned. Null when nothing
        // matches.
        for (SettingsTab t : tabs) for (Setting s : t.rows) if (key.equals(Preset.key(s))) return s;
        return null;
    }

    /** The names of the tabs that can be reset. */
    List<String> resetParts() {
        List<String> out = new ArrayList<>();
        // A name shared by several tabs is listed once.
        for (SettingsTab t : tabs) if (t.resettable() && !out.contains(t.commandName())) out.add(t.commandName());
        return out;
    }

    /** Restores one tab's settings by name, or all of them when the name is null. */
    Resettable.Result reset(String part) {
        if (part == null) {
            // The order is record the state, reset, record the new state, then save. The save runs
            // now, not through the dirty flag.
            beforeReset();
            for (SettingsTab t : tabs) t.reset();
            afterReset();
            save.run();
            return new Resettable.Result(true,
                    Component.translatable("telrario_common.settings.reset.all", title));
        }
        // Only the request is lowercased, so a tab is found only if its commandName is already
        // lower case. Only the first matching tab is reset.
        String want = part.toLowerCase(Locale.ROOT);
        for (SettingsTab t : tabs) if (t.resettable() && t.commandName().equals(want)) {
            beforeReset();
            t.reset();
            afterReset();
            save.run();
            return new Resettable.Result(true,
                    Component.translatable("telrario_common.settings.reset.part", t.name, title));
        }
        // An unknown name reports failure and lists the names that would work.
        return new Resettable.Result(false,
                Component.translatable("telrario_common.settings.reset.unknown", part, String.join(", ", resetParts())));
    }

    /** Put back one tab's settings and save. */
    void resetTab(SettingsTab t) {
        beforeReset();
        t.reset();
        afterReset();
        save.run();
    }

    /** Marks the settings as changed, so {@link #saveIfChanged} writes them. */
    void changed() {
        dirty = true;
    }

    void saveIfChanged() {
        if (dirty) {
            // Cleared before saving, so a change marked while saving runs is written next time.
            dirty = false;
            save.run();
        }
    }
}

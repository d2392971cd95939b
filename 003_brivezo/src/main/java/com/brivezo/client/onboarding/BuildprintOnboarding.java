/*
 * Supplies the mod's guided tour to a shared onboarding catalog and tracks in config whether it
 * has been finished. pages is first called with a null tour and returns only the welcome page,
 * which offers the "new" and "litematica" paths. Called again with a chosen path, it rebuilds
 * every page in order. The mid-tour fork then extends the path id with "/all" or "/short", which
 * decides whether the key chapter is included and what the last page says. The count of importable
 * Litematica placements is kept in an instance field, so one provider instance carries it across
 * those calls.
 */
package com.brivezo.client.onboarding;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.migration.LitematicaImporter;
import com.brivezo.schematic.migration.MigrationManager;
import com.telrario.common.onboarding.OnboardingGlyphs;
import com.telrario.common.onboarding.OnboardingIcons;
import com.telrario.common.onboarding.OnboardingPage;
import com.telrario.common.onboarding.OnboardingProvider;
import com.telrario.common.ui.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Each method below answers one question the catalog asks. Page content is built fresh on every
 * pages call.
 */
public final class BuildprintOnboarding implements OnboardingProvider {

    /** The catalog id of this provider. */
    public static final String ID = "buildprint";

    // Path ids are tour prefixes: "new" / "litematica" choose the walkthrough, and the
    // "/all" or "/short" suffix asks about the optional keys chapter.
    static final String NEW = "new";
    static final String LITEMATICA = "litematica";
    /**
     * Checked with endsWith, so both "new/all" and "litematica/all" take the key chapter.
     */
    static final String ALL = "/all";
    static final String SHORT = "/short";

    /**
     * A fixed colour rather than a config value, so its swatch always uses the plain label.
     */
    static final int GHOST = 0xB4C8E6; // swatch colour for missing blocks

    // ── Page composition ───────────────────────────────────────────────────────────────────────────

    /** Icons shown beside points and key rows. */
    private static final OnboardingIcons.Icon EDITOR_AUTO_ALIGN = new OnboardingIcons.Icon(
            Identifier.fromNamespaceAndPath("buildprint", "editor/auto_align"), 16, 16);
    private static final OnboardingIcons.Icon EDITOR_MOVE = OnboardingIcons.of(Icons.MOVE);
    private static final OnboardingIcons.Icon HUD_PRINTER = hudIcon("printer");
    private static final OnboardingIcons.Icon HUD_ASSIST = hudIcon("assist");
    private static final OnboardingIcons.Icon HUD_LAYERS = OnboardingIcons.of(Icons.LAYERS);
    private static final OnboardingIcons.Icon HUD_SHOW = hudIcon("show_wrong");

    /**
     * Builds a 16×16 icon at buildprint:hud/<name>.
     */
    private static OnboardingIcons.Icon hudIcon(String name) {
        return new OnboardingIcons.Icon(Identifier.fromNamespaceAndPath("buildprint", "hud/" + name), 16, 16);
    }

    /**
     * The label switches to the ".custom" key when the configured colour differs from the default.
     * For example, a recoloured extra-block status gives "colours.extra.custom".
     */
    private static OnboardingPage.Swatch swatch(int rgb, int defaultRgb, String key) {
        return new OnboardingPage.Swatch(rgb, t(rgb == defaultRgb ? key : key + ".custom"));
    }

    // ── Catalog wiring ─────────────────────────────────────────────────────────────────────────────

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component name() {
        return Component.literal("BuildPrint");
    }

    @Override
    public Component summary() {
        return t("summary");
    }

    @Override
    public String reopenCommand() {
        // The same command that the last page lists for replaying the guide.
        return "/buildprint onboarding";
    }

    @Override
    public boolean pending() {
        // The guide stays pending until markDone sets the completion flag.
        return !ConfigManager.get().onboardingComplete;
    }

    @Override
    public void markDone() {
        // The config is saved only when at least one flag actually changes, so calling this again
        // writes nothing.
        BuildprintConfig cfg = ConfigManager.get();
        boolean changed = false;
        // Finishing the guide also counts as having seen the migration prompt.
        if (!cfg.onboardingComplete) {
            cfg.onboardingComplete = true;
            changed = true;
        }
        if (!cfg.migrationPromptShown) {
            cfg.migrationPromptShown = true;
            changed = true;
        }
        if (changed) {
            ConfigManager.save();
        }
    }

    // ── The tour ───────────────────────────────────────────────────────────────────────────────────

    private int litematicaPlacements = -1; // sampled when the tour starts

    /**
     * Page counts by tour: "new/short" gives 8 pages (welcome, load, colours, layers, building,
     * main_key, more_ask, ready). "new/all" gives 13. "litematica/all" gives 12, because there is
     * one walkthrough page instead of two.
     */
    @Override
    public List<OnboardingPage> pages(String tour) {
        // The count is taken again when the welcome page is requested or when it has never been
        // sampled. Calls made once a path is chosen reuse it, so the number stays the same for the
        // whole tour.
        if (tour == null || litematicaPlacements < 0) {
            // Zero when Litematica is absent, which hides both import offers.
            litematicaPlacements = LitematicaImporter.isPresent()
                    ? LitematicaImporter.countAvailable()
                    : 0;
        }
        List<OnboardingPage> pages = new ArrayList<>();

        // 1. Welcome — the only page that exists before the choice.
        pages.add(page("welcome")
                .withLead(t("welcome.lead"))
                .withVisual(BuildprintScenes.house())
                .withPaths(List.of(
                        new OnboardingPage.Path(NEW, t("path.new"), t("path.new.tip")),
                        new OnboardingPage.Path(LITEMATICA, t("path.litematica"), t("path.litematica.tip"))))
                .withPoints(List.of(
                        OnboardingPage.Point.keys(t("welcome.menu"), BuildprintClient::openMenuKey),
                        OnboardingPage.Point.text(t("welcome.exit")))));

        // Before a path is chosen, only the welcome page exists.
        if (tour == null) {
            return pages;
        }
        // Any tour not starting with "new" is treated as the Litematica path. For example,
        // "litematica/short" gives fresh = false and base = "litematica".
        boolean fresh = tour.startsWith(NEW);
        // base is also the prefix of the fork's path ids, so the "/all" or "/short" choice stays
        // on the same walkthrough.
        String base = fresh ? NEW : LITEMATICA; // key pages link back to the tour being walked

        // 2-3. The walkthrough.
        if (fresh) {
            pages.add(page("load")
                    .withVisual(new MenuDemo())
                    .withPoints(List.of(
                            OnboardingPage.Point.keys(t("load.menu"), BuildprintClient::openMenuKey),
                            OnboardingPage.Point.glyph(OnboardingGlyphs.FOLDER, t("load.local")),
                            OnboardingPage.Point.icon(EDITOR_MOVE, t("load.move")),
                            OnboardingPage.Point.icon(EDITOR_AUTO_ALIGN, t("load.auto")),
                            OnboardingPage.Point.glyph(OnboardingGlyphs.GLOBE, t("load.marketplace")),
                            OnboardingPage.Point.glyph(OnboardingGlyphs.DROP, t("load.drop")))));
            // Swatches read the live config, so a recolour previews itself here.
            BuildprintConfig cfg = ConfigManager.get();
            // A fresh config supplies the default colours that each swatch compares against.
            BuildprintConfig defaults = new BuildprintConfig();
            pages.add(page("colours")
                    .withVisual(BuildprintScenes.colours())
                    .withLegend(List.of(
                            new OnboardingPage.Swatch(GHOST, t("colours.missing")),
                            swatch(cfg.statusColorWrongState, defaults.statusColorWrongState, "colours.state"),
                            swatch(cfg.statusColorWrongBlock, defaults.statusColorWrongBlock, "colours.wrong"),
                            swatch(cfg.statusColorExtra, defaults.statusColorExtra, "colours.extra")))
                    .withPoints(List.of(
                            OnboardingPage.Point.glyph(OnboardingGlyphs.CHECK, t("colours.correct")),
                            OnboardingPage.Point.glyph(OnboardingGlyphs.LIST, t("colours.materials")))));
        } else {
            OnboardingPage litematica = page("litematica")
                    .withVisual(BuildprintScenes.autoAlign(3))
                    .withPoints(List.of(
                            OnboardingPage.Point.keys(t("litematica.menu"), BuildprintClient::openMenuKey),
                            OnboardingPage.Point.glyph(OnboardingGlyphs.FILE, t("litematica.files")),
                            OnboardingPage.Point.keys(t("litematica.editor"), EditorController::toggleKey),
                            OnboardingPage.Point.icon(EDITOR_AUTO_ALIGN, t("litematica.auto")),
                            OnboardingPage.Point.keys(t("litematica.place"), BuildprintClient::assistKey)));
            // On this path the import offer sits on the Litematica page; the fresh path gets it on the last page.
            if (litematicaPlacements > 0) {
                // The action label includes the placement count. The action itself runs runImport.
                litematica = litematica.withAction(
                        Component.translatable("buildprint.onboarding.litematica.import", litematicaPlacements),
                        BuildprintOnboarding::runImport);
            }
            pages.add(litematica);
        }

        // The layers page appears on both paths.
        pages.add(page("layers")
                .withVisual(BuildprintScenes.layers())
                .withPoints(List.of(
                        OnboardingPage.Point.keys(t("layers.one"), BuildprintClient::sliceDownKey,
                                BuildprintClient::sliceUpKey),
                        OnboardingPage.Point.icon(OnboardingIcons.MOUSE_RIGHT, t("layers.only")),
                        OnboardingPage.Point.glyph(OnboardingGlyphs.LAYERS, t("layers.off")))));

        // 4. Building assists, switchable on the page.
        pages.add(page("building")
                .withVisual(BuildprintScenes.easyPlace())
                .withToggles(List.of(
                        toggle("easy_place", PolicyFeature.EASY_PLACE,
                                () -> ConfigManager.get().buildAssist, v -> ConfigManager.get().buildAssist = v),
                        toggle("easy_break", PolicyFeature.EASY_DESTROY,
                                () -> ConfigManager.get().destroyAssist, v -> ConfigManager.get().destroyAssist = v),
                        toggle("angel", PolicyFeature.ANGEL_PLACEMENT,
                                () -> ConfigManager.get().assistAngelPlacement,
                                v -> ConfigManager.get().assistAngelPlacement = v)))
                .withPoints(List.of(
                        OnboardingPage.Point.icon(OnboardingIcons.MOUSE_RIGHT, t("building.place")),
                        OnboardingPage.Point.icon(OnboardingIcons.MOUSE_LEFT, t("building.break")),
                        OnboardingPage.Point.glyph(OnboardingGlyphs.AIR, t("building.angel")),
                        OnboardingPage.Point.icon(OnboardingIcons.WARNING, t("building.servers")))));

        // 5. The main keys.
        pages.add(page("main_key")
                .withLead(t("keys.lead"))
                .withBinds(List.of(
                        bind("place", BuildprintClient::assistKey, true).withIcon(HUD_ASSIST),
                        bind("menu", BuildprintClient::openMenuKey, true),
                        bind("materials", BuildprintClient::materialsKey, true))));

        // 6. Depth fork — mid-tour, where a skimmer may stop and an explorer go on.
        pages.add(page("more_ask")
                .withLead(t("more_ask.lead"))
                .withPaths(List.of(
                        new OnboardingPage.Path(base + ALL, t("path.keys_all"), t("path.keys_all.tip")),
                        new OnboardingPage.Path(base + SHORT, t("path.keys_short"), t("path.keys_short.tip")))));

        // 7-9. The specialist chapter, reached by choosing "all the keys".
        if (tour.endsWith(ALL)) {
            // The hide page comes first in the chapter on the Litematica path. On the fresh path
            // it comes last.
            if (!fresh) {
                pages.add(hidePage(LITEMATICA));
            }
            pages.add(page("keys")
                    .withLead(t("keys.lead"))
                    .withBinds(List.of(
                            bind("break", BuildprintClient::destroyAssistKey, true),
                            bind("printer", BuildprintClient::printerKey, true).withIcon(HUD_PRINTER),
                            bind("excavator", BuildprintClient::excavatorKey, true))));
            pages.add(page("ghost_keys")
                    .withBinds(List.of(
                            bind("pick_ghost", BuildprintClient::pickGhostKey, true),
                            bind("keep", BuildprintClient::keepKey, true))));
            pages.add(page("view_keys")
                    .withBinds(List.of(
                            bind("layers", BuildprintClient::layersKey, true).withIcon(HUD_LAYERS),
                            bind("layer_down", BuildprintClient::sliceDownKey, false).withIcon(HUD_LAYERS),
                            bind("layer_up", BuildprintClient::sliceUpKey, false).withIcon(HUD_LAYERS),
                            bind("filter", BuildprintClient::showFilterKey, true).withIcon(HUD_SHOW))));
            pages.add(page("more_keys")
                    .withBinds(List.of(
                            bind("editor", EditorController::toggleKey, true),
                            bind("peek", BuildprintClient::peekContentsKey, true),
                            bind("focus_held", BuildprintClient::focusKey, true),
                            bind("hud", BuildprintClient::hudKey, true))));
            if (fresh) {
                // The lead text depends on the path, so the same page reads differently on the two
                // walkthroughs.
                pages.add(hidePage(NEW));
            }
        }

        // 10. Done — the reference keys and commands.
        List<OnboardingPage.Point> readyPoints = new ArrayList<>(List.of(
                OnboardingPage.Point.keys(t("ready.menu"), BuildprintClient::openMenuKey),
                OnboardingPage.Point.keys(t("ready.editor"), EditorController::toggleKey),
                OnboardingPage.Point.keys(t("ready.materials"), BuildprintClient::materialsKey),
                OnboardingPage.Point.command("/buildprint help", t("ready.help")),
                OnboardingPage.Point.command("/buildprint onboarding", t("ready.again"))));
        // On the short path, point at the skipped keys chapter.
        if (tour.endsWith(SHORT)) {
            // Only the short path gets this point. A tour id with neither suffix gets neither the
            // key chapter nor this point.
            readyPoints.add(OnboardingPage.Point.text(t("ready.keys")));
        }
        OnboardingPage ready = page("ready").withPoints(readyPoints);
        // The fresh path has no Litematica page, so its import offer goes here.
        if (fresh && litematicaPlacements > 0) {
            // Only the fresh path places the import offer here. The Litematica path has it on its
            // own page.
            ready = ready.withLead(Component.translatable("buildprint.onboarding.ready.import.lead", litematicaPlacements))
                    .withAction(t("ready.import"), BuildprintOnboarding::runImport);
        }
        pages.add(ready);
        return pages;
    }

    /** Page about the keys that hide schematics. */
    private static OnboardingPage hidePage(String tour) {
        // The lead key is built from the tour, either "hide.lead.new" or "hide.lead.litematica".
        return page("hide")
                .withLead(t("hide.lead." + tour))
                .withBinds(List.of(
                        bind("hide_all", BuildprintClient::hideAllKey, true),
                        bind("hide_here", BuildprintClient::hideHereKey, true)));
    }

    /**
     * Runs the import, marks the migration prompt as shown, and returns a message with the number
     * of placements imported.
     */
    private static Component runImport() {
        int imported = MigrationManager.runImport();
        MigrationManager.markPromptShown();
        return Component.translatable("buildprint.onboarding.migrate.result", imported);
    }

    // ── Page-building helpers ──────────────────────────────────────────────────────────────────────

    private static OnboardingPage page(String id) {
        // Every page title is read from the key "<id>.title" under the onboarding prefix.
        return OnboardingPage.of(t(id + ".title"));
    }

    static Component t(String key) {
        // Every onboarding key is prefixed with "buildprint.onboarding.".
        return Component.translatable("buildprint.onboarding." + key);
    }

    /**
     * For example, bind("layer_up", …, false) labels the row with "keys.row.layer_up" and passes
     * null for the detail.
     */
    private static OnboardingPage.Bind bind(String id, Supplier<KeyMapping> key, boolean explained) {
        // Rows that are not explained show only the key and its label.
        return new OnboardingPage.Bind(key, t("keys.row." + id), explained ? t("keys.row." + id + ".detail") : null);
    }

    /** A switch bound to a config setting: saved on change, and marked off when policy blocks the feature. */
    private static OnboardingPage.Toggle toggle(String id, PolicyFeature feature,
                                                BooleanSupplier get,
                                                Consumer<Boolean> set) {
        // Wraps the setter so each change is saved straight away. The blocked-state supplier
        // returns null while policy allows the feature and otherwise returns the policy's off
        // suffix. The last supplier gives the blocked message with the feature's display name.
        return new OnboardingPage.Toggle(t("opt." + id), t("opt." + id + ".tip"), get, v -> {
            set.accept(v);
            ConfigManager.save();
        }, () -> PolicyRules.allows(feature) ? null : PolicyRules.offSuffix(feature),
                () -> Component.translatable("buildprint.policy.settings.blocked", feature.displayName()));
    }
}

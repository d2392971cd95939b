/*
 * Assembles the mod's settings screen by handing a Settings builder one tab after another, then
 * returns the screen that builder produces. Each row binds a getter and a setter lambda to a field
 * of the single config object that create fetches, so changing a row writes straight into that
 * object. Preset tiles instead name rows by the translation key OPTION_PREFIX plus an id, the same
 * string option() builds for the row. Policy checks come in two forms: gated() adds a requirement
 * that is re-checked through a supplier, while capped() reads a cap once, while the tab is built,
 * and shows it as a hint.
 */
package com.brivezo.client.gui;

import com.brivezo.client.assist.PrintPace;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.SettingsScene;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.StatusDisplay;
import com.brivezo.schematic.survival.SurvivalRules;
import com.telrario.common.freecam.CameraSettings;
import com.telrario.common.onboarding.Onboarding;
import com.telrario.common.report.Reports;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.settings.HudTab;
import com.telrario.common.ui.settings.Preset;
import com.telrario.common.ui.settings.Setting;
import com.telrario.common.ui.settings.Settings;
import com.telrario.common.ui.settings.SettingsTab;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Builds the Buildprint settings screen: presets, build assist, rendering, schematics,
 * performance, integrations, HUD and help tabs. Option rows use
 * {@code config.option.*} keys with a {@code .desc} tooltip.
 */
public final class SettingsScreen {
    /**
     * Passed to the builder's support() call in create; nothing else in this class reads it.
     */
    private static final String KOFI = "https://ko-fi.com/example-maker";
    /**
     * Equal to the prefix option() and tip() build, so a preset key such as OPTION_PREFIX +
     * "printer_range" names the same string as the row made with option("printer_range").
     */
    private static final String OPTION_PREFIX = "buildprint.config.option.";

    /**
     * Only static members are used, so there is no reason to make an instance.
     */
    private SettingsScreen() {
    }

    public static Screen create(Screen parent) {
        // -1 takes the negative branch in the two-argument create, so the builder opens on its
        // default tab.
        return create(parent, -1);
    }

    /** @param tab index of the tab to open with; negative opens the screen's default. */
    public static Screen create(Screen parent, int tab) {
        // Every getter and setter lambda in the tab methods reads and writes this one instance;
        // the previews instead call ConfigManager.get() each time they draw.
        BuildprintConfig cfg = ConfigManager.get();
        // The screen's title is a translation key; the file handle from ConfigManager goes to the
        // builder along with it.
        Settings s = Settings.of(Component.translatable("buildprint.config.title"), ConfigManager.FILE)
                .support(KOFI)
                .wiki("https://docs.example/buildprint/wiki?utm_source=minecraft&utm_medium=in-game&utm_campaign=buildprint")
                .keys();
        // The preset tab is filled first, then the four content tabs, each with a translated
        // title, an item icon and an about text built from the same category key.
        presets(s.presetsTab());
        building(s.tab(text("category.build_assist"), icon("bricks")).about(text("category.build_assist.about")), cfg);
        rendering(s.tab(text("category.rendering"), icon("glass")).about(text("category.rendering.about")), cfg);
        schematics(s.tab(text("category.schematics"), icon("book")).about(text("category.schematics.about")), cfg);
        performance(s.tab(text("category.performance"), icon("redstone")).about(text("category.performance.about")), cfg);
        // The integrations tab gets only the mod id; its rows come from the shared library.
        s.integrationsTab("buildprint");
        hud(s.hudTab(), cfg);
        // The help tab gets two actions that open the onboarding and report screens with the
        // current screen as parent, plus a getter and setter pair for cfg.reportPrompts.
        s.helpTab(screen -> Screens.open(Onboarding.screenFor("buildprint", screen)),
                screen -> Screens.open(Reports.screenFor("buildprint", screen)),
                () -> cfg.reportPrompts, v -> cfg.reportPrompts = v);
        // A negative index goes to the one-argument screen() call; zero and above pick a tab
        // explicitly.
        return tab < 0 ? s.screen(parent) : s.screen(parent, tab);
    }

    /**
     * Builds three groups of preset tiles; the play-style and speed tiles carry fixed values,
     * while the look tiles get theirs from look().
     */
    private static void presets(SettingsTab t) {
        // Play style: the big, plain-words choice about what the mod does.
        t.caption(text("group.preset_play"));
        // Unlike the single-player tile, the server tile turns angel and liquid placement off,
        // sets printer_blocks_per_tick to 2 and printer_range to 4, and turns
        // printer_face_directional on.
        t.preset(preset("survival_server"), presetTip("survival_server"), icon("iron_pickaxe"),
                Preset.of().set(OPTION_PREFIX + "build_assist", true)
                        .set(OPTION_PREFIX + "assist_drag_place", true)
                        .set(OPTION_PREFIX + "assist_auto_rotate", true)
                        .set(OPTION_PREFIX + "assist_angel_placement", false)
                        .set(OPTION_PREFIX + "assist_liquid_placement", false)
                        .set(OPTION_PREFIX + "printer_blocks_per_tick", 2)
                        .set(OPTION_PREFIX + "printer_range", 4)
                        .set(OPTION_PREFIX + "printer_face_directional", true));
        // Same switches as the server tile except that angel and liquid placement are on,
        // printer_blocks_per_tick is 4 and printer_range is 6.
        t.preset(preset("survival_single"), presetTip("survival_single"), icon("diamond_pickaxe"),
                Preset.of().set(OPTION_PREFIX + "build_assist", true)
                        .set(OPTION_PREFIX + "assist_drag_place", true)
                        .set(OPTION_PREFIX + "assist_auto_rotate", true)
                        .set(OPTION_PREFIX + "assist_angel_placement", true)
                        .set(OPTION_PREFIX + "assist_liquid_placement", true)
                        .set(OPTION_PREFIX + "printer_blocks_per_tick", 4)
                        .set(OPTION_PREFIX + "printer_range", 6)
                        .set(OPTION_PREFIX + "printer_face_directional", false));
        // Differs from the single-player tile only in printer_blocks_per_tick, which is 16 here.
        t.preset(preset("creative"), presetTip("creative"), icon("grass_block"),
                Preset.of().set(OPTION_PREFIX + "build_assist", true)
                        .set(OPTION_PREFIX + "assist_drag_place", true)
                        .set(OPTION_PREFIX + "assist_auto_rotate", true)
                        .set(OPTION_PREFIX + "assist_angel_placement", true)
                        .set(OPTION_PREFIX + "assist_liquid_placement", true)
                        .set(OPTION_PREFIX + "printer_blocks_per_tick", 16)
                        .set(OPTION_PREFIX + "printer_range", 6)
                        .set(OPTION_PREFIX + "printer_face_directional", false));
        // How builds read on screen.
        t.caption(text("group.preset_look"));
        // Each look tile shows a preview rendered from its own values.
        look(t, "look_default", "glass", c -> {
            // A fresh instance gives the values its constructor sets, so this look restores those
            // nine fields to them in the copy it is applied to.
            BuildprintConfig d = new BuildprintConfig();
            c.statusDisplay = d.statusDisplay;
            c.overlayOpacity = d.overlayOpacity;
            c.ghostOpacity = d.ghostOpacity;
            c.missingOutlines = d.missingOutlines;
            c.highlightNextBlock = d.highlightNextBlock;
            c.statusThroughBlocks = d.statusThroughBlocks;
            c.ghostBlueTint = d.ghostBlueTint;
            c.ghostTintColor = d.ghostTintColor;
            c.ghostTintStrength = d.ghostTintStrength;
        });
        // The ghost tint fields are left as they are in the copy, and look() does not write them
        // for this tile anyway.
        look(t, "look_clean", "white_stained_glass", c -> {
            c.statusDisplay = StatusDisplay.OFF;
            c.overlayOpacity = 100;
            c.ghostOpacity = 45;
            c.missingOutlines = false;
            c.highlightNextBlock = false;
            c.statusThroughBlocks = true;
        });
        // TINT status, 60 percent overlay and missing outlines plus next-block highlight together
        // make this the most marked-up of the three looks.
        look(t, "look_check", "spyglass", c -> {
            c.statusDisplay = StatusDisplay.TINT;
            c.overlayOpacity = 60;
            c.ghostOpacity = 40;
            c.missingOutlines = true;
            c.highlightNextBlock = true;
            c.statusThroughBlocks = false;
        });
        // Speed for the machine you play on.
        t.caption(text("group.preset_speed"));
        // Both speed tiles keep culling, auto-unload and hide-on-lag on; they differ only in the
        // numbers.
        t.preset(preset("full_detail"), presetTip("full_detail"), icon("beacon"),
                Preset.of().set(OPTION_PREFIX + "overlay_max_marks", 2048)
                        .set(OPTION_PREFIX + "overlay_inside_radius", 64)
                        .set(OPTION_PREFIX + "overlay_outside_radius", 32)
                        .set(OPTION_PREFIX + "entity_distance", 64)
                        .set(OPTION_PREFIX + "occlusion_culling", true)
                        .set(OPTION_PREFIX + "auto_unload", true)
                        .set(OPTION_PREFIX + "hide_builds_on_lag", true));
        // Each number here is half of the full-detail tile's: 2048 marks become 1024, radii 64 and
        // 32 become 32 and 16, entity distance 64 becomes 32.
        t.preset(preset("performance"), presetTip("performance"), icon("redstone"),
                Preset.of().set(OPTION_PREFIX + "overlay_max_marks", 1024)
                        .set(OPTION_PREFIX + "overlay_inside_radius", 32)
                        .set(OPTION_PREFIX + "overlay_outside_radius", 16)
                        .set(OPTION_PREFIX + "entity_distance", 32)
                        .set(OPTION_PREFIX + "occlusion_culling", true)
                        .set(OPTION_PREFIX + "auto_unload", true)
                        .set(OPTION_PREFIX + "hide_builds_on_lag", true));
    }

    /**
     * A rendering preset whose values and preview both come from a copy of the
     * current config with {@code look} applied.
     */
    private static void look(SettingsTab t, String id, String item,
                             java.util.function.Consumer<BuildprintConfig> look) {
        // The preset values come from the same look function as the preview.
        BuildprintConfig sample = copy(ConfigManager.get());
        // The look function only changes the copy, so building the tile never alters the live
        // config.
        look.accept(sample);
        // The preset values are read from the copy after the look ran, so a field the look leaves
        // alone is taken from the current config at the moment the tab is built.
        Preset presetValues = Preset.of()
                .set(OPTION_PREFIX + "status_display", sample.statusDisplay)
                .set(OPTION_PREFIX + "overlay_opacity", sample.overlayOpacity)
                .set(OPTION_PREFIX + "ghost_opacity", sample.ghostOpacity)
                .set(OPTION_PREFIX + "missing_outlines", sample.missingOutlines)
                .set(OPTION_PREFIX + "highlight_next_block", sample.highlightNextBlock)
                .set(OPTION_PREFIX + "status_through_blocks", sample.statusThroughBlocks);
        // For the clean and check looks the tint keys are not set at all, so picking those tiles
        // leaves the tint rows as they were.
        if (id.equals("look_default")) {
            // Only the default look also sets the ghost tint values.
            presetValues.set(OPTION_PREFIX + "ghost_blue_tint", sample.ghostBlueTint)
                    .set(OPTION_PREFIX + "ghost_tint_color", sample.ghostTintColor)
                    .set(OPTION_PREFIX + "ghost_tint_strength", sample.ghostTintStrength);
        }
        // The picture callback makes a new copy on every draw, so the preview follows current
        // settings for fields the look does not set, such as shading or colours.
        t.preset(preset(id), presetTip(id), icon(item), presetValues)
                .picture(SettingsScreen::sceneHeight, (ctx, x, y, w, clip) -> {
                    BuildprintConfig c = copy(ConfigManager.get());
                    look.accept(c);
                    // When the 3D scene can't be drawn, a flat overview picture is drawn from the
                    // same modified copy.
                    if (SettingsScene.supported()) {
                        SettingsScene.draw(ctx, x, y, w, clip, c, SettingsScene.Part.ALL);
                    } else {
                        // The overview takes no clip argument, unlike the scene draw.
                        SettingPictures.overview(ctx, x, y, w, c);
                    }
                });
    }

    /**
     * Height for the sticky live preview on the rendering tab; 44 is used whenever the scene is
     * unsupported, the same fallback as sceneHeight.
     */
    private static int liveHeight(int w) {
        return SettingsScene.supported() ? SettingsScene.liveHeight(w) : 44;
    }

    /**
     * Height for each look tile's picture; both height methods check supported() so height and
     * drawing choose the same path.
     */
    private static int sceneHeight(int w) {
        return SettingsScene.supported() ? SettingsScene.height(w) : 44;
    }

    // Deep copy through a JSON round trip, so newly added config fields are copied too.
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /**
     * A fresh object built from the JSON tree, so changing the copy can't change the original;
     * fields Gson skips, such as transient ones, keep whatever the no-argument constructor gives
     * them.
     */
    private static BuildprintConfig copy(BuildprintConfig c) {
        return GSON.fromJson(GSON.toJsonTree(c), BuildprintConfig.class);
    }

    /**
     * Title key for a preset tile, e.g. "creative" gives buildprint.config.preset.creative.
     */
    private static net.minecraft.network.chat.Component preset(String id) {
        return net.minecraft.network.chat.Component.translatable("buildprint.config.preset." + id);
    }

    /**
     * Tooltip key, the title key with .desc added.
     */
    private static net.minecraft.network.chat.Component presetTip(String id) {
        return net.minecraft.network.chat.Component.translatable("buildprint.config.preset." + id + ".desc");
    }

    /**
     * Build-assist rows, grouped under captions; most switches are gated on a policy feature, and
     * the printer sliders also show policy caps.
     */
    private static void building(SettingsTab t, BuildprintConfig cfg) {
        // The notice only appears when the current policy has something in it; its text is the
        // policy summary.
        if (PolicyRules.hasAnything()) {
            // Tell the player which policy currently limits these settings.
            t.note(Component.translatable("buildprint.policy.settings.notice",
                    PolicyRules.summary(PolicyRules.current())));
        }
        t.caption(text("group.easy_place"));
        // The third argument is the row's default, so build assist starts off while drag place and
        // auto rotate start on.
        gated(t.toggle(option("build_assist"), tip("build_assist"), false,
                () -> cfg.buildAssist, v -> cfg.buildAssist = v), PolicyFeature.EASY_PLACE);
        gated(t.toggle(option("assist_drag_place"), tip("assist_drag_place"), true,
                () -> cfg.assistDragPlace, v -> cfg.assistDragPlace = v), PolicyFeature.DRAG_PLACE);
        gated(t.toggle(option("assist_auto_rotate"), tip("assist_auto_rotate"), true,
                () -> cfg.assistAutoRotate, v -> cfg.assistAutoRotate = v), PolicyFeature.AUTO_ROTATE);
        gated(t.toggle(option("assist_angel_placement"), tip("assist_angel_placement"), false,
                () -> cfg.assistAngelPlacement, v -> cfg.assistAngelPlacement = v), PolicyFeature.ANGEL_PLACEMENT);
        // Liquid placement falls under the angel placement policy.
        gated(t.toggle(option("assist_liquid_placement"), tip("assist_liquid_placement"), true,
                () -> cfg.assistLiquidPlacement, v -> cfg.assistLiquidPlacement = v), PolicyFeature.ANGEL_PLACEMENT);
        t.foldedCaption(text("group.placing_rules"));
        // These placing rules are not gated, so a policy can't mark them unavailable.
        t.toggle(option("assist_no_extra_blocks"), tip("assist_no_extra_blocks"), true,
                () -> cfg.assistNoExtraBlocks, v -> cfg.assistNoExtraBlocks = v);
        t.toggle(option("assist_prerequisites"), tip("assist_prerequisites"), true,
                () -> cfg.assistBuildPrerequisites, v -> cfg.assistBuildPrerequisites = v);
        t.toggle(option("assist_write_signs"), tip("assist_write_signs"), true,
                () -> cfg.assistWriteSigns, v -> cfg.assistWriteSigns = v);
        // A list of block ids, scaffolding by default.
        t.strings(option("assist_air_blocks"), tip("assist_air_blocks"),
                java.util.List.of("minecraft:scaffolding"),
                Component.translatable(OPTION_PREFIX + "assist_air_blocks.placeholder"),
                () -> cfg.assistAirBlocks, v -> cfg.assistAirBlocks = v).blocks();

        t.caption(text("group.easy_destroy"));
        // Destroy assist defaults to on but still needs the EASY_DESTROY policy.
        gated(t.toggle(option("destroy_assist"), tip("destroy_assist"), true,
                () -> cfg.destroyAssist, v -> cfg.destroyAssist = v), PolicyFeature.EASY_DESTROY);

        t.caption(text("group.printer"));
        // Policy-gated: a banned feature shows as unavailable with the reason.
        gated(t.toggle(option("printer_mode"), tip("printer_mode"), false,
                () -> cfg.printerMode, v -> cfg.printerMode = v), PolicyFeature.PRINTER);
        // One slider position sets both blocks per tick and ticks per block.
        capped(t.slider(option("printer_blocks_per_tick"), tip("printer_blocks_per_tick"),
                4, PrintPace.SLIDER_MIN, 16,
                SettingsScreen::printerSpeed,
                () -> PrintPace.slider(cfg.printerBlocksPerTick, cfg.printerTicksPerBlock),
                v -> {
                    // Both fields are written from the same position, so they can't drift apart
                    // through this row.
                    cfg.printerBlocksPerTick = PrintPace.blocksPerTick(v);
                    cfg.printerTicksPerBlock = PrintPace.ticksPerBlock(v);
                }), PolicyRules.current().printerMaxBlocksPerTick());
        // Range runs 1 to 6 blocks with a default of 4; the cap hint comes from the policy's
        // maximum range.
        capped(t.slider(option("printer_range"), tip("printer_range"), 4, 1, 6,
                SettingsScreen::blocks, () -> cfg.printerRange, v -> cfg.printerRange = v),
                PolicyRules.current().printerMaxRange());
        t.foldedCaption(text("group.printer_more"));
        t.toggle(option("printer_correct_state"), tip("printer_correct_state"), true,
                () -> cfg.printerCorrectState, v -> cfg.printerCorrectState = v);
        t.toggle(option("printer_face_directional"), tip("printer_face_directional"), false,
                () -> cfg.printerFaceDirectional, v -> cfg.printerFaceDirectional = v);
        // Taking from carried items is policy-gated; placing boxes depends on it.
        Setting carried = t.toggle(option("take_from_carried"), tip("take_from_carried"), false,
                () -> cfg.takeFromCarried, v -> cfg.takeFromCarried = v);
        // Gating happens after the row is made, so the needs() link below refers to the gated
        // setting.
        gated(carried, PolicyFeature.CARRIED_ITEMS);
        // Besides the hint text, this row is marked with warning() and tied to the carried-items
        // row through needs().
        t.toggle(option("place_boxes"), tip("place_boxes"), false,
                () -> cfg.placeBoxesToEmpty, v -> cfg.placeBoxesToEmpty = v)
                .warning().needs(carried)
                .hint(Component.translatable(OPTION_PREFIX + "place_boxes.hint"));

        t.foldedCaption(text("group.excavator"));
        // The excavator's sub-options stay hidden unless the mode is on.
        Setting excavator = gated(t.toggle(option("excavator_mode"), tip("excavator_mode"), false,
                () -> cfg.excavatorMode, v -> cfg.excavatorMode = v), PolicyFeature.EXCAVATOR);
        // Leave-ores and leave-precious both default to on.
        t.toggle(option("excavator_leave_ores"), tip("excavator_leave_ores"), true,
                () -> cfg.excavatorLeaveOres, v -> cfg.excavatorLeaveOres = v).hiddenUnless(excavator);
        t.toggle(option("excavator_leave_precious"), tip("excavator_leave_precious"), true,
                () -> cfg.excavatorLeavePrecious, v -> cfg.excavatorLeavePrecious = v).hiddenUnless(excavator);
        // Starts with an empty list, so nothing is protected until the player adds block ids.
        t.strings(option("excavator_never_break"), tip("excavator_never_break"),
                java.util.List.of(),
                Component.translatable(OPTION_PREFIX + "assist_air_blocks.placeholder"),
                () -> cfg.excavatorNeverBreak, v -> cfg.excavatorNeverBreak = v)
                .blocks().hiddenUnless(excavator);
        // Sponges default to off.
        t.toggle(option("excavator_sponges"), tip("excavator_sponges"), false,
                () -> cfg.excavatorSponges, v -> cfg.excavatorSponges = v).hiddenUnless(excavator);
        // The junk block list only shows while liquid filling is on.
        Setting junk = t.toggle(option("excavator_fill_liquids"), tip("excavator_fill_liquids"), false,
                () -> cfg.excavatorFillLiquids, v -> cfg.excavatorFillLiquids = v).hiddenUnless(excavator);
        // Five stone-like blocks are the default list; the row has two hiddenUnless conditions, so
        // it shows only while both the excavator and liquid filling are on.
        t.strings(option("excavator_junk_blocks"), tip("excavator_junk_blocks"),
                java.util.List.of("minecraft:cobblestone", "minecraft:cobbled_deepslate",
                        "minecraft:dirt", "minecraft:netherrack", "minecraft:stone"),
                Component.translatable(OPTION_PREFIX + "assist_air_blocks.placeholder"),
                () -> cfg.excavatorJunkBlocks, v -> cfg.excavatorJunkBlocks = v)
                .blocks().hiddenUnless(excavator).hiddenUnless(junk);

        // Tool-use rows; every one here defaults to on except the water bucket.
        t.foldedCaption(text("group.assist_tools"));
        t.toggle(option("assist_use_shovel"), tip("assist_use_shovel"), true,
                () -> cfg.assistUseShovel, v -> cfg.assistUseShovel = v);
        t.toggle(option("assist_use_flint_and_steel"), tip("assist_use_flint_and_steel"), true,
                () -> cfg.assistUseFlintAndSteel, v -> cfg.assistUseFlintAndSteel = v);
        t.toggle(option("assist_use_axe"), tip("assist_use_axe"), true,
                () -> cfg.assistUseAxe, v -> cfg.assistUseAxe = v);
        t.toggle(option("assist_use_hoe"), tip("assist_use_hoe"), true,
                () -> cfg.assistUseHoe, v -> cfg.assistUseHoe = v);
        t.toggle(option("assist_ignite_portals"), tip("assist_ignite_portals"), true,
                () -> cfg.assistIgnitePortals, v -> cfg.assistIgnitePortals = v);
        // The setter is SurvivalRules.setEnabled rather than a direct field write, while the
        // getter reads cfg.survivalSanity.
        t.toggle(option("survival_sanity"), tip("survival_sanity"), true,
                () -> cfg.survivalSanity, SurvivalRules::setEnabled);
        t.toggle(option("assist_use_bone_meal"), tip("assist_use_bone_meal"), true,
                () -> cfg.assistUseBoneMeal, v -> cfg.assistUseBoneMeal = v);
        // Off by default, and shown with a warning.
        t.toggle(option("assist_use_water_bucket"), tip("assist_use_water_bucket"), false,
                () -> cfg.assistUseWaterBucket, v -> cfg.assistUseWaterBucket = v).warning();
        t.foldedCaption(text("group.crafters"));
        // Crafter slot locking defaults to on, filling crafters to off.
        t.toggle(option("assist_lock_crafter_slots"), tip("assist_lock_crafter_slots"), true,
                () -> cfg.assistLockCrafterSlots, v -> cfg.assistLockCrafterSlots = v);
        t.toggle(option("assist_fill_crafters"), tip("assist_fill_crafters"), false,
                () -> cfg.assistFillCrafters, v -> cfg.assistFillCrafters = v);
    }

    /**
     * Rendering rows under a sticky preview; several rows use showIf on cfg.statusDisplay or
     * hiddenUnless on another row.
     */
    private static void rendering(SettingsTab t, BuildprintConfig cfg) {
        // A sticky live preview of the current rendering settings, drawn above the rows.
        t.preview(SettingsScreen::liveHeight, (ctx, x, y, w, clip) -> {
            // Same scene-or-overview choice as the look tiles, but drawn from the live config
            // rather than a copy.
            if (SettingsScene.supported()) {
                SettingsScene.draw(ctx, x, y, w, SettingsScene.liveHeight(w), clip,
                        ConfigManager.get(), SettingsScene.Part.ALL, Integer.MIN_VALUE);
            } else {
                SettingPictures.overview(ctx, x, y, w, ConfigManager.get());
            }
        }).sticky();
        t.caption(text("group.wrong_blocks"));
        // Offers every StatusDisplay value with OUTLINE as default; each label key is built from
        // the lowercased constant, e.g. TINT gives status_display.tint.
        Setting marks = t.choice(option("status_display"), tip("status_display"),
                StatusDisplay.OUTLINE, java.util.List.of(StatusDisplay.values()),
                v -> option("status_display." + v.name().toLowerCase(java.util.Locale.ROOT)),
                null, () -> cfg.statusDisplay, v -> cfg.statusDisplay = v);
        // Border width only shows for the outline display; the slider works in half steps.
        t.slider(option("overlay_border_width"), tip("overlay_border_width"), 10, 7, 24,
                SettingsScreen::half, () -> Math.round(cfg.overlayBorderWidth * 2f),
                v -> cfg.overlayBorderWidth = v / 2f)
                .hiddenUnless(marks, StatusDisplay.OUTLINE);
        // Opacity only means anything when the marks are drawn.
        t.slider(option("overlay_opacity"), tip("overlay_opacity"), 100, 5, 100, 5,
                SettingsScreen::percent, () -> cfg.overlayOpacity,
                v -> cfg.overlayOpacity = v)
                .showIf(() -> cfg.statusDisplay != StatusDisplay.OFF);
        // Defaults to on and hides with the same condition as opacity.
        t.toggle(option("status_through_blocks"), tip("status_through_blocks"), true,
                () -> cfg.statusThroughBlocks, v -> cfg.statusThroughBlocks = v)
                .showIf(() -> cfg.statusDisplay != StatusDisplay.OFF);
        t.foldedCaption(text("group.wrong_block_colors"));
        // The wrong-state and wrong-block colours hide while the status display is off.
        t.color(option("status_color_wrong_state"), tip("status_color_wrong_state"), 0xE0B040,
                () -> cfg.statusColorWrongState, v -> cfg.statusColorWrongState = v)
                .showIf(() -> cfg.statusDisplay != StatusDisplay.OFF);
        t.color(option("status_color_wrong_block"), tip("status_color_wrong_block"), 0xD24C4C,
                () -> cfg.statusColorWrongBlock, v -> cfg.statusColorWrongBlock = v)
                .showIf(() -> cfg.statusDisplay != StatusDisplay.OFF);
        // The extra-block colour has no showIf, so it stays visible even with the status display
        // off.
        t.color(option("status_color_extra"), tip("status_color_extra"), 0xB04CE0,
                () -> cfg.statusColorExtra, v -> cfg.statusColorExtra = v);

        t.caption(text("group.ghost"));
        // Ghost opacity defaults to 85 and may go down to 0, unlike the overlay opacity, whose
        // minimum is 5.
        t.slider(option("ghost_opacity"), tip("ghost_opacity"), 85, 0, 100, 5,
                SettingsScreen::percent, () -> cfg.ghostOpacity, v -> cfg.ghostOpacity = v);
        // Tint colour and strength stay hidden unless the tint is on.
        Setting tint = t.toggle(option("ghost_blue_tint"), tip("ghost_blue_tint"), true,
                () -> cfg.ghostBlueTint, v -> cfg.ghostBlueTint = v);
        // Default tint colour is 0x006AFF; the strength slider below runs 5 to 100 with a default
        // of 45.
        t.color(option("ghost_tint_color"), tip("ghost_tint_color"), 0x006AFF,
                () -> cfg.ghostTintColor, v -> cfg.ghostTintColor = v).hiddenUnless(tint);
        t.slider(option("ghost_tint_strength"), tip("ghost_tint_strength"), 45, 5, 100,
                SettingsScreen::percent, () -> cfg.ghostTintStrength,
                v -> cfg.ghostTintStrength = v).hiddenUnless(tint);

        // Missing-block outline options are hidden unless the outlines are on.
        t.foldedCaption(text("group.missing_blocks"));
        // Off by default, so its colour, opacity, width and distance rows start hidden.
        Setting outlines = t.toggle(option("missing_outlines"), tip("missing_outlines"), false,
                () -> cfg.missingOutlines, v -> cfg.missingOutlines = v);
        t.color(option("missing_outline_color"), tip("missing_outline_color"), 0x5CC8FF,
                () -> cfg.missingOutlineColor, v -> cfg.missingOutlineColor = v)
                .hiddenUnless(outlines);
        // Same 5 to 100 percent range in steps of 5 as the overlay opacity.
        t.slider(option("missing_outline_opacity"), tip("missing_outline_opacity"), 100, 5, 100, 5,
                SettingsScreen::percent, () -> cfg.missingOutlineOpacity, v -> cfg.missingOutlineOpacity = v)
                .hiddenUnless(outlines);
        // The slider works in half steps.
        t.slider(option("missing_outline_width"), tip("missing_outline_width"), 4, 2, 16,
                SettingsScreen::half, () -> Math.round(cfg.missingOutlineWidth * 2f),
                v -> cfg.missingOutlineWidth = v / 2f)
                .hiddenUnless(outlines);
        // Distance runs 16 to 512 blocks in steps of 16, defaulting to 128.
        t.slider(option("missing_outline_distance"), tip("missing_outline_distance"), 128, 16, 512, 16,
                SettingsScreen::blocks, () -> cfg.missingOutlineDistance, v -> cfg.missingOutlineDistance = v)
                .hiddenUnless(outlines);

        // Changing the contents or storage order options refreshes the container checks.
        t.foldedCaption(text("group.containers"));
        // The field is written before onSettingsChanged runs, so the refresh sees the new value.
        t.toggle(option("container_contents"), tip("container_contents"), true,
                () -> cfg.containerContents, v -> { cfg.containerContents = v; ContainerChecks.onSettingsChanged(); });
        // The glance toggle has no refresh call, unlike the two rows around it.
        t.toggle(option("container_glance"), tip("container_glance"), true,
                () -> cfg.containerGlance, v -> cfg.containerGlance = v);
        // Same write-then-refresh order as the contents toggle.
        t.toggle(option("container_storage_order"), tip("container_storage_order"), true,
                () -> cfg.containerStorageOrder, v -> { cfg.containerStorageOrder = v; ContainerChecks.onSettingsChanged(); });

        t.caption(text("group.world_hints"));
        // The next-block colour row hides until the highlight is on.
        Setting nextBlock = t.toggle(option("highlight_next_block"), tip("highlight_next_block"), true,
                () -> cfg.highlightNextBlock, v -> cfg.highlightNextBlock = v);
        // Picking the automatic colour stores -1, so the hint keeps following the automatic colour.
        int automatic = com.brivezo.client.render.NextBlockHint.automaticRgb(cfg);
        // The row's default is the automatic colour and its getter goes through NextBlockHint.rgb
        // rather than reading the field.
        t.color(option("next_block_color"), tip("next_block_color"), automatic,
                () -> com.brivezo.client.render.NextBlockHint.rgb(cfg),
                v -> cfg.nextBlockColor = (v == automatic) ? -1 : v)
                .hiddenUnless(nextBlock);
        // Layer climb defaults to off.
        t.toggle(option("layer_climb"), tip("layer_climb"), false,
                () -> cfg.layerClimb, v -> cfg.layerClimb = v);
        // Default 64, range 16 to 512 blocks in steps of 16; the performance presets set this same
        // key.
        t.slider(option("entity_distance"), tip("entity_distance"), 64, 16, 512, 16,
                SettingsScreen::blocks, () -> cfg.entityRenderDistance, v -> cfg.entityRenderDistance = v);

        t.foldedCaption(text("group.ghost_appearance"));
        // Vanilla shading defaults to on.
        t.toggle(option("vanilla_shading"), tip("vanilla_shading"), true,
                () -> cfg.vanillaShading, v -> cfg.vanillaShading = v);
        // See-through ghosts only show as an option while occlusion culling is on.
        Setting culling = t.toggle(option("occlusion_culling"), tip("occlusion_culling"), true,
                () -> cfg.occlusionCulling, v -> cfg.occlusionCulling = v);
        // Defaults to off.
        t.toggle(option("ghost_see_through"), tip("ghost_see_through"), false,
                () -> cfg.ghostSeeThrough, v -> cfg.ghostSeeThrough = v)
                .hiddenUnless(culling);
    }

    /**
     * HUD tab: a layout button and the shared panel rows from the library, with the look-at-info
     * toggle between them.
     */
    private static void hud(SettingsTab t, BuildprintConfig cfg) {
        HudTab.layoutButton(t);
        t.toggle(option("look_at_info"), tip("look_at_info"), true,
                () -> cfg.lookAtInfo, v -> cfg.lookAtInfo = v);
        HudTab.panels(t, "buildprint");
    }

    /**
     * Schematics tab: the folder row, placement and editor switches, a migration action and the
     * shared camera rows.
     */
    private static void schematics(SettingsTab t, BuildprintConfig cfg) {
        // The schematics folder row comes first.
        SchematicsFolderRow.add(t);
        t.foldedCaption(text("group.placements"));
        // Persisting placements and world fingerprinting both default to on.
        t.toggle(option("persist_placements"), tip("persist_placements"), true,
                () -> cfg.persistPlacements, v -> cfg.persistPlacements = v);
        t.toggle(option("world_fingerprinting"), tip("world_fingerprinting"), true,
                () -> cfg.worldFingerprinting, v -> cfg.worldFingerprinting = v);
        // Resetting also forgets which editor guides were already seen.
        t.toggle(option("editor_snap"), tip("editor_snap"), true,
                () -> cfg.editorSnap, v -> cfg.editorSnap = v);
        t.toggle(option("editor_guide"), tip("editor_guide"), true,
                () -> cfg.editorGuide, v -> cfg.editorGuide = v);
        // clear() empties the existing collection on the config object rather than replacing it.
        t.alsoReset(() -> cfg.editorGuideDone.clear());
        t.caption(text("group.other_mods"));
        // The action label has its own key, migrate.action, under the option prefix.
        t.action(option("migrate"), tip("migrate"),
                option("migrate.action"),
                screen -> Screens.open(new MigrationScreen(screen)));
        // Camera rows come from the shared library and are added to this tab last.
        CameraSettings.rows(t);
    }

    /**
     * Load-related switches and distance sliders; several of these keys are the ones the speed
     * presets set.
     */
    private static void performance(SettingsTab t, BuildprintConfig cfg) {
        t.caption(text("group.under_load"));
        // Both under-load switches default to on.
        t.toggle(option("auto_unload"), tip("auto_unload"), true,
                () -> cfg.autoUnloadOnLag, v -> cfg.autoUnloadOnLag = v);
        t.toggle(option("hide_builds_on_lag"), tip("hide_builds_on_lag"), true,
                () -> cfg.hideBuildsOnLag, v -> cfg.hideBuildsOnLag = v);

        t.foldedCaption(text("group.distances"));
        // 0 is shown as automatic.
        t.slider(option("ghost_distance"), tip("ghost_distance"), 0, 0, 1024, 32,
                v -> v == 0 ? Component.translatable("buildprint.config.ghost_distance.auto") : blocks(v),
                () -> cfg.ghostDistance, v -> cfg.ghostDistance = v);
        // Default 128, range 16 to 512; the outside radius below defaults to 64 within 16 to 256.
        t.slider(option("overlay_inside_radius"), tip("overlay_inside_radius"), 128, 16, 512, 16,
                SettingsScreen::blocks, () -> cfg.overlayInsideRadius, v -> cfg.overlayInsideRadius = v);
        t.slider(option("overlay_outside_radius"), tip("overlay_outside_radius"), 64, 16, 256, 16,
                SettingsScreen::blocks, () -> cfg.overlayOutsideRadius, v -> cfg.overlayOutsideRadius = v);
        // From 256 to 65536 in steps of 256 with a default of 8192; the presets' 2048 and 1024 are
        // both steps on this scale.
        t.slider(option("overlay_max_marks"), tip("overlay_max_marks"), 8192, 256, 65536, 256,
                v -> Component.translatable("buildprint.config.marks", v),
                () -> cfg.overlayMaxMarks, v -> cfg.overlayMaxMarks = v);
        // Counted in chunks, 4 to 32, default 12.
        t.slider(option("auto_align_radius"), tip("auto_align_radius"), 12, 4, 32,
                v -> Component.translatable("buildprint.config.chunks", v),
                () -> cfg.autoAlignRadius, v -> cfg.autoAlignRadius = v);
    }

    /** Makes the setting require the policy to allow the feature, and shows why when it doesn't. */
    private static Setting gated(Setting s, PolicyFeature feature) {
        // The check is passed as a supplier, so PolicyRules.allows is called when the setting
        // evaluates it rather than once when the tab is built; the blocked text names the feature.
        return s.needs(() -> PolicyRules.allows(feature),
                Component.translatable("buildprint.policy.settings.blocked", feature.displayName()));
    }

    /** "N ticks per block" when a block takes more than one tick, otherwise "N blocks per tick". */
    static Component printerSpeed(int pos) {
        // Labels depend only on PrintPace: if a position maps to 3 ticks per block, the label is
        // the ticks-per-block text with 3; at 1 tick per block it switches to blocks per tick.
        int every = PrintPace.ticksPerBlock(pos);
        return every > 1
                ? Component.translatable("buildprint.config.ticks_per_block", every)
                : Component.translatable("buildprint.config.blocks_per_tick", PrintPace.blocksPerTick(pos));
    }

    /** Shows the policy's cap as a hint when there is one. */
    private static void capped(Setting s, int cap) {
        // A cap of zero or below means no hint is added, and the setting is left as it was.
        if (cap > 0) {
            s.hint(Component.translatable("buildprint.policy.settings.capped", cap));
        }
    }

    /**
     * Prefixes buildprint.config. for captions, group titles and about texts.
     */
    private static Component text(String key) {
        return Component.translatable("buildprint.config." + key);
    }

    /**
     * Gives the same string as OPTION_PREFIX + key.
     */
    private static Component option(String key) {
        return Component.translatable("buildprint.config.option." + key);
    }

    /** A row's explanation: {@code config.option.<key>.desc}. */
    private static Component tip(String key) {
        // Same key as option() with .desc added.
        return Component.translatable("buildprint.config.option." + key + ".desc");
    }

    /**
     * A literal rather than a translation, e.g. 85 becomes "85%".
     */
    private static Component percent(int v) {
        return Component.literal(v + "%");
    }

    /**
     * A translated label with the value as its argument.
     */
    private static Component blocks(int v) {
        return Component.translatable("buildprint.config.blocks", v);
    }

    /** Formats a value counted in half steps as a number with one decimal. */
    private static Component half(int halves) {
        // Locale.ROOT keeps the decimal point a dot in every language; 5 gives "2.5" and 24 gives
        // "12.0".
        return Component.literal(String.format(java.util.Locale.ROOT, "%.1f", halves / 2.0));
    }

    /**
     * The supplier looks the stack up only when it is called, always in the minecraft namespace,
     * e.g. "glass" gives minecraft:glass.
     */
    private static java.util.function.Supplier<ItemStack> icon(String id) {
        return () -> BlockIcons.itemStack("minecraft:" + id);
    }
}

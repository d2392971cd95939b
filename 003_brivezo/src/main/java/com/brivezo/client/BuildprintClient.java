/*
 * Sets up and drives the BuildPrint client. `init()` registers schematic sources, the render
 * backend, the key mappings, the diff scanner's judges, the HUD layers, onboarding, reports and
 * quick actions, then calls `hooks()` to subscribe to tick, join, leave, chunk, use and payload
 * events. Each client tick runs `tick()`: world-independent services first, then an early return
 * when there is no player or level, then the per-world services in a fixed order, then the queued
 * key presses, and last the assists that act on the world. Leaving a world resets many services
 * and ends in `onDisconnect()`, which saves diff state before it clears the diff cache.
 */
package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.api.BuildprintBlueprints;
import com.brivezo.api.BuildprintHud;
import com.brivezo.api.BuildprintPlacements;
import com.brivezo.api.BuildprintPreviews;
import com.brivezo.client.assist.AssistSync;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.DataBlocks;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.assist.EntityPlacer;
import com.brivezo.client.assist.Excavator;
import com.brivezo.client.assist.InUse;
import com.brivezo.client.assist.KeepAsBuilt;
import com.brivezo.client.assist.LiquidPlacer;
import com.brivezo.client.assist.LookTurn;
import com.brivezo.client.assist.NextBlockPlanner;
import com.brivezo.client.assist.PlaceHints;
import com.brivezo.client.assist.PlacementDebug;
import com.brivezo.client.assist.PrintReach;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.assist.ServerLookSync;
import com.brivezo.client.carried.CarriedPull;
import com.brivezo.client.command.BuildprintCommands;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.contents.ContainerGuide;
import com.brivezo.client.contents.ContainerScan;
import com.brivezo.client.contents.ContainerSightings;
import com.brivezo.client.debug.DiagnosticReport;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.debug.ProfilerHud;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorHudMask;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.gui.BuildprintScreen;
import com.brivezo.client.gui.MaterialListScreen;
import com.brivezo.client.gui.SyncScreen;
import com.brivezo.client.integration.ChartedBridge;
import com.brivezo.client.integration.SortedBridge;
import com.brivezo.client.materials.ChestRequests;
import com.brivezo.client.materials.Gathering;
import com.brivezo.client.net.InventoryClicks;
import com.brivezo.client.net.Invites;
import com.brivezo.client.net.ServerLag;
import com.brivezo.client.net.UseLimit;
import com.brivezo.client.onboarding.BuildprintOnboarding;
import com.brivezo.client.paste.PasteService;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyPayload;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.BuildStatusHud;
import com.brivezo.client.render.CraftHelp;
import com.brivezo.client.render.ExtraMarkerRenderer;
import com.brivezo.client.render.FocusView;
import com.brivezo.client.render.GatherHud;
import com.brivezo.client.render.LayerClimber;
import com.brivezo.client.render.LookAtInfoHud;
import com.brivezo.client.render.MissingOutlines;
import com.brivezo.client.render.NextBlockHint;
import com.brivezo.client.render.PreviewCapture;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.client.render.SaveWalkHud;
import com.brivezo.client.render.SaveWalkMarks;
import com.brivezo.client.render.SchematicRenderBackend;
import com.brivezo.client.render.StatusOverlay;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.client.save.SaveWalk;
import com.brivezo.client.source.LocalFileSource;
import com.brivezo.client.source.MarketplaceSource;
import com.brivezo.client.source.SchematicSourceRegistry;
import com.brivezo.compat.RawMouse;
import com.brivezo.config.ConfigManager;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.capture.CaptureJob;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.compare.GameBlockFacts;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.sync.SyncManager;
import com.telrario.common.account.TelraRioAccount;
import com.telrario.common.compat.Keys;
import com.telrario.common.compat.OpenScreen;
import com.telrario.common.feedback.Voice;
import com.telrario.common.freecam.CameraChoice;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.hooks.VanillaHud;
import com.telrario.common.mode.Modes;
import com.telrario.common.onboarding.Onboarding;
import com.telrario.common.report.ReportIdentity;
import com.telrario.common.report.ReportProvider;
import com.telrario.common.report.Reports;
import com.telrario.common.rules.Arrivals;
import com.telrario.common.rules.WorldIds;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudZones;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class BuildprintClient {

    /** The voice BuildPrint speaks with, in its chat copy. */
    public static final Voice VOICE =
            Voice.of("buildprint", "BuildPrint", ChatFormatting.DARK_AQUA);

    /**
     * The key mappings are static and assigned only in `init()`, so they stay null until then and
     * the accessors below return null before it. `matches()` tolerates a null mapping and returns
     * false for it.
     */
    private static KeyMapping openMenuKey;
    private static KeyMapping assistKey;
    private static KeyMapping printerKey;
    private static KeyMapping destroyAssistKey;
    private static KeyMapping excavatorKey;
    private static KeyMapping showFilterKey;
    private static KeyMapping sliceUpKey;
    private static KeyMapping layersKey;
    private static KeyMapping editorCardKey;
    private static KeyMapping sliceDownKey;
    private static KeyMapping peekContentsKey;
    private static KeyMapping hudKey;
    private static KeyMapping hideAllKey;
    private static KeyMapping hideHereKey;
    private static KeyMapping focusKey;
    private static KeyMapping materialsKey;
    private static KeyMapping pickGhostKey;
    private static KeyMapping keepKey;

    /** The key that opens the in-world menu. */
    public static KeyMapping openMenuKey() {
        return openMenuKey;
    }

    public static KeyMapping editorCardKey() {
        return editorCardKey;
    }

    /** The key that toggles the place assist. */
    public static KeyMapping assistKey() {
        return assistKey;
    }

    /** The key that switches the printer. */
    public static KeyMapping printerKey() {
        return printerKey;
    }

    /** The key that toggles the destroy assist. */
    public static KeyMapping destroyAssistKey() {
        return destroyAssistKey;
    }

    public static KeyMapping excavatorKey() {
        return excavatorKey;
    }

    public static KeyMapping showFilterKey() {
        return showFilterKey;
    }

    public static KeyMapping sliceUpKey() {
        return sliceUpKey;
    }

    public static KeyMapping layersKey() {
        return layersKey;
    }

    public static KeyMapping sliceDownKey() {
        return sliceDownKey;
    }

    public static KeyMapping peekContentsKey() {
        return peekContentsKey;
    }

    /** The key cycling the HUD. */
    public static KeyMapping hudKey() {
        return hudKey;
    }

    public static KeyMapping hideAllKey() {
        return hideAllKey;
    }

    public static KeyMapping hideHereKey() {
        return hideHereKey;
    }

    public static KeyMapping focusKey() {
        return focusKey;
    }

    public static KeyMapping materialsKey() {
        return materialsKey;
    }

    public static KeyMapping pickGhostKey() {
        return pickGhostKey;
    }

    public static KeyMapping keepKey() {
        return keepKey;
    }

    /**
     * A request from the chat to open the materials screen; it is opened on a
     * later tick, once the chat screen is gone.
     */
    private static boolean materialsPending;

    /** Asks for the materials screen to open once the chat has closed. */
    public static void openMaterialsFromChat() {
        // Only raises a flag. `tick()` clears it and opens the screen once the current screen is
        // no longer a chat screen, so several requests made before that open the screen just once.
        materialsPending = true;
    }

    private static void openMaterials() {
        // The screen is built for the focused build, with a null parent. With no build focused,
        // only an action-bar message is shown.
        LoadedSchematic l = ViewSettings.focused();
        if (l == null) {
            VOICE.bar(Component.translatable("buildprint.materials.no_build"));
        } else {
            Screens.open(MaterialListScreen.forLoaded(null, l));
        }
    }

    /**
     * Stops gathering if a build is being gathered (or the focused one is), else
     * starts gathering for the focused build.
     */
    public static void toggleGathering() {
        // A build counts as being gathered if `Gathering.build()` returns one, or, failing that,
        // if `Gathering.isOn` reports the focused build. For example, gathering build A while
        // build B is focused stops A and names A in the message. With nothing gathered and nothing
        // focused, only the "no build" message is shown.
        LoadedSchematic here = ViewSettings.focused();
        LoadedSchematic gathering = Gathering.build();
        if (gathering == null && Gathering.isOn(here)) {
            gathering = here;
        }
        if (gathering != null) {
            Gathering.stop();
            VOICE.bar(Component.translatable("buildprint.gather.stopped",
                    SchematicLibrary.displayName(gathering.displayName())));
            return;
        }
        if (here == null) {
            VOICE.bar(Component.translatable("buildprint.materials.no_build"));
            return;
        }
        Gathering.start(here);
    }

    /** Whether a key press is one the player has bound to this key mapping. */
    public static boolean matches(KeyMapping mapping, KeyPress press) {
        // The mapping's saved key name is compared with the name of the pressed key. An unbound or
        // null mapping never matches, whatever the press.
        return mapping != null && !mapping.isUnbound() && mapping.saveString().equals(VanillaCalls.key(press).getName());
    }

    /** Registers a key mapping with the client hooks. */
    public static KeyMapping key(KeyMapping k) {
        // Returns the same mapping it was given, so a caller can register and assign in one
        // expression, as the `init()` assignments do.
        ClientHooks.keyMapping(k);
        return k;
    }

    /**
     * Where the keys sit inside their category. A key missing from this list
     * sorts after the listed ones.
     */
    static final List<String> KEY_ORDER = List.of(
            "open", "materials", "editor", "assist", "pick_ghost", "keep", "destroy", "printer",
            "excavator", "show_filter", "layers", "slice_up", "slice_down", "focus_held",
            "hide_all", "hide_here", "peek_contents", "hud", "editor_card");

    /**
     * A mapping in the BuildPrint category. The position in the category comes
     * from {@link #KEY_ORDER}, not the order the fields are declared in here.
     */
    public static KeyMapping key(String id, int code) {
        // The mapping's translation key is the id with a fixed prefix. Its order is the id's index
        // in `KEY_ORDER`: for example, "assist" gets 3. An id not in that list gets the list size,
        // 19, so every unlisted key shares that one position after the listed ones.
        String name = "key.buildprint." + id;
        int order = KEY_ORDER.indexOf(id);
        if (order < 0) order = KEY_ORDER.size();
        // Each mapping made here goes into the same category, `KeyCategories.MAIN`, and is
        // registered with the client hooks through `key(KeyMapping)`.
        return key(new KeyMapping(name, Keys.KEYBOARD, code, KeyCategories.MAIN, order));
    }

    public static void init() {
        // Runs first in initialization, before the library root is checked and before any source,
        // key or hook is registered.
        BuildprintPaths.migrateLegacy();
        GameBlockFacts.install();
        SchematicLibrary.ensureRootExists();
        // Jade and WTHIT tooltips are hidden while BuildPrint's look-at card shows.
        HudZones.hiddenWhile("jade:tooltip", () -> LookAtInfoHud.cardShowing());
        HudZones.hiddenWhile("wthit:tooltip", () -> LookAtInfoHud.cardShowing());
        // Reads the marketplace account once here; the report identity below asks the same account
        // for its token and name later, whenever a report needs them.
        MarketplaceApi.account().init();
        SortedBridge.declareLinks();
        ChartedBridge.declareLinks();
        // Every place a schematic can come from: files first, then the marketplace.
        SchematicSourceRegistry.register(new LocalFileSource());
        SchematicSourceRegistry.register(new MarketplaceSource());
        // The backend is created and initialized here but not kept in a field. Resource reloads
        // reach it through the static `RenderBackend262::onResourceReload` registered in
        // `hooks()`.
        SchematicRenderBackend renderBackend = new RenderBackend262();
        renderBackend.init();

        // The order of these assignments does not decide where keys appear in the controls list;
        // `KEY_ORDER` does. `EditorController.init()` and the sync material source are set up
        // between the first key and the rest.
        openMenuKey = key("open", Keys.KEY_B);
        EditorController.init();
        SyncManager.installMaterialSource();
        assistKey = key("assist", Keys.KEY_N);
        destroyAssistKey = key("destroy", Keys.KEY_UNBOUND);
        printerKey = key("printer", Keys.KEY_UNBOUND);
        excavatorKey = key("excavator", Keys.KEY_UNBOUND);
        pickGhostKey = key("pick_ghost", Keys.KEY_UNBOUND);
        keepKey = key("keep", Keys.KEY_UNBOUND);
        showFilterKey = key("show_filter", Keys.KEY_UNBOUND);
        layersKey = key("layers", Keys.KEY_UNBOUND);
        sliceUpKey = key("slice_up", Keys.KEY_PERIOD);
        sliceDownKey = key("slice_down", Keys.KEY_COMMA);
        peekContentsKey = key("peek_contents", Keys.KEY_UNBOUND);
        hudKey = key("hud", Keys.KEY_UNBOUND);
        editorCardKey = key("editor_card", Keys.KEY_H);
        hideAllKey = key("hide_all", Keys.KEY_UNBOUND);
        hideHereKey = key("hide_here", Keys.KEY_UNBOUND);
        focusKey = key("focus_held", Keys.KEY_K);
        materialsKey = key("materials", Keys.KEY_J);

        // The client-side judges the diff scanner asks: blocks in use, container
        // contents and block data.
        DiffScanner.inUse = InUse::test;
        DiffScanner.contentsJudge = ContainerChecks::differsAt;
        // An adapter that forwards both questions unchanged to `DataBlocks`: whether a state
        // carries a look, and whether the block at a position differs from its saved data.
        DiffScanner.dataJudge = new DiffScanner.DataJudge() {
            @Override
            public boolean carriesLook(net.minecraft.world.level.block.state.BlockState state) {
                return DataBlocks.carriesLook(state);
            }

            @Override
            public boolean differs(net.minecraft.world.level.Level level,
                    net.minecraft.core.BlockPos pos,
                    net.minecraft.world.level.block.state.BlockState expected,
                    net.minecraft.nbt.CompoundTag saved) {
                return DataBlocks.differs(level, pos, expected, saved);
            }
        };

        // Hooks are registered only after every key mapping above is assigned. Because of this,
        // the key-draining loops in `tick()` never see a null mapping.
        hooks();
        // BuildPrint's HUD layers, each skipped while the BuildPrint HUD is hidden.
        BuildStatusHud.install();
        // Each layer checks `BuildprintHud.isHidden()` every time it draws, so hiding the HUD
        // takes effect on the next frame without removing layers.
        HudLayers.add("build_status", (ctx, delta) -> {
            if (!BuildprintHud.isHidden()) BuildStatusHud.render(ctx);
        });
        GatherHud.install();
        HudLayers.add("gather", (ctx, delta) -> {
            if (!BuildprintHud.isHidden()) GatherHud.render(ctx);
        });
        SaveWalkHud.install();
        SaveWalkMarks.register();
        HudLayers.add("save_walk", (ctx, delta) -> {
            if (!BuildprintHud.isHidden()) SaveWalkHud.render(ctx);
        });
        // The editor's mask decides which vanilla HUD parts hide and how far the
        // overlay message is lifted.
        ClientHooks.hideVanillaHud(EditorHudMask::hidesSurvivalHud, VanillaHud.values());
        // The lift from the editor mask is negated before it is passed on, so a positive
        // `overlayLift` moves the overlay message the other way on screen.
        ClientHooks.liftOverlayMessage(h -> -EditorHudMask.overlayLift(h));
        HudLayers.add("look_at_info", (ctx, delta) -> {
            if (!BuildprintHud.isHidden()) LookAtInfoHud.render(ctx);
        });
        HudLayers.add("next_block", (ctx, delta) -> {
            if (!BuildprintHud.isHidden()) NextBlockHint.renderHud(ctx);
        });
        // The profiler layer has no hidden check, so it draws even while the BuildPrint HUD is
        // hidden.
        HudLayers.add("profiler", (ctx, delta) -> ProfilerHud.render(ctx));
        Onboarding.register(new BuildprintOnboarding());
        // Reports cover the `com.brivezo` packages and take their diagnostics from
        // `DiagnosticReport::lines`. The identity reads the account lazily and gives no display
        // name (null) when nobody is signed in. Whether prompts show is read from the config each
        // time it is asked.
        Reports.register(ReportProvider.builder("buildprint", "BuildPrint")
                .packages("com.brivezo")
                .diagnostics(DiagnosticReport::lines)
                .identity(new ReportIdentity() {
                    @Override public String bearer() {
                        return MarketplaceApi.account().bearerToken();
                    }
                    @Override public String displayName() {
                        TelraRioAccount account = MarketplaceApi.account();
                        return account.isSignedIn() ? account.displayName() : null;
                    }
                })
                .promptsEnabled(() -> ConfigManager.get().reportPrompts)
                .build());
        BuildprintQuickActions.register();
        Buildprint.LOGGER.info("BuildPrint client initialized");
    }

    private static void hooks() {
        // Registering the editor mode with a closing action lets the mode system close the editor.
        // Death closes it too, and respawn passes the `afterDeath` flag to the editor.
        Modes.register("buildprint:editor", () ->
                EditorController.close(Minecraft.getInstance()));
        ClientHooks.onDeath(player -> EditorController.close(Minecraft.getInstance()));
        ClientHooks.onRespawn((oldPlayer, newPlayer, afterDeath) ->
                EditorController.onRespawn(Minecraft.getInstance(), afterDeath));
        // These four services tick before `tick()` and outside its player and level check, so they
        // run even while no world is loaded.
        ClientHooks.onTick(mc -> {
            PasteService.tick(mc);
            CarriedPull.tick(mc);
            Gathering.tick(mc);
            ChestRequests.tick(mc);
            tick(mc);
        });
        // Two after-screen hooks draw on top of any open screen: crafting help, and gathering
        // hover info that uses the mouse position.
        ClientHooks.afterScreen((screen, ctx, mouseX, mouseY) -> CraftHelp.draw(screen,
                ExtractorGfx.of(ctx)));
        ClientHooks.afterScreen((screen, ctx, mouseX, mouseY) -> GatherHud.hover(screen,
                ExtractorGfx.of(ctx), mouseX, mouseY));
        // On join, paste and server-lag state are reset before `onJoin()` resets the policy rules
        // and container sightings.
        ClientHooks.onJoin(mc -> {
            PasteService.reset();
            ServerLag.reset();
            onJoin();
        });
        Arrivals.listen();
        // Both world fingerprints and gathering react to each level arrival, registered after the
        // arrival listener is started.
        ClientHooks.onLevelArrival(WorldFingerprints::onArrival);
        ClientHooks.onLevelArrival(Gathering::onArrival);
        WorldIds.listen();
        // The editor is closed before its selections are forgotten. `onDisconnect()` runs last,
        // after every per-session service here has been reset.
        ClientHooks.onLeave(mc -> {
            WorldFingerprints.onLeave();
            EditorController.close(mc);
            EditorMode.forgetSelections();
            PasteService.reset();
            InUse.clear();
            CarriedPull.onLeave();
            ServerLag.reset();
            PlaceHints.clear();
            LookTurn.reset();
            UseLimit.reset();
            InventoryClicks.reset();
            ChestRequests.reset();
            Excavator.reset();
            EntityPlacer.reset();
            LiquidPlacer.reset();
            BuildAssist.onLeave();
            BuildRecords.onLeave();
            SaveWalk.onLeave();
            CaptureJob.onLeave();
            onDisconnect();
        });
        // Only the chunk's X and Z coordinates are passed on, with the level.
        ClientHooks.onChunkLoad((level, chunk) ->
                onChunkLoad(level, chunk.getPos().x(), chunk.getPos().z()));
        // Block use passes only the player and the hit block position on; entity use passes
        // nothing.
        ClientHooks.onUseBlock((p, lvl, h, hit) -> onUseBlock(p, hit.getBlockPos()));
        ClientHooks.onUseEntity((p, lvl, h, ent) -> onUseEntity());
        ClientHooks.commands(BuildprintCommands::register);
        // The dev tools start only when their class is present.
        try {
            // The class is loaded by name and its static `init` is invoked with a null target. A
            // missing class is silent. Any other reflective failure is logged as a warning and
            // does not stop client setup, including an exception thrown inside `init`, which
            // arrives wrapped as an invocation failure.
            Class.forName("com.brivezo.dev.BuildprintDev").getMethod("init").invoke(null);
        } catch (ClassNotFoundException neverShipped) {
            // No dev tools in this client.
        } catch (ReflectiveOperationException broke) {
            Buildprint.LOGGER.warn("The dev tools didn't start", broke);
        }
        // The server's word on what this world allows us to run.
        ClientHooks.quietPayload(PolicyPayload.TYPE, PolicyPayload.CODEC,
                p -> PolicyRules.receive(p.data()),
                null,
                new Identifier[]{
                        Identifier.fromNamespaceAndPath("telrario", "take"),
                        Identifier.fromNamespaceAndPath("telrario", "put")});
        CarriedPull.init();
        PlaceHints.init();
        Invites.init();
        // The condition is a supplier, so the camera choice follows the current policy rules
        // rather than those present at registration.
        CameraChoice.forbidWhen(() -> !PolicyRules.allows(PolicyFeature.FREE_CAMERA));
        ClientHooks.onResourceReload(
                Identifier.fromNamespaceAndPath("buildprint", "ghost_caches"),
                RenderBackend262::onResourceReload);
        ClientHooks.configScreen("buildprint", com.brivezo.client.gui.SettingsScreen::create);
        // The two suppliers ask `pipRenderer` for different class names and argument counts: none
        // for one renderer, the buffers for the other.
        ClientHooks.pictureInPicture(com.brivezo.client.render.SchematicPipState.class,
                () -> pipRenderer("SchematicPipRendererSince262"),
                buffers -> pipRenderer("SchematicPipRenderer261", buffers));
        // The ghost scene on the settings page, where it is supported.
        if (com.telrario.common.ghost.GhostScene.supported()) {
            ClientHooks.pictureInPicture(com.telrario.common.ghost.GhostScene.State.class,
                    com.telrario.common.ghost.GhostScene::renderer);
            com.brivezo.client.render.SettingsScene.registered();
        }
    }

    /**
     * The menu preview renderer, loaded by name so that only the variant meant
     * for the running Minecraft version is linked.
     */
    private static net.minecraft.client.gui.render.pip.PictureInPictureRenderer<
            com.brivezo.client.render.SchematicPipState> pipRenderer(String half, Object... args) {
        // Finds the first public constructor whose parameter count equals the number of arguments
        // given. Parameter types are not checked. For example, "SchematicPipRenderer261" with one
        // buffers argument needs a one-parameter constructor.
        try {
            Class<?> c = Class.forName("com.brivezo.client.render." + half);
            for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
                if (k.getParameterCount() == args.length) {
                    @SuppressWarnings("unchecked")
                    var renderer = (net.minecraft.client.gui.render.pip.PictureInPictureRenderer<
                            com.brivezo.client.render.SchematicPipState>) k.newInstance(args);
                    return renderer;
                }
            }
            // This throw is caught by the catch below, like a missing class or a failing
            // constructor, and rethrown as `IllegalStateException`, so a missing renderer fails
            // loudly.
            throw new NoSuchMethodException(half + " with " + args.length + " arguments");
        } catch (ReflectiveOperationException bug) {
            throw new IllegalStateException("no menu preview renderer for this Minecraft", bug);
        }
    }

    public static void tick(Minecraft client) {
        // These three run on every tick, even with no world loaded; everything after the check
        // below needs both a player and a level.
        PreviewCapture.tick();
        SyncManager.tick();
        BuildprintPlacements.onClientTick();
        if (client.player == null || client.level == null) return;

        ContainerChecks.tick();
        ContainerScan.tick(client);
        PolicyRules.tick(client);
        SyncScreen.tick(client);
        FileDropHandler.install(client.getWindow().handle());
        // `Profiler.start()` returns a value that `stop` takes back with a label; `pt` is reused
        // for each timed span. Fingerprints and the diff service share the "tick.diffService"
        // label, and extra markers and entity status share "tick.extraMarkers".
        long pt = Profiler.start();
        PerformanceGuardian.tick(client);
        Profiler.stop("tick.perfGuardian", pt);
        PlacementPersistence.onClientTick();
        BuildRecords.tick(client);
        BuildCompletion.tick(client);
        FocusView.tick(client);
        InUse.tick(client);
        BuildprintBlueprints.onClientTick();
        ViewSettings.tick();
        LayerClimber.tick(client);
        Invites.tick(client);
        pt = Profiler.start();
        EditorController.tick(client);
        Profiler.stop("tick.editor", pt);
        AutoAlignService.tick(client);
        pt = Profiler.start();
        WorldFingerprints.tick(client);
        DiffService.tick(client);
        Profiler.stop("tick.diffService", pt);
        pt = Profiler.start();
        StatusOverlay.tick(client);
        Profiler.stop("tick.statusOverlay", pt);
        pt = Profiler.start();
        MissingOutlines.tick(client);
        Profiler.stop("tick.missingOutlines", pt);
        pt = Profiler.start();
        ExtraMarkerRenderer.tick(client);
        com.brivezo.client.entities.EntityStatus.tick(client);
        Profiler.stop("tick.extraMarkers", pt);
        pt = Profiler.start();
        NextBlockPlanner.tick(client);
        Profiler.stop("tick.nextBlock", pt);
        pt = Profiler.start();
        AssistSync.tick(client);
        Profiler.stop("tick.assistSync", pt);
        PlacementDebug.tick(client);
        ServerLookSync.tick(client);
        // Called once per tick; it is left to the profiler to decide whether a summary is logged
        // this time.
        Profiler.maybeLogSummary();

        // Each loop drains every click queued since the last tick, so two presses of the slice-up
        // key within one tick move the level by 2.
        while (hudKey.consumeClick()) {
            cycleHud();
        }

        while (openMenuKey.consumeClick()) {
            Screens.open(new BuildprintScreen(null));
        }

        while (assistKey.consumeClick()) {
            BuildAssist.toggle();
        }

        while (printerKey.consumeClick()) {
            Printer.toggle();
        }

        while (destroyAssistKey.consumeClick()) {
            DestroyAssist.toggle();
        }

        while (excavatorKey.consumeClick()) {
            Excavator.toggle();
        }

        while (showFilterKey.consumeClick()) {
            ViewSettings.cycleShowFilter();
        }

        while (layersKey.consumeClick()) {
            ViewSettings.toggleLayers();
        }

        while (sliceUpKey.consumeClick()) {
            ViewSettings.moveLevel(1);
        }
        while (sliceDownKey.consumeClick()) {
            ViewSettings.moveLevel(-1);
        }
        while (hideAllKey.consumeClick()) {
            ViewSettings.toggleAll();
        }
        while (hideHereKey.consumeClick()) {
            ViewSettings.toggleContaining();
        }
        while (focusKey.consumeClick()) {
            FocusView.showHeld();
        }
        while (materialsKey.consumeClick()) {
            openMaterials();
        }
        while (pickGhostKey.consumeClick()) {
            BuildAssist.pickBlock(client);
        }
        while (keepKey.consumeClick()) KeepAsBuilt.press(client);

        // Checked after the key loops, so a request from the chat waits for the chat screen to
        // close and then opens the materials screen exactly once.
        if (materialsPending && !(Screens.current() instanceof net.minecraft.client.gui.screens.ChatScreen)) {
            materialsPending = false;
            openMaterials();
        }

        // Drag placing: while the right button is held in the world, the assist
        // tries to place every tick.
        if (BuildAssist.enabled() && ConfigManager.get().assistDragPlace
                && PolicyRules.allows(PolicyFeature.DRAG_PLACE)
                && client.mouseHandler.isMouseGrabbed() && OpenScreen.none(client)
                && RawMouse.isDown(Keys.MOUSE_BUTTON_RIGHT)) {
            BuildAssist.tryPlace(client, false);
        }
        // These run after the key handling, so a printer or excavator toggled by a press in this
        // tick is already in its new state when it ticks.
        PrintReach.tick(client);
        Excavator.tick(client);
        Printer.tick(client);
        LookTurn.tick(client);
        UseLimit.tick(client);
        LiquidPlacer.tick(client);
        CaptureJob.tick();
        SaveWalk.tick(client);
    }

    /** Cycles the HUD panel and says on the action bar what it shows now. */
    public static void cycleHud() {
        // Java evaluates arguments left to right, so the panel's name is read before `cycle()`
        // runs, and the message then shows the label of the mode it has just moved to.
        HudPanel panel = BuildStatusHud.PANEL;
        VOICE.bar(Component.translatable("buildprint.hud.cycled",
                panel.name(), panel.cycle().label()));
    }

    // ------------------------------------------------------------------
    // Lifecycle events
    // ------------------------------------------------------------------

    public static void onJoin() {
        // Clears policy rules and container sightings so nothing from a previous server carries
        // into the new one before fresh rules arrive.
        PolicyRules.reset();
        ContainerSightings.clear();
    }

    public static void onDisconnect() {
        // Every loaded build is unhidden, and the policy rules are reset before the per-world data
        // is saved and cleared.
        LoadedSchematic.setAllHidden(false);
        PolicyRules.reset();
        PrintReach.onDisconnect();
        BuildprintBlueprints.flush();
        // Diff state is saved while the builds are still loaded, before the diff cache is cleared.
        DiffService.saveAll();
        // Placement persistence and previews are told of the disconnect after the diff state is
        // saved. The container state and the diff cache are cleared last.
        PlacementPersistence.onDisconnect();
        BuildprintPreviews.onDisconnect();
        PerformanceGuardian.reset();
        ContainerChecks.onDisconnect();
        ContainerScan.reset();
        ContainerSightings.clear();
        DiffCache.clear();
    }

    public static void onChunkLoad(net.minecraft.world.level.Level level, int chunkX, int chunkZ) {
        // The diff service sees a loaded chunk before world fingerprints do.
        DiffService.onChunkLoaded(level, chunkX, chunkZ);
        WorldFingerprints.onChunkLoaded(level, chunkX, chunkZ);
    }

    public static void onUseBlock(Player player, BlockPos pos) {
        // Container guidance hears of the use first, then the position is handed to the in-use
        // tracker, which the diff scanner's in-use judge reads.
        ContainerGuide.onUseBlock(player, pos);
        InUse.onUse(Minecraft.getInstance(), pos);
    }

    public static void onUseEntity() {
        // Using an entity only tells container guidance that something other than a block was
        // used.
        ContainerGuide.onUseOther();
    }

}

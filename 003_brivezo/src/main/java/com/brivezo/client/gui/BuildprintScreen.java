/*
 * Menu screen with three panes: schematic files on disk, builds loaded into the current world, and
 * an online marketplace browser. init runs on every rebuildWidgets, which nearly every action
 * calls; it recomputes the frame geometry, reuses the long-lived lists and grids, and then builds
 * the widgets for the active pane only. tick polls for outside changes (the folder signature, the
 * loaded-build count, search debounce, infinite scroll, auto-align progress) and rebuilds when one
 * is seen. Static fields keep marketplace results, sort, category, open place sections and the
 * last pane across screen instances, while instance fields hold layout numbers that each init
 * recomputes. Network and file work finishes on other threads and is handed back through
 * Minecraft.getInstance()::execute before it touches screen state.
 */
package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.api.BuildprintBlueprints;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.NativeFileDialog;
import com.brivezo.client.WorldFingerprints;
import com.brivezo.client.gui.widget.FileTileGrid;
import com.brivezo.client.gui.widget.MarketplaceGrid;
import com.brivezo.client.paste.PasteService;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.BuildStatusHud;
import com.brivezo.client.render.SchematicGhostRenderer;
import com.brivezo.client.render.SchematicPipState;
import com.brivezo.client.render.SchematicPipView;
import com.brivezo.client.render.SchematicPreview;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.client.source.SchematicSourceRegistry;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.Pack;
import com.brivezo.marketplace.Facets;
import com.brivezo.marketplace.Listing;
import com.brivezo.marketplace.MarketDownloads;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.marketplace.MarketplaceText;
import com.brivezo.marketplace.ThumbnailCache;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicHistory;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.align.AutoAlignJob;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementEntry;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.sync.SyncManager;
import com.telrario.common.account.TelraRioAccount;
import com.telrario.common.compat.Desktop;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Boxes;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Fade;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.NumberBox;
import com.telrario.common.ui.PictureInPicture;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollList;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFooter;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitNumberBox;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.TextField;
import com.telrario.common.ui.vanilla.PopupList;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldKeys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Drawing is split between extractBackground for the backdrop and extractRenderState for
 * everything else; both read the geometry fields that init fills in.
 */
public class BuildprintScreen extends GfxScreen {

    /**
     * Screen reopened by onClose through Screens.open when this menu is left.
     */
    private final Screen parent;

    /**
     * The declaration order is also the tab order: addTabs pairs Pane.values()[i] with the i-th
     * label, and pendingPaneOrdinal is turned back into a pane through values(), so reordering the
     * constants moves labels onto the wrong panes.
     */
    private enum Pane {LOCAL, LOADED, MARKETPLACE}

    private Pane activePane;

    /**
     * A pane ordinal waiting to be selected, or -1 for none; tick consumes it, resets it to -1
     * first and then calls selectPane.
     */
    private int pendingPaneOrdinal = -1;

    /**
     * Holds the Local pane's rows and selection even though localGrid does the drawing; the grid
     * is re-fed from this list's items and selected index every frame and on every init.
     */
    private ScrollList<FileRow> localList;

    /**
     * Each row is either a section header for a place (a dimension or a special group) or a
     * LoadedItem under it, as arranged by LoadedPlaces.arrange.
     */
    private ScrollList<LoadedPlaces.Row<LoadedItem>> loadedList;

    /**
     * Static, so folded or unfolded place sections survive closing and reopening the menu; it
     * holds place keys from placeOf, while the "missing" group is tracked separately by
     * missingFolded.
     */
    private static Set<String> openPlaces = new HashSet<>();

    /**
     * The "missing" section is shown open while this is false, which is the default, so it starts
     * unfolded, unlike other places, which start folded until added to openPlaces.
     */
    private static boolean missingFolded;

    /**
     * Saved placements in other dimensions, loaded lazily by refreshLoaded on first use; removeRow
     * sets it back to null so the next refresh reads PlacementPersistence again.
     */
    private Map<String, List<PlacementEntry>> savedElsewhere;

    private enum LocalScope {FOLDER, RECENT, FAVORITES}

    private LocalScope localScope = LocalScope.FOLDER;

    /**
     * Folder listed in FOLDER scope; null until the first init sets it to the library root, and
     * the scope buttons reset it to the root.
     */
    private Path localDir;

    private EditBox searchBox;

    /**
     * When non-blank, replaces the scope listing with a recursive name search below the library
     * root.
     */
    private String searchQuery = "";

    /**
     * Publish button of the local card; tick enables it only once the preview schematic has
     * decoded, since PublishScreen is given SchematicPreview.currentSchematic().
     */
    private AbstractWidget localPublishBtn;

    private EditBox loadedSearchBox;

    private String loadedSearchQuery = "";

    /**
     * Combined loaded-build count seen on the last tick; -1 before the first tick so the first
     * comparison never triggers a rebuild.
     */
    private int lastLoadedCount = -1;

    /**
     * Set elsewhere for a file awaiting delete confirmation; initLocal drops it when the selection
     * no longer points at that file.
     */
    private Path pendingDeletePath;

    /**
     * Signature of localDir from folderSignature; tick compares a fresh one against it to spot
     * files added, removed or changed outside the game.
     */
    private long localDirSignature;

    /**
     * Counts ticks between folder checks; the check runs when it reaches 8.
     */
    private int watchTick;

    /**
     * These editors exist only while a loaded build is selected; initLoaded nulls them otherwise,
     * so commitEdits keeps the old name and parseInt returns the current coordinates.
     */
    private EditBox nameBox;
    private NumberBox xBox;
    private NumberBox yBox;
    private NumberBox zBox;
    /**
     * Unscrolled top and bottom of the placement group; placementBottom of -1 means no placement
     * card is laid out, which turns off the fade-aside behaviour in placementAside and
     * placementOpacity.
     */
    private int placementTop;
    private int placementBottom = -1, placementX, placementW;
    /**
     * Tracks when the coordinates last moved and decides when the menu should fade so the build
     * can be seen in the world behind it.
     */
    private final PlacementView placementView = new PlacementView();
    /**
     * Opacity for the current frame; menuFading is true only between the start and end of
     * extractRenderState's fading draw, and extractBackground reads it to decide whether to leave
     * Fade set.
     */
    private float menuOpacity = 1f;
    private boolean menuFading;
    /**
     * Id of a build just loaded, which refreshLoaded selects on the next refresh and then resets
     * to -1.
     */
    private int pendingSelectLoadedId = -1;

    /**
     * Static, so the loaded cards and scroll position survive reopening the menu; it is created
     * once on the first init.
     */
    private static MarketplaceGrid marketGrid;

    private ScrollList<CategoryRow> marketCategoryList;

    /**
     * Every listing fetched so far for the current query, page after page; marketFetch(true)
     * clears it and each successful page appends to it.
     */
    private static final List<Listing> marketItems = new ArrayList<>();

    private EditBox marketSearchBox;

    /**
     * Static so the typed query survives reopening the screen; the search box only stores the text
     * and arms the debounce below.
     */
    private static String marketSearchQuery = "";

    /**
     * Ticks left before a debounced search fetch; each keystroke resets it to 12, so the fetch
     * waits until typing has paused for 12 ticks.
     */
    private static int marketSearchDebounceTicks;

    /**
     * Server sort sent with each browse call; normally one of MARKET_SORTS, but a grid header
     * click can store another value.
     */
    private static String marketSort = "new";

    /**
     * Picked-only filter sent with each browse call; the sidebar toggle flips it and refetches
     * from the start.
     */
    private static boolean marketPicked;

    /**
     * Category facets from the last facets response, with blank values already dropped;
     * marketFacetsRequested stops repeat requests until it is cleared.
     */
    private List<Facets.Facet> marketCategoryFacets = List.of();
    private boolean marketFacetsRequested;

    /**
     * Selected category value, or null for the "All" row.
     */
    private static String marketCategory;

    /**
     * Number of listings already fetched, used as the offset of the next page.
     */
    private static int marketOffset;

    private static int marketTotal;

    /**
     * Total reported for an unfiltered query, shown as the "All" row count; marketLoading is true
     * while a page request is in flight.
     */
    private static int marketAllCount;
    private static boolean marketLoading;

    /**
     * False once a page comes back empty or the offset reaches the reported total, which stops
     * further page fetches.
     */
    private static boolean marketHasMore = true;

    /**
     * Generation of the current query; each reset increments it and a response whose captured
     * generation differs is discarded, so a slow old page cannot land in a new result list.
     */
    private static int marketFetchGen;

    /**
     * Translated error text from the last failed page fetch; any non-null value also stops
     * infinite scrolling in tick.
     */
    private static String marketError;

    /**
     * Flag passed to both browse and facets as the any-mods option; toggled by clicking the mods
     * line in the sidebar.
     */
    private static boolean marketAnyMods;

    /**
     * Taken from the first page of each query: marketModsAuto is the page's modsAuto flag and
     * marketModsHidden its count of listings left out.
     */
    private static boolean marketModsAuto;

    private static int marketModsHidden;

    /**
     * Baseline of the mods line in the sidebar, or -1 when no line is drawn; overMarketModsLine
     * relies on -1 to report no hit.
     */
    private int marketModsLineY = -1;

    /**
     * Top of the category list, kept so layoutMarketCategories can redo the list height when the
     * mods line appears or disappears.
     */
    private int marketCategoryListY;

    /**
     * Time of the last reset fetch; initMarketplace refetches when it is older than
     * MARKET_STALE_MS.
     */
    private static long marketStartedAt;

    /**
     * Thirty minutes: 30 × 60,000 = 1,800,000 ms.
     */
    private static final long MARKET_STALE_MS = 30 * 60_000L;

    /**
     * Status text shown at the bottom right of the marketplace pane; marketActionDone adds a check
     * mark and marketActionStatusTicks counts down until the text is cleared.
     */
    private String marketActionStatus;

    private boolean marketActionDone;

    private int marketActionStatusTicks;

    /**
     * Listing whose detail modal is open, or null; marketCardHave caches whether a local copy
     * existed when the modal was built.
     */
    private Listing marketDetailOpen;
    private boolean marketCardHave;

    /**
     * Counts ticks between checks of the open listing's local copy; every 20 ticks a change from
     * marketCardHave triggers a rebuild so the download button updates.
     */
    private int marketCardCheckTicks;

    /**
     * True while a like or unlike request is in flight; it blocks further votes and the hover
     * effect on the like count.
     */
    private boolean marketVoteBusy;
    private int marketModalX, marketModalY, marketModalW, marketModalH;
    /**
     * Modal and detail widgets are registered with addWidget, not addRenderableWidget, so they
     * receive input but are drawn by hand: modal widgets in renderMarketModal above the scrim,
     * detail widgets in renderRows with scroll offset and clipping.
     */
    private final List<AbstractWidget> marketModalWidgets = new ArrayList<>();
    private final List<AbstractWidget> detailWidgets = new ArrayList<>();
    /**
     * Captions, labels, cards, rules, notes and stats blocks for the loaded detail rows, drawn by
     * renderRows in list order.
     */
    private final List<Decor> decor = new ArrayList<>();
    private final ScrollView detailView = new ScrollView();
    /**
     * Unscrolled top of each detail widget, keyed by identity; applyDetailScroll moves widgets
     * relative to these tops, so they must be recorded before any scroll is applied.
     */
    private final Map<AbstractWidget, Integer> detailTops = new IdentityHashMap<>();
    /**
     * Whether the last layout reserved room for the detail scroll bar; when layOutDetailScroll
     * finds this was wrong it sets relayoutPending, and the next frame rebuilds with the other
     * width.
     */
    private boolean detailRoom;
    private boolean relayoutPending;
    private final ScrollView marketModalView = new ScrollView();
    private int marketModalBodyW;
    /**
     * Banner message shown over the panel; loadErrorTicks counts down to clearing it and
     * bannerGood picks green instead of red.
     */
    private Component loadError;
    private int loadErrorTicks;
    private boolean bannerGood;
    /**
     * The auto-align job for the selected build; autoWatching makes tick poll AutoAlignService
     * until the job finishes.
     */
    private AutoAlignJob autoJob;
    private boolean autoWatching;
    private AbstractWidget autoButton;
    private KitButton settingsButton, refreshButton, hideAllButton, rulesButton;
    /**
     * Braille spinner frames for the auto-place button, indexed by elapsed milliseconds.
     */
    private static final String[] SPINNER = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};
    private Look look;
    private boolean house;
    private final PopupList popup = new PopupList();
    /**
     * Creation time; keyPressed ignores the open-menu key for the first 400 ms so the key press
     * that opened the menu does not close it again.
     */
    private final long openedAt = System.nanoTime();
    private KitFooter footer;
    /**
     * Frame geometry recomputed by init: the nav column on the left, the main panel to its right,
     * and the inner column under the tabs.
     */
    private int navX, navW, panelX, panelW, panelTop, panelBottom;
    private int colTop, colX, colW, colInnerTop, colBottom;
    /**
     * detailX and detailW are the usable panel interior; contentTop and contentBottom bound the
     * rows area vertically.
     */
    private int detailX, detailW, contentTop, contentBottom;
    /**
     * Area of the scrollable detail rows; initLoaded's side layout narrows it to the right-hand
     * column.
     */
    private int rowsTop, rowsX, rowsW;
    /**
     * Bounds of the 3D preview and of the side stats column; a previewW of 0 means no preview is
     * drawn or hit-tested.
     */
    private int previewX, previewY, previewW, previewH, sideX, sideW;
    /**
     * Path whose decode is current; requestPreview's background result is shown only when it still
     * matches, so late results for an old selection are dropped.
     */
    private Path currentPreviewPath;
    /**
     * Id of the build the Loaded preview was last set up for, or -1; a different id resets the
     * preview camera.
     */
    private int loadedPreviewId = -1;
    /**
     * True when the left button went down inside the preview, so later drags orbit or pan the
     * preview.
     */
    private boolean previewDrag;
    /**
     * Top of the local card's action buttons, used as the bottom of the clipped text above them.
     */
    private int localActionsTop;
    private int cardX, cardW, cardTop, cardBottom;
    /**
     * True when the local card sits beside the file grid inside the panel, false when it sits in
     * the nav column under the scope buttons.
     */
    private boolean cardInPanel;
    private int filesW;
    /**
     * Panel width at or above which the local card goes inside the panel to the right of the
     * files.
     */
    private static final int LOCAL_CARD_MIN = 600;
    private FileTileGrid<FileRow> localGrid;
    /**
     * Height of one detail row, of a group caption, and the gap between groups.
     */
    private static final int ROW_H = 24, CAPTION_H = 14, GROUP_GAP = 8;
    /**
     * When set, Place in the marketplace modal closes this screen and hands the loaded build to
     * this callback instead of switching to the Loaded pane.
     */
    private Consumer<LoadedSchematic> onPlaced;
    /**
     * Whether the local listing had no entries at the last init; refreshLocalKeepingSelection
     * rebuilds when that changes.
     */
    private boolean emptyBefore;
    /**
     * Width and height of the square list/grid view switch beside the search boxes.
     */
    private static final int VIEW_BTN = 18;
    /**
     * Vertical positions of the "Sort" and "Category" captions, drawn by paintMarketSidebar.
     */
    private int marketSortLabelY, marketCategoryLabelY;

    /**
     * Opens on the pane used when a BuildprintScreen was last removed.
     */
    public BuildprintScreen(Screen parent) {
        super(Component.translatable("buildprint.menu.title"));
        this.parent = parent;
        this.activePane = lastPane;
    }

    /**
     * Written by removed(); starts as LOADED for the first screen of the session.
     */
    private static Pane lastPane = Pane.LOADED;

    /**
     * Opens straight on the marketplace; onPlaced, when not null, changes what Place does in the
     * listing modal.
     */
    public static BuildprintScreen marketplace(Screen parent, Consumer<LoadedSchematic> onPlaced) {
        BuildprintScreen screen = new BuildprintScreen(parent);
        screen.activePane = Pane.MARKETPLACE;
        screen.onPlaced = onPlaced;
        return screen;
    }

    /**
     * Called on first show and on every rebuildWidgets; listeners are registered again each time,
     * so account or sync changes rebuild whatever screen instance is current.
     */
    @Override
    protected void init() {
        MarketplaceApi.account().setChangeListener(this::rebuildWidgets);
        SyncManager.setChangeListener(this::rebuildWidgets);

        look = KitFrame.look();
        house = KitFrame.house(look);
        popup.close();
        popup.house(house);
        detailWidgets.clear();
        decor.clear();
        detailTops.clear();

        // Worked layout for a width of 854: contentW 834, navW = max(130, min(220, 834 × 24 / 100
        // = 200)) = 200, panelX = 10 + 200 + 6 = 216 and panelW = 10 + 834 − 216 = 628.
        int contentW = this.width - 20;
        navX = 10;
        navW = Math.max(130, Math.min(220, contentW * 24 / 100));
        panelX = navX + navW + 6;
        panelW = (navX + contentW) - panelX;
        panelTop = 24;
        // Leaves 26 pixels for the footer row at height − 26 plus a 6-pixel gap above it.
        panelBottom = this.height - 26 - 6;
        // The nav column starts below the three tab rows, one navStep each, plus 4 pixels.
        colTop = panelTop + 3 * KitFrame.navStep(look) + 4;
        colBottom = panelBottom;
        int colPad = house ? 5 : 8;
        colX = navX + colPad;
        colW = navW - 2 * colPad;
        colInnerTop = colTop + colPad;
        int pad = house ? 10 : 12;
        detailX = panelX + pad;
        // The content width depends on detailRoom from the previous layout; layOutDetailScroll
        // corrects it one frame later if the scroll bar need has changed.
        detailView.setBounds(panelX, panelTop + pad, panelW, panelBottom - panelTop - pad, pad, 0);
        detailW = detailView.contentWidth(detailRoom);
        contentTop = panelTop + pad;
        contentBottom = panelBottom - pad + 2;
        // Defaults for one rebuild; initLoaded's side layout overrides rowsTop, rowsX, rowsW, gX,
        // gW and labelRoom, and the other panes rely on these resets.
        rowsTop = contentTop;
        gX = detailX;
        gW = detailW;
        labelRoom = 0;
        rowsX = panelX;
        rowsW = panelW;
        sideW = 0;
        previewW = previewH = 0;

        // Created once and kept across rebuilds so selection, scroll and items survive; callbacks
        // read SchematicHistory live, so toggling a star takes effect without recreating the list.
        if (localList == null) {
            localList = new ScrollList<>(row -> row.up() ? ".." : row.name(), FileRow::date);
            localList.starToggle(
                    row -> !row.dir(),
                    row -> !row.dir() && SchematicHistory.isFavorite(row.path()),
                    row -> { if (!row.dir()) SchematicHistory.toggleFavorite(row.path()); });
            localList.folderMark(FileRow::dir);
        }
        // The grid model supplies name, date, folder flag, parent-row flag, favourite flag,
        // thumbnail, format label and size text for each row.
        if (localGrid == null)
            localGrid = new FileTileGrid<>(new FileTileGrid.Model<>(
                    FileRow::name,
                    FileRow::date,
                    FileRow::dir,
                    FileRow::up,
                    row -> !row.dir() && SchematicHistory.isFavorite(row.path()),
                    row -> {
                        SchematicMetaCache.Meta meta = SchematicMetaCache.get(row.path());
                        // A finished metadata read that failed shows the failed picture; until a
                        // thumbnail texture exists the tile shows the loading picture.
                        if (meta.ready && meta.error) return FileTileGrid.Picture.FAILED;
                        Identifier tex = SchematicMetaCache.thumbnail(row.path());
                        return tex == null
                                ? FileTileGrid.Picture.LOADING
                                : new FileTileGrid.Picture(tex, false);
                    },
                    row -> SchematicLibrary.formatLabelFor(row.path().getFileName().toString()).orElse(""),
                    row -> {
                        // Dimensions appear only after metadata is read without error, as
                        // width×height×length, for example 32×18×40.
                        SchematicMetaCache.Meta meta = SchematicMetaCache.get(row.path());
                        return meta.ready && !meta.error
                                ? meta.width + "×" + meta.height + "×" + meta.length : ""; }));

        // Section rows show the place caption with an item count; build rows show the display name
        // and no right-hand text.
        if (loadedList == null) {
            loadedList = new ScrollList<>(
                    row -> row.section() ? placeCaption(row.place())
                            : SchematicLibrary.displayName(row.item().name()),
                    row -> row.section() ? String.valueOf(row.count()) : "");

            // Section open state comes from placeOpen and clicking a section calls togglePlace, so
            // the fold state lives in openPlaces and missingFolded rather than in the list.
            loadedList.sections(LoadedPlaces.Row::section, row -> placeOpen(row.place()), row -> togglePlace(row.place()));

            // Rows for builds elsewhere, and every row while all builds are hidden, are drawn
            // dimmed.
            loadedList.dimMark(row -> row.place() != null || LoadedSchematic.allHidden());

            // Builds shared through SyncManager get a coloured "⇄ " marker in their session
            // colour; sections and saved entries get none.
            loadedList.groupMark(row -> row.section() || row.item().build() == null ? null
                            : SyncManager.colorFor(row.item().build()), "⇄ ");

            // The eye shows and flips user visibility for loaded builds only, and saves placements
            // right away so the change persists.
            loadedList.eyeToggle(
                    row -> !row.section() && row.item().build() != null && row.item().build().isShownByUser(),
                    row -> {
                        LoadedSchematic ls = row.item().build();
                        ls.setVisible(!ls.isShownByUser());
                        PlacementPersistence.saveCurrent();
                    });
            // The eye control is offered only for rows that are not under a place section, meaning
            // builds in the current world.
            loadedList.eyeOn(row -> !row.section() && row.place() == null);
            loadedList.rowAction(
                    Icons.TRASH,
                    Component.translatable("buildprint.manage.remove"),
                    null,
                    null,
                    this::removeRow);
        }

        // Static and created once, so grid scroll and cards survive between screen instances.
        if (marketGrid == null)
            marketGrid = new MarketplaceGrid();
        // Filled with just the "All" row at first; facets replace the rows once they arrive.
        if (marketCategoryList == null) {
            marketCategoryList = new ScrollList<>(CategoryRow::label,
                    row -> row.count() > 0 ? String.valueOf(row.count()) : "");
            marketCategoryList.setItems(buildCategoryRows());
        }

        // Skins and look are reapplied on every init because the settings screen can change the
        // look between rebuilds.
        ScrollList.Skin skin = KitFrame.listSkin(look);
        localList.skin(skin);
        loadedList.skin(skin);
        marketCategoryList.skin(skin);
        marketGrid.look(look);
        marketGrid.list(ConfigManager.get().marketAsList);
        marketGrid.serverSort(marketSort);
        
        if (localDir == null)
            localDir = SchematicLibrary.rootDir();
        // The local rows are recomputed on every init so folder changes and sort changes show
        // after any rebuild.
        localList.setItems(recomputeLocalRows());

        // Rebuilds the loaded list before the tabs, since tick compares counts and the Loaded tab
        // label shows the count here.
        refreshLoaded();

        // Clears preview state owned by panes that are not active, so switching panes does not
        // leave another pane's schematic in the preview.
        if (activePane != Pane.LOCAL)
            currentPreviewPath = null;

        if (activePane == Pane.MARKETPLACE)
            SchematicPreview.hide();
        if (activePane != Pane.LOADED)
            loadedPreviewId = -1;

        // Falls back to LOCAL when the marketplace is disabled, for example when lastPane was
        // MARKETPLACE and the pack no longer allows it.
        if (!paneAllowed(activePane))
            activePane = Pane.LOCAL;
        addTabs();
        // Only initLoaded creates this button; clearing it here keeps drawMenu from drawing its
        // eye icon on other panes.
        hideAllButton = null;
        switch (activePane) {
            case LOCAL -> initLocal();
            case LOADED -> initLoaded();
            case MARKETPLACE -> initMarketplace();
        }
        addFooter();
    }

    /**
     * Every pane but MARKETPLACE is always allowed; the marketplace depends on Pack.marketplace().
     */
    private static boolean paneAllowed(Pane pane) {
        return pane != Pane.MARKETPLACE || Pack.marketplace();
    }

    private void addTabs() {

        Component[] names = {
                Component.translatable("buildprint.tab.local"),
                Component.translatable("buildprint.tab.loaded", hereCount()),
                Component.translatable("buildprint.tab.marketplace")
        };
        // The row counter advances only for allowed panes, so a hidden marketplace tab leaves no
        // gap.
        int row = 0;
        for (int i = 0; i < names.length; i++) {
            Pane pane = Pane.values()[i];
            if (!paneAllowed(pane))
                continue;
            addRenderableWidget(KitFrame.navTab(look, navX, panelTop + row++ * KitFrame.navStep(look), navW, panelX,
                    names[i], () -> activePane == pane, () -> selectPane(pane)));
        }
    }

    /**
     * Footer buttons on the left depend on the pane; settings, and server rules when there are
     * any, sit on the right.
     */
    private void addFooter() {
        List<KitButton> left = new ArrayList<>();
        List<KitButton> right = new ArrayList<>();
        refreshButton = null;
        switch (activePane) {
            // One button per registered schematic source: files, then the marketplace.
            case LOCAL -> SchematicSourceRegistry.all().forEach(src -> left.add(button(src.label(), () -> src.open(this))));
            case LOADED -> {
                left.add(button(Component.translatable("buildprint.tab.load_more"), () -> selectPane(Pane.LOCAL)));
                // Three label cases: sessions not shown (with a coloured count), active sessions
                // (with the session count), or the plain label.
                int notShown = SyncManager.notShownTotal();
                Component label = notShown > 0
                        ? Component.translatable("buildprint.sync.sessions_hidden", Component
                        .translatable("buildprint.sync.sessions_hidden.count", notShown)
                        .withColor(0xFFE6C07F))
                        : SyncManager.anyActive()
                        ? Component.translatable("buildprint.sync.sessions_active", SyncManager.sessionCount())
                        : Component.translatable("buildprint.sync.sessions");
                KitButton sessions = button(label, () -> Screens.open(new SyncScreen(this)));
                // With build-together off the button stays visible but disabled, and its tooltip
                // names the off setting.
                if (!Pack.buildTogether()) {
                    sessions.active = false;
                    sessions.setTooltip(Tooltip.create(Pack.offTip("build_together")));
                } else if (notShown > 0)
                    sessions.setTooltip(Tooltip
                            .create(Component.translatable("buildprint.sync.sessions_hidden.tip", notShown)));
                left.add(sessions);
            }
            case MARKETPLACE -> {
                left.add(accountButton());
                // Square icon button; the refresh icon itself is drawn over it by drawMenu.
                refreshButton = button(Component.empty(), this::marketRefresh).square();
                refreshButton.setTooltip(Tooltip.create(Component.translatable("buildprint.market.refresh")));
                left.add(refreshButton);
            }
        }

        rulesButton = null;
        // The shield button appears only when PolicyRules reports any rules; drawMenu draws its
        // glyph.
        if (PolicyRules.hasAnything()) {
            rulesButton = button(Component.empty(),
                    () -> Screens.open(new ServerRulesScreen(this))).square();
            rulesButton.setTooltip(
                    Tooltip.create(Component.translatable("buildprint.menu.server_rules")));
            right.add(rulesButton);
        }

        // Icon-only settings button; drawMenu draws the gear over it because its label is empty.
        settingsButton = button(Component.empty(), () -> Screens.open(SettingsScreen.create(this))).square();
        settingsButton.setTooltip(Tooltip.create(Component.translatable("buildprint.menu.settings")));

        right.add(settingsButton);
        // The footer is given the popup and the rebuild and close callbacks, and its buttons are
        // then added as normal renderable widgets.
        footer = KitFrame.footer(look, font, navX, this.height - 26, width - 20, left, right, popup,
                this::rebuildWidgets, this::onClose);
        for (AbstractButton b : footer.buttons())
            addRenderableWidget(b);
    }

    /**
     * All buttons are 20 pixels high; this overload leaves position and width at zero for buttons
     * handed to KitFrame.footer.
     */
    private KitButton button(Component label, Runnable action) {
        return new KitButton(look, 0, 0, 0, 20, label, action);
    }

    private KitButton button(Component label, int x, int y, int w, Runnable action) {
        return new KitButton(look, x, y, w, 20, label, action);
    }

    /**
     * A null tip leaves the button without a tooltip.
     */
    private KitButton button(Component label, int x, int y, int w, Runnable action, Component tip) {
        KitButton b = button(label, x, y, w, action);
        if (tip != null)
            b.setTooltip(Tooltip.create(tip));
        return b;
    }

    /**
     * Runs once per client tick; several steps are time-based countdowns, so changing the order
     * changes which state a rebuild sees.
     */
    @Override
    public void tick() {
        super.tick();
        // Publish stays disabled until the preview decode has produced a schematic.
        if (localPublishBtn != null)
            localPublishBtn.active = SchematicPreview.currentSchematic() != null;
        // The banner stays for the ticks set by showBanner and is cleared when the count reaches
        // zero.
        if (loadErrorTicks > 0 && --loadErrorTicks == 0)
            loadError = null;
        // Every 20 ticks, checks whether a local copy of the open listing appeared or vanished,
        // for example a download finishing, and rebuilds so the modal's download button matches.
        if (activePane == Pane.MARKETPLACE && marketDetailOpen != null && ++marketCardCheckTicks >= 20) {
            marketCardCheckTicks = 0;
            if (marketLocalCopy(marketDetailOpen).isPresent() != marketCardHave)
                rebuildWidgets();
        }
        tickAutoPlace();
        if (marketActionStatusTicks > 0 && --marketActionStatusTicks == 0)
            marketActionStatus = null;
        // Debounced search: the fetch fires on the tick the counter reaches zero, 12 ticks after
        // the last keystroke.
        if (activePane == Pane.MARKETPLACE && marketSearchDebounceTicks > 0 && --marketSearchDebounceTicks == 0)
            marketFetch(true);

        // Infinite scroll: once the grid nears the bottom, the next page is requested unless a
        // fetch is running, the last one failed or there is nothing more.
        if (activePane == Pane.MARKETPLACE && marketGrid != null
                && marketError == null && marketHasMore && !marketLoading && marketGrid.nearBottom())
            marketFetch(false);

        if (pendingPaneOrdinal >= 0) {
            Pane requested = Pane.values()[pendingPaneOrdinal];
            pendingPaneOrdinal = -1;
            selectPane(requested);
        }

        // Packs the total loaded count and the count in this world into one number; for example 3
        // loaded with 2 here gives 30002, so a change in either rebuilds the screen.
        int count = SchematicManager.count() * 10000 + hereCount();
        if (lastLoadedCount != -1 && count != lastLoadedCount)
            rebuildWidgets();
        lastLoadedCount = count;

        // Folder polling runs only in FOLDER scope without a search, once every 8 ticks, to limit
        // disk access.
        if (activePane == Pane.LOCAL && localScope == LocalScope.FOLDER
                && (searchQuery == null || searchQuery.isBlank()) && ++watchTick >= 8) {
            watchTick = 0;
            long sig = folderSignature(localDir);
            if (sig != localDirSignature) {
                localDirSignature = sig;
                refreshLocalKeepingSelection();
            }
        }
    }

    /**
     * Sums a hash per entry of name, modification time and size (directories count as 1), so the
     * result does not depend on listing order; 0 means no folder and -1 means the listing failed.
     */
    private static long folderSignature(Path dir) {
        if (dir == null || !Files.isDirectory(dir))
            return 0L;
        long acc = 0L;
        try (Stream<Path> list = Files.list(dir)) {
            for (Path p : list.toList()) {
                long h = p.getFileName().toString().hashCode();
                try {
                    // A failed read of one attribute leaves that part out of the entry's hash but
                    // still counts the entry.
                    h = h * 31 + Files.getLastModifiedTime(p).toMillis();
                } catch (IOException ignored) {
                }
                try {
                    h = h * 31 + (Files.isDirectory(p) ? 1 : Files.size(p));
                } catch (IOException ignored) {
                }
                acc += h;
            }
            return acc;
        } catch (IOException e) {
            return -1L;
        }
    }

    /**
     * Updates the rows after an outside folder change while keeping the same file selected by
     * path.
     */
    private void refreshLocalKeepingSelection() {
        FileRow prev = localList.selected();
        Path prevPath = prev == null ? null : prev.path();
        List<FileRow> rows = recomputeLocalRows();
        localList.setItems(rows);
        if (prevPath != null)
            for (int i = 0; i < rows.size(); i++)
                if (prevPath.equals(rows.get(i).path())) {
                    localList.setSelectedIndex(i);
                    break;
                }
        // Parsed as (selected() == null) != (prev == null): rebuilds only when a selection was
        // gained or lost, or when the folder switched between empty and non-empty, since only
        // those change the widget set.
        if (localList.selected() == null != (prev == null) || emptyBefore != !hasEntries())
            rebuildWidgets();
    }

    /**
     * Builds the Local pane: search box and view switch, three scope buttons, then the file grid
     * and either an empty-folder call to action or the card for the selected file.
     */
    private void initLocal() {
        localPublishBtn = null;
        noDetailRows();
        int y = colInnerTop;

        // The search box leaves VIEW_BTN + 2 pixels on the right for the list/grid switch.
        searchBox = new TextField(font, look, colX, y, colW - VIEW_BTN - 2, 18,
                Component.translatable("buildprint.local.search"), true);
        addViewSwitch(colX + colW - VIEW_BTN, y, () -> ConfigManager.get().localAsList,
                v -> ConfigManager.get().localAsList = v);
        searchBox.setHint(Component.translatable("buildprint.local.search"));
        searchBox.setValue(searchQuery == null ? "" : searchQuery);
        // Returns early when the text equals the stored query; otherwise clears the selection and
        // preview and rebuilds so the grid and card show the search result.
        searchBox.setResponder(s -> {
            if (s.equals(searchQuery))
                return;
            searchQuery = s;
            localList.setSelectedIndex(-1);
            localList.setItems(recomputeLocalRows());
            SchematicPreview.hide();
            currentPreviewPath = null;
            rebuildWidgets();
        });
        addRenderableWidget(searchBox);
        // Focus goes back to the search box after a rebuild when a query is active, so typing
        // continues across rebuilds.
        if (searchQuery != null && !searchQuery.isBlank())
            setInitialFocus(searchBox);

        y += 22;
        int gap = 2;
        Component folderName = Component.translatable("buildprint.local.folder");
        Component recentName = Component.translatable("buildprint.local.recent");
        // segmentWidths returns null when the folder and recent labels plus a 20-pixel favourites
        // icon do not fit in colW.
        int[] sw = segmentWidths(colW, gap, labelNeed(folderName), labelNeed(recentName), SEGMENT_ICON_W);
        boolean folderIcon = sw == null;
        // Fallback: folder and favourites become 20-pixel icon buttons and recent takes the rest,
        // at least 1 pixel.
        if (folderIcon)
            sw = new int[]{SEGMENT_ICON_W, Math.max(1, colW - 2 * SEGMENT_ICON_W - 2 * gap), SEGMENT_ICON_W};
        int sx = colX;
        KitButton folder = scopeButton("buildprint.local.folder", "buildprint.local.folder.tip",
                LocalScope.FOLDER, sx, y, sw[0]);
        if (folderIcon) {
            folder.icon(Icons.FOLDER_BUTTON);
            folder.setMessage(Component.empty());
        }
        addRenderableWidget(folder);
        sx += sw[0] + gap;
        addRenderableWidget(scopeButton("buildprint.local.recent", "buildprint.local.recent.tip",
                LocalScope.RECENT, sx, y, sw[1]));
        sx += sw[1] + gap;
        // Favourites always gets the remaining width up to the column's right edge, so rounding
        // slack from the other segments lands here, and it is always icon-only.
        KitButton favorites = scopeButton("buildprint.local.favorites", "buildprint.local.favorites.tip",
                LocalScope.FAVORITES, sx, y, colX + colW - sx)
                .icon(Icons.BOOKMARK_BUTTON);
        favorites.setMessage(Component.empty()); 
        addRenderableWidget(favorites);
        y += 26;

        localList.setItems(recomputeLocalRows());
        localDirSignature = folderSignature(localDir);
        // Remembered so refreshLocalKeepingSelection can tell when the listing switches between
        // empty and non-empty.
        emptyBefore = !hasEntries();
        cardInPanel = panelW >= LOCAL_CARD_MIN; 

        // Card inside the panel: for panelW 628, cardW = max(220, min(320, 628 × 30 / 100 = 188))
        // = 220, filesW = 628 − 220 − 24 = 384 and cardX = 216 + 384 + 12 = 612.
        if (cardInPanel) {
            int pad = house ? 10 : 12;
            cardW = Math.max(220, Math.min(320, panelW * 30 / 100)); 
            filesW = panelW - cardW - 2 * pad; 
            cardX = panelX + filesW + pad;
            cardTop = contentTop;
            cardBottom = contentBottom - 2;
        } else {
            filesW = panelW;
            cardX = colX;
            cardW = colW;
            cardTop = y;
            cardBottom = colBottom - (house ? 5 : 8);
        }

        localGrid.look(look);
        localGrid.list(ConfigManager.get().localAsList);
        localGrid.sortedBy(localSortShown(), localSortAscending);
        // The grid starts 4 pixels above contentTop and is that much taller, so it fills the panel
        // interior.
        localGrid.setGeometry(panelX, contentTop - 4, filesW, contentBottom - contentTop + 4);
        localGrid.setItems(localList.items(), localList.selectedIndex());

        FileRow sel = localList.selected();
        if (pendingDeletePath != null && (sel == null || !pendingDeletePath.equals(sel.path())))
            pendingDeletePath = null;
        // With no file selected, or with a folder selected, there is no card and no preview.
        if (sel == null || sel.dir()) {
            SchematicPreview.hide();
            currentPreviewPath = null;
            if (emptyFolder()) {
                // Two buttons centred under the empty-state text: each is at most 140 wide, split
                // around the centre of the files area with 4 pixels on each side.
                int bw = Math.min(140, (filesW - 2 * (detailX - panelX) - 8) / 2);
                int cx = panelX + filesW / 2; 
                int by = (contentTop + contentBottom) / 2 + 30;
                addRenderableWidget(button(Component.translatable("buildprint.detail.open_folder"), cx - bw - 4, by, bw,
                        () -> {
                            // The folder is created first so there is something to open; a failure
                            // is ignored and Desktop.open is tried anyway.
                            try {
                                Files.createDirectories(localDir);
                            } catch (IOException ignored) {
                            }
                            Desktop.open(localDir);
                        }));
                addRenderableWidget(button(Component.translatable("buildprint.source.local"), cx + 4, by, bw,
                        this::openFilePicker));
            }
            return;
        }

        previewX = cardX;
        previewY = cardTop;
        previewW = cardW;
        // Preview height: in the panel, 90% of card width but at most half the card height; in the
        // nav column, 72% of width but at most a third of the height; never under 50 before the
        // next cap.
        previewH = cardInPanel
                ? Math.max(50, Math.min(Math.round(cardW * 0.9f), (cardBottom - cardTop) / 2))
                : Math.max(50, Math.min(Math.round(cardW * 0.72f), (cardBottom - cardTop) / 3));

        // CardActions.of sets where the action buttons go from the card bounds and whether they
        // fit in one row.
        CardActions actions = CardActions.of(cardTop, cardBottom);
        int bh = 20, bgap = 3;
        int half = (cardW - bgap) / 2;
        boolean oneRow = actions.oneRow();
        int actionsTop = actions.top();
        // Leaves 4 + 6 + 22 pixels between preview and actions for the name and details; a preview
        // under 24 pixels is dropped entirely.
        previewH = Math.min(previewH, actionsTop - 4 - cardTop - 6 - 22);
        if (previewH < 24)
            previewW = previewH = 0;

        SchematicPreview.setActive(true);
        // Starts the background decode; the card and preview show loading state until it arrives.
        requestPreview(sel.path());

        Component publishTip = Component.translatable(MarketplaceApi.account().isSignedIn()
                ? "buildprint.publish.action.tip" : "buildprint.publish.action.tip_signin");
        Runnable openMaterials = () -> Screens.open(MaterialListScreen.forFile(this, sel.path(), sel.name()));
        // Refused when the pack disallows the marketplace; the screen is only opened otherwise.
        Runnable openPublish = () -> {
            if (Pack.refuse("marketplace"))
                return;
            Screens.open(new PublishScreen(this, sel.path(), SchematicPreview.currentSchematic()));
        };
        KitButton load, materials, publish, delete;
        // One row: Load takes the width left after three 20-pixel icons with 3-pixel gaps (icons =
        // 69), so for cardW 220 Load is 151 wide and the icons start at cardX + 154.
        if (oneRow) {
            int icons = 3 * (bh + bgap);
            int ix = cardX + cardW - icons + bgap;
            load = button(Component.translatable("buildprint.detail.load"), cardX, actionsTop, cardW - icons,
                    this::loadSelectedLocal);
            materials = button(Component.empty(), ix, actionsTop, bh, openMaterials,
                    Component.translatable("buildprint.materials.view")).iconOnly(Icons.VIEW_LIST);
            publish = button(Component.empty(), ix + bh + bgap, actionsTop, bh, openPublish,
                    Component.translatable("buildprint.publish.short").append("\n").append(publishTip))
                    .iconOnly(Icons.SHARE);
            delete = button(Component.empty(), ix + 2 * (bh + bgap), actionsTop, bh,
                    () -> deleteSchematicFile(sel.path()),
                    Component.translatable("buildprint.detail.delete.tip")).iconOnly(Icons.TRASH);
        } else {
            // Stacked layout: Load full width, then materials and publish sharing a row, then
            // Delete full width.
            int row2 = actionsTop + bh + bgap;
            load = button(Component.translatable("buildprint.detail.load"), cardX, actionsTop, cardW,
                    this::loadSelectedLocal);
            materials = button(Component.translatable("buildprint.materials.view"), cardX, row2, half,
                    openMaterials);
            publish = button(Component.translatable("buildprint.publish.short"), cardX + half + bgap, row2,
                    cardW - half - bgap, openPublish, publishTip);
            delete = button(Component.translatable("buildprint.detail.delete"), cardX, row2 + bh + bgap, cardW,
                    () -> deleteSchematicFile((sel.path())),
                    Component.translatable("buildprint.detail.delete.tip"));
        }

        // Delete asks for confirmation before its action runs.
        delete.confirm(Component.translatable("buildprint.detail.delete_confirm"));
        // Starts disabled; tick enables it once the preview has decoded.
        publish.active = false;
        localPublishBtn = publish;

        // In the house look Load is drawn as a permanently chosen toggle.
        if (house)
            load.chosen(() -> true).toggle();
        localActionsTop = actionsTop;

        addRenderableWidget(load);
        addRenderableWidget(materials);
        addRenderableWidget(publish);
        addRenderableWidget(delete);
    }

    /**
     * A build owned by a sync session goes through SyncRemoveScreen instead of being removed
     * directly.
     */
    private void removeLoaded(LoadedSchematic sel) {
        if (SyncManager.sessionOwning(sel) != null) {
            Screens.open(new SyncRemoveScreen(this, sel, SyncRemoveScreen.Mode.REMOVE));
            return;
        }
        SchematicManager.remove(sel.id());
        loadedList.setSelectedIndex(-1);
        persistAndRebuild();
    }

    /**
     * deleteIfExists reports success even when the file was already gone; afterwards the selection
     * and preview are cleared whatever happened.
     */
    private void deleteSchematicFile(Path path) {
        try {
            Files.deleteIfExists(path);

            SchematicMetaCache.forget(path);
            BuildprintClient.VOICE
                    .info("buildprint.deleted.ok", path.getFileName().toString())
                    .send();
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Failed to delete schematic {}", path, e);
            BuildprintClient.VOICE
                    .error("buildprint.deleted.error", path.getFileName().toString())
                    .send();
        }
        SchematicPreview.hide();
        currentPreviewPath = null;
        pendingDeletePath = null;
        localList.setSelectedIndex(-1);
        // Taking the signature now means the next poll sees no change and does not rebuild a
        // second time.
        localDirSignature = folderSignature(localDir); 
        rebuildWidgets();
    }

    /**
     * The value is captured when the button is built; clicking stores the opposite, saves the
     * config and rebuilds so both the button and the grid switch.
     */
    private void addViewSwitch(int x, int y, BooleanSupplier asList, Consumer<Boolean> set) {
        boolean list = asList.getAsBoolean();
        addRenderableWidget(KitButton.viewSwitch(look, x, y, VIEW_BTN, list, () -> {
            set.accept(!list);
            ConfigManager.save();
            rebuildWidgets();
        }));
    }

    /**
     * Changing scope commits pending edits, clears the search, returns to the library root and
     * drops the selection.
     */
    private KitButton scopeButton(String key, String tipKey, LocalScope scope, int x, int y, int w) {
        KitButton b = button(Component.translatable(key), x, y, w, () -> {
            commitEdits();
            localScope = scope;
            searchQuery = "";
            localDir = SchematicLibrary.rootDir();
            localList.setSelectedIndex(-1);
            rebuildWidgets();
        }, Component.translatable(tipKey));
        b.chosen(() -> localScope == scope);
        return b;
    }

    /**
     * Builds the marketplace sidebar (search, sort, picked filter, categories) and the grid; the
     * modal is rebuilt on top when a listing is open.
     */
    private void initMarketplace() {
        marketModalWidgets.clear();

        ensureMarketFacets();

        int y = colInnerTop;
        marketSearchBox = new TextField(font, look, colX, y, colW - VIEW_BTN - 2, 18,
                Component.translatable("buildprint.market.search"), true);
        addViewSwitch(colX + colW - VIEW_BTN, y, () -> ConfigManager.get().marketAsList,
                v -> ConfigManager.get().marketAsList = v);
        marketSearchBox.setHint(Component.translatable("buildprint.market.search"));
        marketSearchBox.setValue(marketSearchQuery == null ? "" : marketSearchQuery);
        // The responder only stores the query and arms the 12-tick debounce; tick does the fetch.
        marketSearchBox.setResponder(s -> {
            marketSearchQuery = s;
            marketSearchDebounceTicks = 12;
        });
        addRenderableWidget(marketSearchBox);

        y += 24;

        marketSortLabelY = y;
        y += 13;
        addMarketSort(y);
        y += 22;

        // Toggling picked-only refetches from the first page at once.
        addRenderableWidget(button(Component.translatable("buildprint.market.picked_only"), colX, y, colW, () -> {
            marketPicked = !marketPicked;
            marketFetch(true);
        }, Component.translatable("buildprint.market.picked_only.tip")).chosen(() -> marketPicked).toggle());
        y += 26;

        marketCategoryLabelY = y;
        y += 13;
        // Category rows and their selection are refreshed before layoutMarketCategories sizes the
        // list.
        refreshMarketCategories();
        marketCategoryListY = y;
        layoutMarketCategories();

        marketGrid.setGeometry(panelX, contentTop - 8, panelW, contentBottom - contentTop + 8);
        marketGrid.setItems(marketItems);

        // Fetches when there is nothing to show and no fetch running, or when the results are more
        // than 30 minutes old.
        if ((marketItems.isEmpty() && !marketLoading)
                || System.currentTimeMillis() - marketStartedAt > MARKET_STALE_MS)
            marketFetch(true);

        // The modal is rebuilt after every rebuild because its widgets were cleared with the
        // others.
        if (marketDetailOpen != null)
            initMarketModal(marketDetailOpen);
    }

    /**
     * Reserves 13 pixels at the bottom of the column for the mods line, but only when that line is
     * needed and at least 18 pixels of category list would remain above it.
     */
    private void layoutMarketCategories() {
        int bottom = colBottom - (house ? 5 : 8);
        boolean line = (marketModsAuto || marketAnyMods)
                && bottom - 13 >= marketCategoryListY + 18;
        marketModsLineY = line ? bottom - 9 : -1;
        if (line)
            bottom -= 13;
        marketCategoryList.setGeometry(colX, marketCategoryListY, colW,
                Math.max(18, bottom - marketCategoryListY), 18);
    }

    /**
     * Returns null when no line was laid out; with any-mods on it offers to hide them again,
     * otherwise it reports the hidden count, and with nothing hidden it returns null.
     */
    private String marketModsLine() {
        if (marketModsLineY < 0)
            return null;
        if (marketAnyMods)
            return tr("buildprint.market.mods.hide");
        if (marketModsHidden <= 0)
            return null;
        return Component.translatable("buildprint.market.mods.hidden", marketModsHidden).getString();
    }

    /**
     * Hit area spans the drawn text width, capped at colW, from 2 pixels above to 10 below the
     * baseline.
     */
    private boolean overMarketModsLine(double mx, double my) {
        String line = marketModsLine();
        return line != null && mx >= colX && mx < colX + Math.min(colW, font.width(line))
                && my >= marketModsLineY - 2 && my < marketModsLineY + 10;
    }

    /**
     * Facets are requested again because their counts depend on the any-mods flag, then the
     * listing restarts from the first page.
     */
    private void toggleMarketAnyMods() {
        marketAnyMods = !marketAnyMods;
        marketFacetsRequested = false;
        ensureMarketFacets();
        marketFetch(true);
    }

    /**
     * The order is the button order in addMarketSort, where the last entry can turn into a heart
     * icon.
     */
    private static final String[] MARKET_SORTS = {"new", "popular", "liked"};

    /**
     * Width of a segment shown as an icon only.
     */
    private static final int SEGMENT_ICON_W = 20;

    private static final int MARKET_MODAL_MAX_W = 520;

    private static final int MARKET_MODAL_MAX_H = 460;

    private static final int MARKET_MODAL_HEADER_H = 22;

    /**
     * The modal shows at most 6 tags, each cut to 18 characters, and descriptions up to 400
     * characters over at most 10 lines.
     */
    private static final int MARKET_MAX_TAGS_SHOWN = 6;

    private static final int MARKET_MAX_TAG_CHARS = 18;

    private static final int MARKET_MAX_DESC_CHARS = 400;

    private static final int MARKET_MAX_DESC_LINES = 10;

    /**
     * ARGB colours for tag chips and the liked count.
     */
    private static final int CHIP_BG = 0x4A4A7DBF;
    private static final int CHIP_BORDER = 0x664A7DBF;
    private static final int LIKE_COUNT = 0xFFE05050;

    /**
     * ARGB fills for the green success and red error banners.
     */
    private static final int BANNER_GOOD_BG = 0xE61A401A, BANNER_BAD_BG = 0xE6401A1A;
    private int marketModalViewportH;
    private int marketModalTitleY, marketModalBodyY;

    /**
     * Three fallbacks for narrow columns: all three labels, then the third as a heart icon, then a
     * single button that cycles to the next sort.
     */
    private void addMarketSort(int y) {
        int gap = 2;
        Component[] names = new Component[MARKET_SORTS.length];
        for (int i = 0; i < names.length; i++)
            names[i] = Component.translatable("buildprint.market.sort." + MARKET_SORTS[i]);

        int[] sw = segmentWidths(colW, gap,
                labelNeed(names[0]), labelNeed(names[1]), labelNeed(names[2]));
        boolean heart = false;
        if (sw == null) {

            sw = segmentWidths(colW, gap, labelNeed(names[0]), labelNeed(names[1]), SEGMENT_ICON_W);
            heart = sw != null;
        }
        if (sw == null) {

            // A sort not in MARKET_SORTS, such as one set by a grid header, gives -1 and is shown
            // as the first entry.
            int at = Math.max(0, Arrays.asList(MARKET_SORTS).indexOf(marketSort));
            String next = MARKET_SORTS[(at + 1) % MARKET_SORTS.length];
            addRenderableWidget(button(names[at], colX, y, colW, () -> setMarketSort(next),
                    Component.translatable("buildprint.market.sort.next", names[(at + 1) % names.length])));
            return;
        }
        int x = colX;
        for (int i = 0; i < MARKET_SORTS.length; i++) {
            // The last segment runs to the column's right edge, absorbing leftover pixels from
            // segmentWidths.
            int w = i == MARKET_SORTS.length - 1 ? (colX + colW - x) : sw[i];
            KitButton b = marketSortButton(names[i], MARKET_SORTS[i], x, y, w);
            if (heart && i == MARKET_SORTS.length - 1) {
                b.icon(Icons.HEART_BUTTON);
                b.setMessage(Component.empty());
                b.setTooltip(Tooltip.create(names[i]));
            }
            addRenderableWidget(b);
            x += w + gap;
        }
    }

    private KitButton marketSortButton(Component label, String sort, int x, int y, int w) {
        return button(label, x, y, w, () -> setMarketSort(sort))
                .chosen(() -> marketSort.equals(sort));
    }

    /**
     * Clears the grid's own column sort so the server order shows, then refetches and rebuilds so
     * the chosen button highlights.
     */
    private void setMarketSort(String sort) {
        marketSort = sort;

        marketGrid.clearClientSort();
        marketFetch(true);
        rebuildWidgets();
    }

    /**
     * Text width plus 10 pixels of button padding.
     */
    private int labelNeed(Component label) {
        return font.width(label) + 10;
    }

    /**
     * Worked example: avail 184, gap 2, needs 50, 60 and 20 give sum 134, extra (184 − 134) / 3 =
     * 16, so widths 66, 76 and 36; the 2 pixels lost to division are picked up by the last segment
     * at the call sites.
     */
    private static int[] segmentWidths(int avail, int gap, int... needs) {
        int sum = (needs.length - 1) * gap;
        for (int n : needs)
            sum += n;
        if (sum > avail)
            return null;
        int extra = (avail - sum) / needs.length;
        int[] out = new int[needs.length];
        for (int i = 0; i < needs.length; i++)
            out[i] = needs[i] + extra;
        return out;
    }

    /**
     * The selection follows marketCategory by value; null matches the "All" row, and a value not
     * present leaves nothing selected.
     */
    private void refreshMarketCategories() {
        List<CategoryRow> rows = buildCategoryRows();
        marketCategoryList.setItems(rows);
        int sel = -1;
        for (int i = 0; i < rows.size(); i++)
            if (Objects.equals(rows.get(i).value(), marketCategory)) {
                sel = i;
                break;
            }
        marketCategoryList.setSelectedIndex(sel);
    }

    /**
     * The first row has a null value for "All" and shows marketAllCount; one row per facet
     * follows, labelled with its value.
     */
    private List<CategoryRow> buildCategoryRows() {
        List<CategoryRow> rows = new ArrayList<>();
        rows.add(new CategoryRow(null, tr("buildprint.market.category.all"), marketAllCount));
        for (Facets.Facet f : marketCategoryFacets)
            rows.add(new CategoryRow(f.value, f.value, f.count));
        return rows;
    }

    /**
     * Preview height cap for renderMarketModalBody, set by initMarketModal; the initial value
     * means no cap.
     */
    private int marketPreviewMaxH = Integer.MAX_VALUE;
    private int marketModalFooterY;

    private static final int MARKET_MODAL_SMALL_H = 300;
    private static final int MARKET_MODAL_SMALL_MAX_W = 480;
    private static final int MARKET_BUTTON_MIN_W = 60;

    /**
     * Sizes the modal, measures the body by running renderMarketModalBody with a null context,
     * shrinks the modal to fit short content, then adds the footer buttons.
     */
    private void initMarketModal(Listing sel) {

        ThumbnailCache.prioritize(sel.previewUrls);
        // Windows narrower than 400 or shorter than 300 get a small modal with tighter margins and
        // header.
        boolean small = this.width < 400 || this.height < 300;
        int margin = small ? 6 : 20;
        // For width 854 the normal width is max(360, min(520, 854 × 55 / 100 = 469)) = 469.
        int mw = small ? Math.min(this.width - 2 * margin, MARKET_MODAL_SMALL_MAX_W)
                : Math.max(360, Math.min(MARKET_MODAL_MAX_W, this.width * 55 / 100));
        int mh = small ? this.height - 2 * margin : Math.min(this.height - 2 * margin, MARKET_MODAL_MAX_H);
        int pad = modalPad();
        int innerW = mw - 2 * pad;
        int top = small ? 8 : 12, headerH = small ? 18 : MARKET_MODAL_HEADER_H, bottom = small ? 8 : 12;

        // Three footer buttons fit in one row when each can be at least 60 wide with two 4-pixel
        // gaps, so the inner width must be at least 188.
        boolean oneRow = innerW >= 3 * MARKET_BUTTON_MIN_W + 8;
        int footerH = oneRow ? 20 : (2 * 20 + 4);
        int viewportH = Math.max(20, mh - top - headerH - 6 - footerH - bottom);

        // The preview may take at most two thirds of the viewport on small modals and half on
        // normal ones, but never less than 48.
        marketPreviewMaxH = Math.max(48, small ? viewportH * 2 / 3 : viewportH / 2);

        // The first bounds are only for measuring; the final bounds are set again once the modal
        // position is known.
        marketModalView.setBounds(0, 0, mw, viewportH, pad, 0, 4);
        marketModalBodyW = marketModalView.layout(w -> renderMarketModalBody(null, sel, 0, 0, w, 0, 0));

        // When the body fits without scrolling, the modal loses the unused height, so short
        // listings get a shorter dialog.
        if (!small && !marketModalView.scrolls()) {
            int need = renderMarketModalBody(null, sel, 0, 0, marketModalBodyW, 0, 0) + 4;
            if (need < viewportH) {
                mh -= viewportH - need;
                viewportH = need;
            }
        }
        marketModalX = (this.width - mw) / 2;
        marketModalY = (this.height - mh) / 2;
        marketModalW = mw;
        marketModalH = mh;
        marketModalViewportH = viewportH;
        marketModalTitleY = marketModalY + top;
        marketModalBodyY = marketModalTitleY + headerH;

        marketModalView.setBounds(marketModalX, marketModalBodyY, mw, viewportH, pad, 0, 4);
        int innerX = marketModalX + pad;
        // The footer starts 6 pixels below the viewport; the separator rule is drawn 3 pixels
        // above it.
        int y = marketModalBodyY + viewportH + 6;
        marketModalFooterY = y - 3;

        boolean have = marketLocalCopy(sel).isPresent();
        marketCardHave = have;
        boolean busy = MARKET_IN_FLIGHT.contains(sel.slug);
        Component download = Component.translatable(have ? "buildprint.market.downloaded"
                : busy ? "buildprint.market.downloading" : "buildprint.market.download");
        Component place = Component.translatable("buildprint.market.place");
        Component close = Component.translatable("buildprint.market.close");
        if (oneRow) {
            int bw = (innerW - 8) / 3;

            // Download is disabled when a current local copy exists or a download of this slug is
            // already running.
            addModalWidget(button(download, innerX, y, bw, () -> onMarketDownloadClicked(sel))).active = !have && !busy;
            addModalWidget(button(place, innerX + bw + 4, y, bw, () -> onMarketPlaceClicked(sel)));
            addModalWidget(button(close, innerX + innerW - bw, y, bw, () -> {
                marketDetailOpen = null;
                rebuildWidgets();
            }));
            return;
        }
        int half = (innerW - 4) / 2;
        addModalWidget(button(download, innerX, y, half, () -> onMarketDownloadClicked(sel))).active = !have && !busy;
        addModalWidget(button(place, innerX + half + 4, y, innerW - half - 4, () -> onMarketPlaceClicked(sel)));
        y += 24;
        addModalWidget(button(close, innerX, y, innerW, () -> {
            marketDetailOpen = null;
            rebuildWidgets();
        }));
    }

    /**
     * When signed out, sign-in is requested and the vote is retried afterwards; the busy flag
     * stops double votes while a request is in flight.
     */
    private void onLikeClicked(Listing sel) {
        if (!MarketplaceApi.account().isSignedIn()) {
            MarketplaceApi.account().requireSignedIn(this, () -> onLikeClicked(sel));
            return;
        }
        if (marketVoteBusy)
            return;
        marketVoteBusy = true;
        rebuildWidgets();

        // Clicking again on a liked listing sends "none", so the button toggles between like and
        // no vote.
        String value = "like".equals(sel.myVote) ? "none" : "like";
        // Completes on the client thread; on success the returned listing replaces the cached one,
        // otherwise a failure status shows for 60 ticks.
        MarketplaceApi.vote(sel.slug, value).whenCompleteAsync((updated, err) -> {
            marketVoteBusy = false;
            if (err == null && updated != null)
                replaceListing(updated);
            else {
                marketActionStatus = Component.translatable("buildprint.market.vote_failed").getString();
                marketActionDone = false;
                marketActionStatusTicks = 60;
            }
            rebuildWidgets();
        }, Minecraft.getInstance()::execute);
    }

    /**
     * Swaps in the listing with the same slug, refreshes the grid with a copy of the list, and
     * updates the open modal when it shows that listing.
     */
    private void replaceListing(Listing updated) {
        if (updated == null || updated.slug == null)
            return;
        for (int i = 0; i < marketItems.size(); i++)
            if (updated.slug.equals(marketItems.get(i).slug)) {
                marketItems.set(i, updated);
                break;
            }
        if (marketGrid != null)
            marketGrid.setItems(new ArrayList<>(marketItems));
        if (marketDetailOpen != null && updated.slug.equals(marketDetailOpen.slug))
            marketDetailOpen = updated;
    }

    /**
     * Fetches a fresh copy of one listing for current counts; a failure leaves the cached listing
     * as it is.
     */
    private void refreshOpenListing(String slug) {
        MarketplaceApi.listing(slug).whenCompleteAsync((fresh, err) -> {
            if (err == null && fresh != null) {
                replaceListing(fresh);
                rebuildWidgets();
            }
        }, Minecraft.getInstance()::execute);
    }

    /**
     * With a null context nothing is drawn and only the height is computed; the return value is
     * the y just below the last line, which initMarketModal uses to size the modal.
     */
    private int renderMarketModalBody(Gfx ctx, Listing sel, int x, int y, int w, int mouseX, int mouseY) {
        int body = w;
        // The preview is 16:9 of the body width; when capped the image narrows and centres, for
        // example w 440 gives 248, a cap of 150 gives w = 267 and x moves right by 86.
        int previewH = Math.round(body * 9f / 16f);
        if (previewH > marketPreviewMaxH) {
            previewH = marketPreviewMaxH;
            w = Math.min(body, Math.round(previewH * 16f / 9f));
            x += (body - w) / 2;
        }
        // The left edge of the full body width, restored after the preview for the text below.
        int bodyX = x - (body - w) / 2;

        if (ctx != null) {
            ctx.fill(x, y, x + w, y + previewH, house ? 0xFF1A1E26 : 0xFF2B2F38);
            Draw.outline(ctx, x, y, w, previewH, house ? 0xFF000000 : 0xFF373737);

            List<String> urls = sel.previewUrls;
            // The first full preview URL is used, or the single previewUrl when there is no list.
            String url = urls == null || urls.isEmpty() ? sel.previewUrl : urls.get(0);

            boolean overPreview = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + previewH;
            // Hovering scrubs through previews: for 3 URLs, w 300 and the mouse 250 pixels in, the
            // index is (int)(250 / 300 × 3) = 2, then clamped to the list.
            int active = 0;
            if (overPreview && urls != null && urls.size() > 1) {
                active = (int) ((double) (mouseX - x) / w * urls.size());
                active = Math.max(0, Math.min(urls.size() - 1, active));
                url = urls.get(active);
            }
            Identifier tex = url == null ? null : ThumbnailCache.get(url);

            // While the full image is not cached, the card-size image at the same index is used,
            // then the first full image.
            List<String> small = sel.cardUrls();
            if (tex == null && small != urls && small != null && active < small.size())
                tex = ThumbnailCache.get(small.get(active));

            if (tex == null && active != 0 && urls != null && !urls.isEmpty())
                tex = ThumbnailCache.get(urls.get(0));
            if (tex != null) {
                int ix = x + 1, iy = y + 1;
                int iw = w - 2, ih = previewH - 2;
                int[] size = ThumbnailCache.size(tex);
                // Fits the texture inside the frame keeping its aspect ratio and centres it;
                // without a known size it fills the frame.
                if (size != null && size[0] > 0 && size[1] > 0) {
                    double scale = Math.min((double) iw / size[0], (double) ih / size[1]);
                    int dw = Math.max(1, (int) Math.round(size[0] * scale));
                    int dh = Math.max(1, (int) Math.round(size[1] * scale));
                    ix += (iw - dw) / 2;
                    iy += (ih - dh) / 2;
                    iw = dw;
                    ih = dh;
                }
                GuiSprites.textureScaled(ctx, tex, ix, iy, iw, ih, 0, 0, 1, 1, 1, 1);
            } else {
                // Only a listing with no preview URL at all is logged; a URL that is still loading
                // just shows the placeholder text.
                if (url == null)
                    warnOnceNoPreview(sel);
                String s = Component.translatable("buildprint.market.no_preview").getString();
                ctx.text(font, s, x + w / 2 - font.width(s) / 2, y + previewH / 2 - font.lineHeight / 2,
                        cDim(), shadow());
            }

            // One dot per preview image, the active one opaque, centred 4 pixels above the bottom
            // of the preview.
            if (urls != null && urls.size() > 1) {
                int n = urls.size(), dot = 4, gap = 3;
                int total = n * dot + (n - 1) * gap;
                int dx = x + (w - total) / 2, dy = y + previewH - dot - 4;
                for (int i = 0; i < n; i++) {
                    ctx.fill(dx, dy, dx + dot, dy + dot, i == active ? 0xFFFFFFFF : 0x66FFFFFF);
                    dx += dot + gap;
                }
            }
        }
        x = bodyX;
        w = body;

        int cy = y + previewH + 8;

        String fmt = sel.format == null ? "?" : sel.format;
        String cat = sel.category == null || sel.category.isBlank() ? tr("buildprint.market.category.none")
                : sanitizeMarketText(sel.category);
        // Size reads "?" unless all three dimensions are present; block count uses grouped digits,
        // as in 12,345.
        String size = (sel.sizeX == null || sel.sizeY == null || sel.sizeZ == null) ? "?"
                : sel.sizeX + "×" + sel.sizeY + "×" + sel.sizeZ;
        String blocks = sel.blockCount == null ? "?" : String.format(Locale.ROOT, "%,d", sel.blockCount);

        String author = sel.author == null || sel.author.isBlank() ? "" : sanitizeMarketText(sel.author);
        List<String[]> facts = new ArrayList<>();
        facts.add(new String[]{tr("buildprint.market.format"), fmt});
        facts.add(new String[]{tr("buildprint.market.category_row"), cat});
        facts.add(new String[]{tr("buildprint.market.size"), size});
        facts.add(new String[]{tr("buildprint.market.blocks"), blocks});
        // The author row is added only when the author is present and not blank.
        if (!author.isEmpty())
            facts.add(new String[]{tr("buildprint.market.by"), author});
        cy = factGrid(ctx, facts, x, cy, w);

        cy = statsLine(ctx, sel, x, cy, mouseX, mouseY);

        if (sel.tags != null && !sel.tags.isEmpty()) {
            cy += 3;
            cy = layoutTagChips(ctx, sel.tags, x, cy, w);
        }

        // Descriptions longer than 400 characters are cut with an ellipsis, then wrapped to at
        // most 10 lines.
        String desc = sanitizeMarketText(sel.description);
        if (!desc.isEmpty()) {
            if (desc.length() > MARKET_MAX_DESC_CHARS)
                desc = desc.substring(0, MARKET_MAX_DESC_CHARS) + "…";
            cy += 5;
            for (String line : Text.wrap(font, desc, w, MARKET_MAX_DESC_LINES)) {
                if (ctx != null)
                    ctx.text(font, line, x, cy, cText(), shadow());
                cy += Text.lineStep(font);
            }
        }
        return cy;
    }

    /**
     * Lays out at most 6 tag chips left to right, wrapping to a new row when a chip would pass the
     * right edge, then a "+N" chip for the rest; returns the bottom of the last row.
     */
    private int layoutTagChips(Gfx ctx, List<String> tags, int x, int y, int w) {
        int cx = x, rowH = 14, gap = 4;
        int shown = Math.min(tags.size(), MARKET_MAX_TAGS_SHOWN);
        for (int i = 0; i < shown; i++) {
            String t = chipLabel(tags.get(i));
            // Tags that clean to empty are skipped without taking a slot in the row.
            if (t.isEmpty())
                continue;
            if (font.width(t) + 8 > w)
                t = Text.trim(font, t, w - 8);
            int tw = font.width(t) + 8;
            // A chip wraps only when it is not first in its row, so a single wide chip is trimmed
            // rather than wrapped forever.
            if (cx > x && cx + tw > x + w) {
                cx = x;
                y += rowH + gap;
            }
            if (ctx != null) {
                ctx.fill(cx, y, cx + tw, y + rowH, CHIP_BG);
                ctx.fill(cx, y, cx + tw, y + 1, CHIP_BORDER);
                ctx.text(font, t, cx + 4, y + 3, cText(), shadow());
            }
            cx += tw + gap;
        }
        if (tags.size() > shown) {
            String more = "+" + (tags.size() - shown);
            int tw = font.width(more) + 8;
            if (cx > x && cx + tw > x + w) {
                cx = x;
                y += rowH + gap;
            }
            if (ctx != null) {
                ctx.fill(cx, y, cx + tw, y + rowH, CHIP_BG);
                ctx.text(font, more, cx + 4, y + 3, cDim(), shadow());
            }
        }
        return y + rowH;
    }

    /**
     * Cleans the text and cuts it to 18 characters including the ellipsis, so a 25-character tag
     * becomes 17 characters plus "…".
     */
    private static String chipLabel(String raw) {
        String t = sanitizeMarketText(raw);
        return t.length() > MARKET_MAX_TAG_CHARS ? t.substring(0, MARKET_MAX_TAG_CHARS - 1) + "…" : t;
    }

    /**
     * Static, so the missing-preview warning is logged only once per class load however many
     * listings lack previews.
     */
    private static final AtomicBoolean WARNED_NO_PREVIEW = new AtomicBoolean();

    private static void warnOnceNoPreview(Listing sel) {
        if (WARNED_NO_PREVIEW.compareAndSet(false, true))
            Buildprint.LOGGER.warn(
                    "BuildPrint: marketplace listing {} has no preview_url/preview_urls at all", sel.slug);
    }

    private static String sanitizeMarketText(String s) {
        return MarketplaceText.sanitize(s);
    }

    /**
     * Registers the widget for input and records it so renderMarketModal draws it over the scrim.
     */
    private <T extends AbstractWidget> T addModalWidget(T w) {
        addWidget(w);
        marketModalWidgets.add(w);
        return w;
    }

    /**
     * The label follows the account state; signed in, clicking opens a menu with an info row and a
     * sign-out row, otherwise sign-in starts and the screen rebuilds when it completes.
     */
    private KitButton accountButton() {
        Component label = switch (MarketplaceApi.account().state()) {
            case SIGNED_IN -> Component.translatable("buildprint.account.signed_in_as",
                    Text.trim(font, MarketplaceApi.account().displayName(), 120));
            case LINKING -> Component.translatable("buildprint.account.signing_in");
            case SIGNED_OUT -> Component.translatable("buildprint.account.signin");
        };
        // One-element holder so the click lambda can reach the button it belongs to and anchor the
        // popup at it.
        KitButton[] self = new KitButton[1];
        KitButton b = button(label, () -> {
            TelraRioAccount account = MarketplaceApi.account();
            if (account.isSignedIn()) {
                var at = self[0];
                popup.open(at.getX(), at.getY(), at.getWidth(), at.getHeight(), List.of(
                        new PopupList.Item(
                                Component.translatable("buildprint.account.signed_in_as", account.displayName()),
                                Component.translatable("buildprint.account.signed_in_hint")),
                        new PopupList.Item(Component.translatable("buildprint.account.signout"))), -1, i -> {
                    // Index 0 is the informational signed-in row, so only index 1 does anything.
                    if (i == 1) {
                        account.signOut();
                        rebuildWidgets();
                    }
                });
                return;
            }
            BuildprintScreen screen = this;
            account.requireSignedIn(this, screen::rebuildWidgets);
        });
        self[0] = b;
        b.setTooltip(Tooltip.create(Component.translatable("buildprint.account.why")));
        return b;
    }

    private int modalPad() {
        return KitFrame.inset(look);
    }

    /**
     * Package-visible way to run rebuildWidgets.
     */
    void refresh() {
        rebuildWidgets();
    }

    /**
     * Puts the published listing first, dropping any older copy with the same slug, and opens it
     * in the marketplace modal.
     */
    void showPublishedListing(Listing published) {
        if (published == null)
            return;
        marketItems.removeIf(l -> published.slug.equals(l.slug));
        marketItems.add(0, published);
        if (marketGrid != null)
            marketGrid.setItems(new ArrayList<>(marketItems));

        activePane = Pane.MARKETPLACE;
        marketDetailOpen = published;
        rebuildWidgets();
    }

    /**
     * Unshared builds get a start-sharing button that needs a source file and build-together on;
     * shared builds get invite and stop-sharing buttons side by side.
     */
    private void addSyncButtons(LoadedSchematic sel, int x, int y, int w) {
        SyncManager.Connection shared = SyncManager.sessionFor(sel);
        if (shared == null) {
            KitButton start = button(Component.translatable("buildprint.sync.start_with"), x, y, w,
                    () -> Screens.open(new SyncStartScreen(this, sel)),
                    Component.translatable(sel.sourcePath() == null
                            ? "buildprint.sync.needs_file.tip" : "buildprint.sync.start_with.tip"));
            start.active = sel.sourcePath() != null && Pack.buildTogether();
            if (!Pack.buildTogether())
                start.setTooltip(Tooltip.create(Pack.offTip("build_together")));
            addDetail(start);
            return;
        }
        int half = (w - 4) / 2;
        addDetail(button(Component.translatable("buildprint.sync.share_invite"), x, y, half,
                () -> Screens.open(new SyncScreen(this, shared)),
                Component.translatable("buildprint.sync.share_invite.tip")));
        addDetail(button(Component.translatable("buildprint.sync.unshare_this"), x + half + 4, y, w - half - 4,
                () -> Screens.open(new SyncRemoveScreen(this, sel, SyncRemoveScreen.Mode.STOP_SHARING)),
                Component.translatable(SyncManager.isLastBuild(sel) && shared.canEnd()
                        ? "buildprint.sync.unshare_this.tip" : "buildprint.sync.unshare_this.tip_one")));
    }

    /**
     * Requests facets once until the flag is cleared; the response is dropped when the any-mods
     * flag changed while it was in flight, because its counts would then be for the other mode.
     */
    private void ensureMarketFacets() {
        if (marketFacetsRequested)
            return;
        marketFacetsRequested = true;
        boolean anyMods = marketAnyMods;
        MarketplaceApi.facets(anyMods).whenCompleteAsync((f, err) -> {

            if (f == null || f.categories == null || anyMods != marketAnyMods)
                return;
            List<Facets.Facet> cats = new ArrayList<>();
            for (Facets.Facet fac : f.categories)
                if (fac.value != null && !fac.value.isBlank())
                    cats.add(fac); 

            marketCategoryFacets = cats;

            // A selected category that no longer exists among the facets is cleared and the
            // listing refetched unfiltered.
            if (marketCategory != null && cats.stream().noneMatch(c -> marketCategory.equals(c.value))) {
                marketCategory = null;
                marketFetch(true);
            }
            if (marketCategoryList != null)
                refreshMarketCategories();
        }, Minecraft.getInstance()::execute);
    }

    /**
     * Clears the facet flag so both facets and the first page are requested again.
     */
    private void marketRefresh() {

        marketFacetsRequested = false;
        ensureMarketFacets();
        marketFetch(true);
    }

    /**
     * With reset, starts a new query: offset 0, more pages assumed, a new generation and an empty
     * list; without reset it asks for the next page unless one is in flight or none remain.
     */
    private void marketFetch(boolean reset) {
        if (reset) {
            marketOffset = 0;
            marketHasMore = true;
            marketLoading = false;
            marketFetchGen++;
            marketStartedAt = System.currentTimeMillis();
            marketItems.clear();
            if (marketGrid != null)
                marketGrid.setItems(marketItems);
        }
        if (marketLoading || !marketHasMore)
            return;
        marketLoading = true;
        marketError = null;
        // The generation captured here is checked by the callback, so a response for an earlier
        // query is ignored.
        int gen = marketFetchGen;
        MarketplaceApi
                .browse(marketSearchQuery, marketCategory, marketSort, marketOffset,
                        marketGrid != null ? marketGrid.pageSize() : 24, marketAnyMods, marketPicked)
                .whenCompleteAsync((page, err) -> {
                    if (gen != marketFetchGen)
                        return;
                    marketLoading = false;
                    if (err != null || page == null) {
                        marketError = Component.translatable("buildprint.market.error").getString();
                        return;
                    }
                    marketItems.addAll(page.items);
                    marketOffset += page.items.size();
                    marketTotal = page.total;
                    // The mods counts come only from the first page of a query; a change in the
                    // auto flag re-lays out the category list to add or remove the mods line.
                    if (page.offset == 0) {
                        boolean wasAuto = marketModsAuto;
                        marketModsAuto = page.modsAuto;
                        marketModsHidden = page.modsHidden;
                        if (wasAuto != marketModsAuto && marketCategoryList != null)
                            layoutMarketCategories();
                    }

                    // More pages remain until a page is empty or the offset reaches the total;
                    // with a total of 50 and pages of 24, offset 48 still fetches, and offset 50
                    // stops.
                    marketHasMore = !page.items.isEmpty() && marketOffset < page.total;
                    // The "All" count is updated only from queries without a search or category,
                    // so filtered totals never show on that row.
                    if ((marketSearchQuery == null || marketSearchQuery.isBlank()) && marketCategory == null) {
                        marketAllCount = page.total;
                        if (marketCategoryList != null)
                            refreshMarketCategories();
                    }
                    if (marketGrid != null)
                        marketGrid.setItems(new ArrayList<>(marketItems));
                }, Minecraft.getInstance()::execute);
    }

    private void onMarketDownloadClicked(Listing item) {
        marketDownloadTo(item, null);
    }

    /**
     * With onPlaced set, Place downloads if needed, loads the file into the world, closes this
     * screen if it is still showing, and passes the build on; otherwise it loads and switches to
     * the Loaded pane.
     */
    private void onMarketPlaceClicked(Listing item) {
        if (onPlaced != null) {
            Consumer<LoadedSchematic> then = onPlaced;
            marketDownloadTo(item, path -> SchematicLoader.loadIntoWorld(path, ls -> {
                if (Screens.current() == this)
                    onClose();
                then.accept(ls);
            }, this::showLoadError));
            return;
        }
        marketDownloadTo(item, path -> SchematicLoader.loadIntoWorld(path,
                this::onLoadedIntoWorld, this::showLoadError));
        marketDetailOpen = null;
        activePane = Pane.LOADED;
        rebuildWidgets();
    }

    /**
     * Slugs with a download in flight; a concurrent set so a second click on the same listing is
     * ignored until the first download ends.
     */
    private static final Set<String> MARKET_IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Detail width from which the Loaded pane uses the side column layout instead of a preview
     * band.
     */
    private static final int SIDE_MIN = 560; 
    /**
     * Top of the current group's rows and of its last row; lastRowTop of -1 means the next row
     * needs no separating rule.
     */
    private int groupTop, lastRowTop;
    /**
     * Left edge and width of the current group of detail rows, plus the label width used in the
     * side layout.
     */
    private int gX, gW, labelRoom;
    /**
     * Like counter hit box as x, y, width and height, recorded when the modal body is drawn and
     * tested in mouseClicked.
     */
    private int[] likeHitbox;
    /**
     * Body width from which the modal's facts are laid out in two columns.
     */
    private static final int MARKET_FACTS_TWO_COLUMNS = 220;

    private static MarketDownloads marketDownloads;

    /**
     * Downloads go to a "Marketplace" folder inside the library root; the helper is recreated when
     * that root changes.
     */
    private static MarketDownloads marketDownloads() {
        Path dir = SchematicLibrary.rootDir().resolve("Marketplace");
        if (marketDownloads == null || !marketDownloads.dir().equals(dir))
            marketDownloads = new MarketDownloads(dir);
        return marketDownloads;
    }

    /**
     * Listings without a format are saved with the litematic extension.
     */
    private static String marketExt(Listing item) {
        return item.format == null || item.format.isBlank() ? "litematic" : item.format;
    }

    /**
     * The file name comes from the title, or from the slug when the title is blank, after removing
     * characters not allowed in file names.
     */
    private static String marketBaseName(Listing item) {
        return sanitizeFileName(item.title == null || item.title.isBlank() ? item.slug : item.title);
    }

    /**
     * Asks MarketDownloads for a current local copy matching slug, name, extension, update time
     * and file size; a listing without a slug has none.
     */
    private static Optional<Path> marketLocalCopy(Listing item) {
        if (item == null || item.slug == null)
            return Optional.empty();
        return marketDownloads().current(item.slug, marketBaseName(item), marketExt(item),
                item.updatedAt, item.fileSize);
    }

    /**
     * A current local copy is reused directly; otherwise the slug is marked in flight, the bytes
     * are downloaded and written, the download is recorded, the listing is refreshed and then is
     * called with the saved path.
     */
    private void marketDownloadTo(Listing item, Consumer<Path> then) {
        Optional<Path> have = marketLocalCopy(item);
        if (have.isPresent()) {
            if (then != null)
                then.accept(have.get());
            return;
        }
        if (!MARKET_IN_FLIGHT.add(item.slug))
            return;
        // Rebuilds right after marking the slug so the modal's download button switches to its
        // downloading state at once.
        rebuildWidgets();
        marketActionStatus = Component.translatable("buildprint.market.downloading").getString();
        marketActionDone = false;
        marketActionStatusTicks = 200;
        MarketplaceApi.download(item.slug).whenCompleteAsync((bytes, err) -> {
            MARKET_IN_FLIGHT.remove(item.slug);
            // Rebuilds only when this screen is still showing; status fields are set regardless.
            if (Screens.current() == this)
                rebuildWidgets();
            if (err != null || bytes == null) {
                marketActionStatus = Component.translatable("buildprint.market.download_failed").getString();
                marketActionDone = false;
                marketActionStatusTicks = 100;
                return;
            }
            try {
                MarketDownloads downloads = marketDownloads();
                Files.createDirectories(downloads.dir());
                Path out = downloads.target(item.slug, marketBaseName(item), marketExt(item));
                Files.write(out, bytes);
                downloads.record(item.slug, out, item.updatedAt);
                marketActionStatus = Component.translatable("buildprint.market.downloaded").getString();
                marketActionDone = true;
                marketActionStatusTicks = 60;
                refreshOpenListing(item.slug);
                if (then != null)
                    then.accept(out);
            } catch (IOException e) {
                Buildprint.LOGGER.warn("BuildPrint: failed to save downloaded marketplace file", e);
                marketActionStatus = Component.translatable("buildprint.market.download_failed").getString();
                marketActionDone = false;
                marketActionStatusTicks = 100;
            }
        }, Minecraft.getInstance()::execute);
    }

    /**
     * Replaces characters not allowed in Windows file names with underscores, so "a/b:c" becomes
     * "a_b_c"; text that trims to nothing becomes "schematic".
     */
    private static String sanitizeFileName(String s) {
        String cleaned = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return cleaned.isEmpty() ? "schematic" : cleaned;
    }

    /**
     * Builds the Loaded pane: search box and hide-all eye, the list, then for a selected build the
     * preview and three row groups (placement, view, build) that are pushed to the bottom and made
     * scrollable.
     */
    private void initLoaded() {
        int eyeW = 20; 
        int y = colInnerTop;

        loadedSearchBox = new TextField(font, look, colX, y, colW - eyeW - 2, 18,
                Component.translatable("buildprint.loaded.search"), true);
        loadedSearchBox.setHint(Component.translatable("buildprint.loaded.search"));
        loadedSearchBox.setValue(loadedSearchQuery == null ? "" : loadedSearchQuery);
        loadedSearchBox.setResponder(s -> {
            if (s.equals(loadedSearchQuery))
                return;
            loadedSearchQuery = s;
            loadedList.setSelectedIndex(-1);
            refreshLoaded();
            
            // The detail widgets are hidden at once because the selection was cleared and they no
            // longer apply; the rebuild that follows lays them out afresh.
            for (AbstractWidget w : detailWidgets)
                VanillaCalls.setVisible(w, false);
        });
        addRenderableWidget(loadedSearchBox);

        boolean allHidden = LoadedSchematic.allHidden();
        // Toggles visibility of all builds; drawMenu draws an open or closed eye over this empty
        // button.
        hideAllButton = addRenderableWidget(button(Component.empty(), colX + colW - eyeW, y - 1, eyeW, () -> {
            ViewSettings.toggleAll();
            rebuildWidgets();
        }, hideAllTip(allHidden)).square());
        y += 22;
        // The list fills the column from below the search box to the column's bottom padding, at
        // least 18 pixels high.
        loadedList.setGeometry(colX, y, colW, Math.max(18, colBottom - (house ? 5 : 8) - y), 18);

        LoadedSchematic sel = selectedBuild();
        // With no build selected, the editors are nulled so commitEdits and live updates do
        // nothing.
        if (sel == null) {
            nameBox = xBox = yBox = zBox = null;
            autoButton = null;
            loadedPreviewId = -1;
            placementBottom = -1;
            noDetailRows();
            return;
        }
        ViewSettings.setFocused(sel.id());

        // Wide panels put the preview on the left and rows in a column on the right; narrower ones
        // use a band above the rows.
        boolean side = detailW >= SIDE_MIN;
        if (side)
            layoutSideColumn(sel);
        else
            layoutPreviewBand(160);
        // The preview camera resets only when the selected build changes, so rebuilds keep the
        // user's orbit and zoom.
        if (loadedPreviewId != sel.id()) {
            loadedPreviewId = sel.id();
            SchematicPreview.resetView();
        }
        SchematicPreview.show(sel.schematic());
        SchematicPreview.setActive(true);

        Placement p = sel.placement();
        boolean placementLocked = p.isLocked();
        boolean orientationFixed = p.isOrientationFixed();
        int base = rowsTop;
        // In the side layout, labels get a fixed width from the widest row label so controls line
        // up.
        labelRoom = side ? widestRowName() : 0;
        int ctrlW = controlW();
        // Controls are right-aligned in the group with 6 pixels of padding.
        int ctrlX = gX + gW - 6 - ctrlW;
        placementTop = base;
        int y2 = groupStart(Component.translatable("buildprint.menu.group.placement"), base);

        row(Component.translatable("buildprint.manage.name"), y2);
        nameBox = new TextField(font, look, ctrlX, y2 + 3, ctrlW, 18,
                Component.translatable("buildprint.manage.name"), false);
        nameBox.setMaxLength(64);
        nameBox.setValue(SchematicLibrary.displayName(sel.displayName()));
        addDetail(nameBox);
        y2 += ROW_H;

        String place = placeOf(sel);
        // A build from another world offers a claim button; a build here but in another dimension
        // gets only a hint naming that place.
        if (sel.isInOtherWorld()) {
            y2 = note(Component.translatable("buildprint.loaded.other_world.detail"), y2);
            row(Component.translatable("buildprint.loaded.other_world.row"), y2);
            addDetail(button(Component.translatable("buildprint.loaded.claim"),
                    ctrlX, y2 + 2, ctrlW, () -> {
                        WorldFingerprints.claimHere(sel);
                        persistAndRebuild();
                    }, Component.translatable(sel.fingerprintFromSession()
                            ? "buildprint.loaded.claim.session.tip"
                            : "buildprint.loaded.claim.tip")));
            y2 += ROW_H;
        } else if (place != null)
            y2 = hint(Component.translatable("buildprint.loaded.elsewhere.detail", placeName(place)), y2);

        row(Component.translatable("buildprint.menu.row.position"), y2);
        // The auto button is at least 36 wide, or its label width plus 12.
        int autoW = Math.max(36, font.width(autoButtonLabel()) + 12);
        // Three coordinate boxes share the width left after the auto button and three 4-pixel
        // gaps; for ctrlW 240 and autoW 48, cw is 60.
        int cw = (ctrlW - autoW - 12) / 3;
        xBox = coordBox(ctrlX, y2 + 3, cw, p.originX);
        yBox = coordBox(ctrlX + cw + 4, y2 + 3, cw, p.originY);
        zBox = coordBox(ctrlX + (cw + 4) * 2, y2 + 3, cw, p.originZ);
        // Each keystroke moves the build live through applyCoordsLive; commitEdits saves the final
        // value.
        xBox.setResponder(s -> applyCoordsLive(sel));
        yBox.setResponder(s -> applyCoordsLive(sel));
        zBox.setResponder(s -> applyCoordsLive(sel));
        for (NumberBox box : List.of(xBox, yBox, zBox)) {
            // Locked placements show read-only boxes without the position tooltip.
            if (placementLocked)
                box.setEditable(false);
            else {
                box.setTooltip(Tooltip.create(Component.translatable("buildprint.manage.position.tip")));
                box.setTooltipDelay(Duration.ofMillis(700));
            }
            addDetail(box);
        }
        // Resumes watching a job already running for this build, for example after a rebuild.
        autoJob = AutoAlignService.activeFor(sel.id());
        if (autoJob != null)
            autoWatching = true;
        autoButton = addDetail(button(autoButtonLabel(), ctrlX + ctrlW - autoW, y2 + 2, autoW,
                () -> {
                    if (autoJob != null)
                        cancelAutoPlace();
                    else
                        autoPlace(sel);
                }, Component.translatable("buildprint.manage.auto_place.tip")));

        // Auto-place needs an unlocked placement, an unfixed orientation and a build in the
        // current place.
        autoButton.active = !placementLocked && !orientationFixed && place == null;
        if (place != null)
            autoButton
                    .setTooltip(Tooltip.create(Component.translatable("buildprint.manage.auto_place.elsewhere",
                            placeName(place))));
        y2 += ROW_H;

        Tooltip fixedTip = orientationFixed
                ? Tooltip.create(
                Component.translatable("buildprint.manage.orientation_fixed.tip", BuildprintBlueprints.ownerName(sel.owner())))
                : null;

        int turnW = (ctrlW - 4) / 2;
        row(Component.translatable("buildprint.menu.row.rotation"), y2);
        KitButton rotate = button(Component.literal(p.rotation.degrees() + "°"),
                ctrlX, y2 + 2, turnW, () -> {
                    commitEdits();
                    PlacementTransform.rotateInPlace(sel, p.rotation.turned(1));
                    sel.showForPlacing();
                    placementView.moved(System.currentTimeMillis());
                    persistAndRebuild();
                }, Component.translatable(placementLocked
                ? "buildprint.sync.locked.tip" : "buildprint.manage.rotate.tip"));
        rotate.active = !placementLocked && !orientationFixed;
        if (fixedTip != null)
            rotate.setTooltip(fixedTip);
        addDetail(rotate);
        KitButton flip = button(Component.translatable("buildprint.menu.row.mirror"),
                ctrlX + turnW + 4, y2 + 2, ctrlW - turnW - 4, () -> {
                    commitEdits();
                    p.toggleFlip();
                    sel.showForPlacing();
                    placementView.moved(System.currentTimeMillis());
                    persistAndRebuild();
                }, Component.translatable(placementLocked
                ? "buildprint.sync.locked.tip" : "buildprint.manage.flip.tip"))
                .chosen(() -> p.flipped).toggle();
        flip.active = !placementLocked && !orientationFixed;
        if (fixedTip != null)
            flip.setTooltip(fixedTip);
        addDetail(flip);
        y2 += ROW_H;
        groupEnd(y2);
        // Records the placement group's extent for the fade-aside card drawn when the menu fades.
        placementBottom = y2;
        placementX = gX;
        placementW = gW;

        y2 = groupStart(Component.translatable("buildprint.menu.group.view"), y2 + GROUP_GAP);
        row(Component.translatable("buildprint.menu.row.show"), y2);
        // The main button cycles the show filter; the side gear opens the custom show screen,
        // which saves placements when done.
        addDetail(vbtn(Component.literal(showLabel(sel.showFilter())),
                ctrlX, y2 + 2, ctrlW, sel::cycleShowFilter,
                Component.translatable("buildprint.manage.show.tip"))
                .side(Icons.SETTINGS, () -> {
                    commitEdits();
                    ShowCustomScreen.open(this, sel, PlacementPersistence::saveCurrent);
                }));
        y2 += ROW_H;
        row(Component.translatable("buildprint.menu.row.layers"), y2);
        addDetail(vbtn(Component.literal(layersLabel(sel)),
                ctrlX, y2 + 2, ctrlW, sel::toggleSlice,
                Component.translatable("buildprint.manage.layers.tip"))
                .chosen(sel::sliceEnabled).toggle()
                .side(Icons.SETTINGS, () -> {
                    commitEdits();
                    LayerAxisScreen.open(this, sel, PlacementPersistence::saveCurrent);
                }));
        y2 += ROW_H;
        // Layer and range rows appear only while slicing is on.
        if (sel.sliceEnabled()) {
            int stepW = 22;
            int midX = ctrlX + stepW + 2;
            int midW = ctrlW - (stepW + 2) * 2;
            row(Component.translatable("buildprint.menu.row.layer"), y2);
            addDetail(vbtn(Component.literal("▼"), ctrlX, y2 + 2, stepW,
                    () -> sel.moveSliceLevel(-1), Component.translatable("buildprint.manage.layer_down.tip")));
            addDetail(vbtn(Component.literal(floorText(sel)), midX, y2 + 2, midW,
                    () -> snapSliceToPlayer(sel),
                    Component.translatable("buildprint.manage.layer.tip")));
            addDetail(vbtn(Component.literal("▲"), ctrlX + ctrlW - stepW, y2 + 2, stepW,
                    () -> sel.moveSliceLevel(1), Component.translatable("buildprint.manage.layer_up.tip")));
            y2 += ROW_H;
            row(Component.translatable("buildprint.menu.row.range"), y2);
            addDetail(vbtn(Component.literal("−"), ctrlX, y2 + 2, stepW,
                    () -> sel.setSliceThickness(sel.sliceThickness() - 1),
                    Component.translatable("buildprint.manage.thickness.tip")));
            // The middle thickness button resets the range to a single layer.
            addDetail(vbtn(Component.literal(thicknessText(sel)), midX, y2 + 2, midW,
                    () -> sel.setSliceThickness(1),
                    Component.translatable("buildprint.manage.thickness.tip")));
            addDetail(vbtn(Component.literal("+"), ctrlX + ctrlW - stepW, y2 + 2, stepW,
                    () -> sel.setSliceThickness(sel.sliceThickness() + 1),
                    Component.translatable("buildprint.manage.thickness.tip")));
            y2 += ROW_H;
        }
        groupEnd(y2);

        y2 = groupStart(Component.translatable("buildprint.menu.group.build"), y2 + GROUP_GAP);
        // Three equal buttons across the group: fullW is the row width less 12, and each third is
        // (fullW − 8) / 3 wide.
        int x0 = gX + 6, fullW = rowW() - 12;
        int tw = (fullW - 8) / 3;
        addDetail(button(Component.translatable("buildprint.materials.view"),
                x0, y2 + 2, tw, () -> Screens.open(MaterialListScreen.forLoaded(this, sel))));
        addPasteButton(sel, x0 + tw + 4, y2 + 2, tw);
        addDetail(button(Component.translatable("buildprint.manage.remove"),
                x0 + fullW - tw, y2 + 2, tw, () -> removeLoaded(sel)));
        y2 += ROW_H;
        // Rule between the action row and the sync row below it.
        decor.add(new Decor(Decor.Kind.RULE, gX + 6, y2 - 1, rowW() - 12, 1, null));
        addSyncButtons(sel, x0, y2 + 2, fullW);
        y2 += ROW_H;
        groupEnd(y2);

        // In the band layout, the stats block sits under the groups because there is no side
        // column.
        if (!side)
            decor.add(new Decor(Decor.Kind.STATS, gX + 2, y2 + 8, gW - 4,
                    sideStatsHeight(sel), null));
        // Restores the panel-wide defaults changed by the side layout before the rows are shifted
        // and the scroll is laid out.
        gX = detailX;
        gW = detailW;
        labelRoom = 0;
        rowsToBottom(base, !side);
        layOutDetailScroll();
    }

    /**
     * When an undo exists, nothing is busy and the pasted blocks are still in place, the undo
     * button replaces Paste; otherwise Paste shows, with a small revert button beside it when an
     * undo still exists.
     */
    private void addPasteButton(LoadedSchematic sel, int x, int y, int w) {
        PasteService.UndoKind undoKind = PasteService.undoFor(sel);
        boolean pasteBusy = PasteService.busy();
        boolean undoInPlace = PasteService.undoStillInPlace(sel);
        if (undoKind != PasteService.UndoKind.NONE && !pasteBusy && undoInPlace) {
            Component undoRefusal = PasteService.undoRefusal(Minecraft.getInstance());
            KitButton undo = button(Component.translatable(undoKind == PasteService.UndoKind.FILL
                    ? "buildprint.paste.undo_fill" : "buildprint.paste.undo_paste"), x, y, w, () -> {
                PasteService.undo();
                rebuildWidgets();
            }, undoRefusal != null ? undoRefusal
                    : Component.translatable("buildprint.paste.undo.tip", PasteService.undoName()));
            undo.active = undoRefusal == null;
            addDetail(undo);
            return;
        }
        Component pasteRefusal = PasteService.refusal(Minecraft.getInstance(), sel);
        boolean icon = undoKind != PasteService.UndoKind.NONE && !pasteBusy;
        int pasteW = icon ? w - 20 - 2 : w;
        KitButton paste = button(Component.translatable("buildprint.paste.open"), x, y, pasteW,
                () -> Screens.open(new PasteScreen(this, sel)),
                Component.translatable("buildprint.paste.open.tip"));
        if (icon) {
            Component undoRefusal = PasteService.undoRefusal(Minecraft.getInstance());
            addDetail(RevertButton.create(x + w - 20, y,
                    undoRefusal != null ? undoRefusal : Component.translatable(
                            "buildprint.paste.undo.tip", PasteService.undoName()),
                    undoRefusal == null, b -> {
                        PasteService.undo();
                        rebuildWidgets();
                    }));
        }
        // Paste stays clickable while PasteService reports busy even if a refusal is returned;
        // otherwise the refusal disables it and becomes the tooltip.
        paste.active = pasteRefusal == null || PasteService.busy();
        if (!paste.active)
            paste.setTooltip(Tooltip.create(pasteRefusal));
        addDetail(paste);
    }

    /**
     * Band height is 34% of detail width, capped by two fifths of the content height and maxH, at
     * least 70; for detailW 604 and a 400-pixel content area that is min(205, 160, 160) = 160.
     */
    private void layoutPreviewBand(int maxH) {
        int bandH = Math.max(70, Math.min(maxH,
                Math.min(Math.round(detailW * 0.34f), (contentBottom - contentTop) * 2 / 5)));
        sideW = 0;
        previewX = detailX;
        previewY = contentTop;
        previewW = detailW;
        previewH = bandH;
        sideX = previewX + previewW + 10;
        rowsTop = contentTop + bandH + 8;
    }

    /**
     * Side column width is 34% of detail width clamped to 250–340; for detailW 900 it is 306,
     * leaving 582 pixels for the preview after the 12-pixel gap.
     */
    private void layoutSideColumn(LoadedSchematic sel) {
        int pad = house ? 10 : 12;
        int gap = 12;
        int colW = Math.max(250, Math.min(340, detailW * 34 / 100));
        previewX = detailX;
        previewY = contentTop;
        previewW = detailW - colW - gap;
        previewH = (contentBottom - contentTop) - 2;
        sideX = previewX + previewW + gap;
        rowsX = sideX - pad;
        rowsW = (panelX + panelW) - rowsX;
        rowsTop = contentTop + sideStatsHeight(sel) + 8;
        // The rows area starts below the side stats, so the scroll view is narrowed to the
        // right-hand column.
        detailView.setBounds(rowsX, rowsTop, rowsW, contentBottom - rowsTop, pad, 0);
        sideW = gW = detailView.contentWidth(detailRoom);
        gX = sideX;
    }

    /**
     * Builds here get the full progress block (101 pixels); builds elsewhere show only the name
     * and size line (25 pixels).
     */
    private int sideStatsHeight(LoadedSchematic sel) {
        return placeOf(sel) == null ? 101 : 25;
    }

    /**
     * Widest of the row labels in the current language, plus 10 pixels of spacing.
     */
    private int widestRowName() {
        int tw = 0;
        for (String key : List.of("buildprint.manage.name", "buildprint.menu.row.position",
                "buildprint.menu.row.rotation", "buildprint.loaded.other_world.row",
                "buildprint.menu.row.show", "buildprint.menu.row.layers",
                "buildprint.menu.row.layer", "buildprint.menu.row.range"))
            tw = Math.max(tw, font.width(tr(key)));
        return tw + 10;
    }

    /**
     * Moves all detail rows down so the content ends 6 pixels above contentBottom; with
     * growPreview the preview band grows into the freed space. Content taller than the room is
     * left as is and scrolls.
     */
    private void rowsToBottom(int base, boolean growPreview) {
        int bottom = base;
        for (AbstractWidget w : detailWidgets)
            bottom = Math.max(bottom, Boxes.bottom(w));
        for (Decor d : decor)
            bottom = Math.max(bottom, d.y() + d.h());
        int top = contentBottom - 6 - (bottom - base);
        // For example, rows spanning base 200 to 420 with contentBottom 600 give top = 600 − 6 −
        // 220 = 374 and shift everything down by 174.
        int dy = top - base;
        if (dy <= 0)
            return;
        for (AbstractWidget w : detailWidgets)
            Boxes.moveTo(w, Boxes.top(w) + dy);
        decor.replaceAll(old -> new Decor(old.kind(), old.x(), old.y() + dy, old.w(), old.h(), old.text()));
        placementTop += dy;
        placementBottom += dy;
        rowsTop = top;
        if (growPreview)
            previewH = top - 8 - previewY;
    }

    private int rowW() {
        return gW;
    }

    /**
     * In the side layout controls take what the labels leave, at least 120; otherwise they are
     * clamped to 150–300 after the widest label and padding.
     */
    private int controlW() {
        if (labelRoom > 0)
            return Math.max(120, rowW() - 18 - labelRoom);
        return Math.max(150, Math.min(300, rowW() - 18 - widestRowName()));
    }

    /**
     * Adds the group caption and returns the y where the group's first row starts.
     */
    private int groupStart(Component caption, int y) {
        decor.add(new Decor(Decor.Kind.CAPTION, gX + 2, y, rowW() - 4, CAPTION_H, caption));
        groupTop = y + CAPTION_H;
        lastRowTop = -1;
        return groupTop;
    }

    /**
     * Inserted at index 0 so the card background is drawn before the captions, labels and rules of
     * its group.
     */
    private void groupEnd(int y) {
        decor.add(0, new Decor(Decor.Kind.CARD, gX, groupTop - 2, rowW(), y - groupTop + 3, null));
    }

    /**
     * A rule separates this row from the previous row of the same group; the label is vertically
     * centred in the 24-pixel row.
     */
    private void row(Component name, int y) {
        if (lastRowTop >= 0)
            decor.add(new Decor(Decor.Kind.RULE, gX + 6, y - 1, rowW() - 12, 1, null));
        lastRowTop = y;
        decor.add(new Decor(Decor.Kind.LABEL, gX + 6, y + 8, rowW() - controlW() - 18, 8, name));
    }

    /**
     * Wraps the text to the row width and reserves 10 pixels per line plus 6; the note then counts
     * as the last row, so the next row gets a rule.
     */
    private int note(Component text, int y) {
        int h = Text.wrap(font, text.getString(), rowW() - 12).size() * 10 + 6;
        decor.add(new Decor(Decor.Kind.NOTE, gX + 6, y + 3, rowW() - 12, h, text));
        lastRowTop = y;
        return y + h;
    }

    /**
     * Same layout as a note but drawn in the dim colour instead of the warning colour.
     */
    private int hint(Component text, int y) {
        int next = note(text, y);
        Decor last = decor.removeLast();
        decor.add(new Decor(Decor.Kind.HINT, last.x(), last.y(), last.w(), last.h(), last.text()));
        return next;
    }

    /**
     * Registers the widget for input only; renderRows draws it with the scroll offset.
     */
    private <T extends AbstractWidget> T addDetail(T w) {
        addWidget(w);
        detailWidgets.add(w);
        return w;
    }

    private void noDetailRows() {
        detailView.setContentHeight(0);
    }

    /**
     * Measures the row content, sizes the scroll view, checks whether the scroll bar's width need
     * changed, records each widget's unscrolled top and applies the current scroll.
     */
    private void layOutDetailScroll() {
        int bottom = rowsTop;
        for (AbstractWidget w : detailWidgets)
            bottom = Math.max(bottom, Boxes.bottom(w));
        for (Decor d : decor)
            bottom = Math.max(bottom, d.y() + d.h());
        int pad = house ? 10 : 12;
        detailView.setBounds(rowsX, rowsTop, rowsW, contentBottom - rowsTop, pad, 0);
        detailView.setContentHeight(bottom - rowsTop);

        // Room is needed only when the content scrolls and the scroll bar actually narrows the
        // content.
        boolean needs = detailView.scrolls()
                && detailView.contentWidth(true) != detailView.contentWidth(false);
        if (needs != detailRoom) {
            detailRoom = needs;
            relayoutPending = true; 
        }
        detailTops.clear();
        for (AbstractWidget w : detailWidgets)
            detailTops.put(w, Boxes.top(w));
        applyDetailScroll();
    }

    /**
     * Moves each detail widget by the scroll offset and hides those fully outside the rows area,
     * so hidden ones take no clicks.
     */
    private void applyDetailScroll() {
        int off = detailView.offset();
        for (AbstractWidget w : detailWidgets) {
            Integer top0 = detailTops.get(w);
            if (top0 == null)
                continue;
            Boxes.moveTo(w, top0 - off);
            int top = Boxes.top(w), h = Boxes.height(w);
            VanillaCalls.setVisible(w, top + h > rowsTop && top < contentBottom);
        }
    }

    /**
     * The hide-all tooltip names the key binding when one is bound.
     */
    private static Component hideAllTip(boolean allHidden) {
        Component tip = Component.translatable(
                allHidden ? "buildprint.loaded.show_all" : "buildprint.loaded.hide_all");
        KeyMapping key = BuildprintClient.hideAllKey();
        if (key != null && !key.isUnbound())
            return Component.translatable("buildprint.loaded.with_key", tip, key.getTranslatedKeyMessage());
        return tip;
    }

    /**
     * View buttons commit edits first, run the action, then rebuild so labels such as the layer
     * range update.
     */
    private KitButton vbtn(Component label, int x, int y, int w, Runnable action, Component tip) {
        return button(label, x, y, w, () -> {
            commitEdits();
            action.run();
            rebuildWidgets();
        }, tip);
    }

    private static String onOff(boolean on) {
        return tr(on ? "buildprint.state.on" : "buildprint.state.off");
    }

    /**
     * The axis is appended only when slicing is on and not along Y, as in "On · X".
     */
    private static String layersLabel(LoadedSchematic sel) {
        String state = onOff(sel.sliceEnabled());
        return sel.sliceEnabled() && sel.sliceAxis() != SliceAxis.Y
                ? state + " · " + sel.sliceAxis().name() : state;
    }

    private static String showLabel(ShowFilter f) {
        return BuildStatusHud.showLabel(f);
    }

    /**
     * Shows 1-based layers: a visible range of 3–5 internally reads "4–6", and a single layer
     * shows one number.
     */
    private static String floorText(LoadedSchematic sel) {
        int lo = sel.visibleSliceLo() + 1;
        int hi = sel.visibleSliceHi() + 1;
        String cur = (hi > lo) ? lo + "–" + hi : Integer.toString(lo);
        return tr("buildprint.manage.layer_of", cur, sel.sliceExtent());
    }

    private static String thicknessText(LoadedSchematic sel) {
        int t = sel.sliceThickness();
        return tr(t == 1 ? "buildprint.manage.showing_layer" : "buildprint.manage.showing_layers", t);
    }

    /**
     * Sets the slice level to the player's offset from the origin along the slice axis; a player
     * at y 70 with origin y 64 gets level 6.
     */
    private void snapSliceToPlayer(LoadedSchematic sel) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null)
            return;
        BlockPos pos = player.blockPosition();
        Placement p = sel.placement();
        int level = switch (sel.sliceAxis()) {
            case X -> pos.getX() - p.originX;
            case Y -> pos.getY() - p.originY;
            case Z -> pos.getZ() - p.originZ;
        };
        sel.setSliceEnabled(true);
        sel.setSliceLevel(level);
    }

    /**
     * Coordinates accept up to 9 characters within ±30,000,000.
     */
    private NumberBox coordBox(int x, int y, int w, int value) {
        KitNumberBox box = new KitNumberBox(font, look, x, y, w, 18, Component.literal("#"));
        box.setMaxLength(9);
        box.range(-30_000_000, 30_000_000);
        box.setNumber(value);
        return box;
    }

    private int cText() {
        return KitFrame.text(look);
    }

    private int cDim() {
        return KitFrame.dim(look);
    }

    private int cStrong() {
        return KitFrame.strong(look);
    }

    private boolean shadow() {
        return KitFrame.shadow(look);
    }

    /**
     * When the menu is fading, the frame is drawn at reduced opacity; Fade is cleared here only
     * when extractRenderState is not mid-fade, so a fade it set stays in force.
     */
    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        float fade = placementOpacity(mouseX, mouseY);
        if (fade < 1f)
            Fade.set(fade);
        try {
            drawBackdrop(ctx, mouseX, mouseY, delta, fade < 1f);
        } finally {
            if (!menuFading)
                Fade.clear();
        }
    }

    /**
     * The fading backdrop is a dark gradient; otherwise the normal look with a world loaded draws
     * the transparent background, and every other case uses the default.
     */
    private void drawBackdrop(Gfx ctx, int mouseX, int mouseY, float delta, boolean fading) {
        if (fading)
            ctx.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        else if (!house && minecraft.level != null)
            extractTransparentBackground(ctx);
        else
            super.extractBackground(ctx, mouseX, mouseY, delta);
        int count = hereCount();
        // The title shows the count of builds in the current world as a suffix, or nothing when
        // there are none.
        KitFrame.title(ctx, font, title, count == 0 ? ""
                : tr(count == 1 ? "buildprint.menu.loaded_one" : "buildprint.menu.loaded_many", count),
                navX, navX + width - 20);

        KitFrame.panel(ctx, look, panelX, panelTop, panelW, panelBottom - panelTop);

        KitFrame.panel(ctx, look, navX, colTop, navW, colBottom - colTop);
    }

    /**
     * Draws the menu, possibly faded, then when fading draws the placement card again at full
     * strength so the coordinates stay readable while the world shows through.
     */
    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        // A pending relayout from layOutDetailScroll is done before drawing so the scroll bar and
        // row widths match.
        if (relayoutPending) {
            relayoutPending = false;
            rebuildWidgets(); 
        }

        FieldStart.show(nameBox);
        House.refresh();
        // With the modal or popup open, widgets behind get mouse coordinates of -1 so they show no
        // hover.
        boolean modal = marketDetailOpen != null || popup.isOpen();
        int mx = modal ? -1 : mouseX, my = modal ? -1 : mouseY;

        menuOpacity = placementOpacity(mouseX, mouseY);
        menuFading = menuOpacity < 1f;
        // The Loaded search box is hidden during a faded draw and restored afterwards in finally.
        boolean search = menuFading && loadedSearchBox != null && VanillaCalls.visible(loadedSearchBox);
        if (search)
            VanillaCalls.setVisible(loadedSearchBox, false);

        if (menuFading)
            Fade.set(menuOpacity);
        try {
            drawMenu(ctx, mouseX, mouseY, mx, my, delta);
        } finally {
            Fade.clear();
            if (search)
                VanillaCalls.setVisible(loadedSearchBox, true);
        }
        // Second pass: only decor and widgets inside the placement card, unfaded over their own
        // panel.
        if (menuFading) {
            menuFading = false;
            int top = placementCardTop(), bottom = placementCardBottom();
            KitFrame.panel(ctx, look, placementCardX(), top, placementCardW(), bottom - top);
            renderRows(ctx, mx, my, delta, true);
        }
    }

    /**
     * Draws the registered widgets, footer decoration and icon overlays, then the active pane's
     * own content, banners and popup last so they sit on top.
     */
    private void drawMenu(Gfx ctx, int mouseX, int mouseY, int mx, int my, float delta) {
        super.extractRenderState(ctx, mx, my, delta);
        footer.decorate(ctx);

        drawOn(ctx, settingsButton, Icons.SETTINGS);
        drawOn(ctx, refreshButton, Icons.REFRESH);
        if (rulesButton != null)
            Glyphs.draw(ctx, Glyphs.SHIELD,
                    rulesButton.getX() + (rulesButton.getWidth() - Glyphs.SHIELD[0].length()) / 2,
                    rulesButton.getY() + (rulesButton.getHeight() - Glyphs.SHIELD.length) / 2,
                    0xFFE6C07F);
        if (hideAllButton != null)
            drawOn(ctx, hideAllButton, LoadedSchematic.allHidden()
                    ? Icons.EYE_CLOSED_BUTTON : Icons.EYE_BUTTON);
        switch (activePane) {
            case LOCAL -> {
                // The grid is re-fed every frame because the list's items and selection can change
                // between rebuilds.
                localGrid.setItems(localList.items(), localList.selectedIndex());
                localGrid.render(ctx, font, mx, my);
                drawLocalDetail(ctx, mx, my, delta);
            }
            case LOADED -> {
                loadedList.render(ctx, font, mx, my);
                drawLoadedDetail(ctx, mx, my, delta);
            }
            case MARKETPLACE -> {
                paintMarketSidebar(ctx, mx, my);
                marketGrid.render(ctx, font,
                        marketDetailOpen != null ? -1 : mouseX,
                        marketDetailOpen != null ? -1 : mouseY);
                // The empty hint covers loading, error and no results.
                if (marketItems.isEmpty())
                    drawMarketEmptyHint(ctx);
                if (marketDetailOpen != null)
                    renderMarketModal(ctx, mouseX, mouseY, delta);
            }
        }
        if (loadError != null)
            drawLoadBanner(ctx);
        if (activePane == Pane.MARKETPLACE && marketDetailOpen == null && marketActionStatus != null)
            drawMarketActionStatus(ctx);
        popup.extract(ctx, mouseX, mouseY);
    }

    private static void drawOn(Gfx ctx, AbstractWidget b, Icons.Icon icon) {
        if (b == null)
            return;
        icon.draw(ctx, b.getX() + (b.getWidth() - icon.w()) / 2,
                b.getY() + (b.getHeight() - icon.h()) / 2);
    }

    /**
     * Right-aligned at the bottom of the panel, with a check mark before the text when the action
     * finished well.
     */
    private void drawMarketActionStatus(Gfx ctx) {
        String s = marketActionStatus;
        int tw = font.width(s);
        int tx = detailX + detailW - tw;
        int ty = contentBottom - 10;
        ctx.text(font, s, tx, ty, cDim(), shadow());
        if (marketActionDone)
            Icons.CHECK.draw(ctx, tx - Icons.CHECK.w() - 2, ty + 4 - Icons.CHECK.h() / 2);
    }

    /**
     * When nothing is found and some listings were hidden for needing mods, a second line gives
     * that count.
     */
    private void drawMarketEmptyHint(Gfx g) {
        String key = marketLoading ? "buildprint.market.loading"
                : marketError != null ? "buildprint.market.error"
                : "buildprint.market.empty";
        String hint = !marketLoading && marketError == null && !marketAnyMods && marketModsHidden > 0
                ? Component.translatable("buildprint.market.mods.empty_hint", marketModsHidden).getString()
                : null;
        KitFrame.emptyState(g, font, look, Component.translatable(key).getString(), hint,
                detailX, detailW, (contentTop + contentBottom) / 2);
    }

    /**
     * Draws the sort and category captions, the category list and, when present, the clickable
     * mods line, underlined with a tooltip on hover.
     */
    private void paintMarketSidebar(Gfx ctx, int mx, int my) {
        KitFrame.caption(ctx, font, look, Component.translatable("buildprint.market.sort"),
                colX, marketSortLabelY, colW);
        KitFrame.caption(ctx, font, look, Component.translatable("buildprint.market.category"),
                colX, marketCategoryLabelY, colW);
        marketCategoryList.render(ctx, font, mx, my);
        String line = marketModsLine();
        if (line != null) {
            boolean hot = marketDetailOpen == null && overMarketModsLine(mx, my);
            Component text = Component.literal(Text.trim(font, line, colW))
                    .withStyle(hot ? ChatFormatting.UNDERLINE : ChatFormatting.RESET);
            ctx.text(font, text, colX, marketModsLineY, hot ? cText() : cDim(), shadow());
            if (hot)
                ctx.setTooltipForNextFrame(font,
                        Component.translatable(marketAnyMods ? "buildprint.market.mods.hide.tip"
                                : "buildprint.market.mods.hidden.tip"), mx, my);
        }
    }

    /**
     * Drawn on a new stratum above the grid with a full-screen scrim; the body is clipped to the
     * viewport and offset by its scroll.
     */
    private void renderMarketModal(Gfx ctx, int mouseX, int mouseY, float delta) {
        Listing sel = marketDetailOpen;
        ctx.nextStratum();
        Draw.scrim(ctx, width, height);
        KitFrame.panel(ctx, look, marketModalX, marketModalY, marketModalW, marketModalH);
        int innerX = marketModalX + modalPad();
        int innerW = marketModalW - 2 * modalPad();

        String title = sanitizeMarketText(
                sel.title == null || sel.title.isBlank() ? sel.slug : sel.title);
        KitStyle.heading(ctx, font, Component.literal(Text.trimBold(font, title, innerW)),
                innerX, marketModalTitleY, innerW);

        marketModalView.clip(ctx);
        renderMarketModalBody(ctx, sel, innerX,
                marketModalBodyY - marketModalView.offset(), marketModalBodyW, mouseX, mouseY);
        marketModalView.unclip(ctx);
        marketModalView.renderBar(ctx, mouseX, mouseY);
        if (marketModalView.scrolls())
            KitFrame.rule(ctx, look, innerX, marketModalFooterY, innerW);

        for (AbstractWidget w : marketModalWidgets)
            VanillaCalls.render(w, ctx, mouseX, mouseY, delta);
    }

    /**
     * A centred strip near the top of the panel; text is trimmed to panelW − 20, so a 300-pixel
     * message in a 628-pixel panel gets a 316-pixel strip.
     */
    private void drawLoadBanner(Gfx g) {
        String s = loadError.getString();
        int fill = bannerGood ? BANNER_GOOD_BG : BANNER_BAD_BG;
        int edge = bannerGood ? 0xFF7FD17F : 0xFFFF8080;
        int tw = Math.min(font.width(s), panelW - 20);
        int cx = panelX + panelW / 2, bw = tw + 16, bx = cx - bw / 2;
        int by = panelTop + 6;
        g.fill(bx, by, bx + bw, by + ROW_H - 6, fill);
        g.fill(bx, by, bx + bw, by + 1, edge);
        g.fill(bx, by + ROW_H - 7, bx + bw, by + ROW_H - 6, edge);
        g.text(font, Text.trim(font, s, tw), cx - tw / 2, by + 5, edge);
    }

    /**
     * Draws the empty state, the divider beside an in-panel card, and for a selected file its
     * preview, name and metadata.
     */
    private void drawLocalDetail(Gfx g, int mouseX, int mouseY, float delta) {
        FileRow row = localList.selected();
        if (!hasEntries()) {
            String head, hint;
            if (searchQuery != null && !searchQuery.isBlank()) {
                head = tr("buildprint.detail.empty_search"); hint = null;
            } else {
                head = switch (localScope) {
                    case FOLDER -> tr("buildprint.menu.empty_folder");
                    case RECENT -> tr("buildprint.detail.empty_recent");
                    case FAVORITES -> tr("buildprint.detail.empty_favorites");
                };
                hint = localScope == LocalScope.FOLDER ? emptyFolderText() : null;
            }
            // The empty text is centred in the files area, inset by the panel padding and 10 more
            // pixels per side.
            int filesX = detailX + 10, filesTextW = filesW - 2 * (detailX - panelX) - 20;
            KitFrame.emptyState(g, font, look, head, hint, filesX, filesTextW,
                    (contentTop + contentBottom) / 2 - 14);
        }
        // A vertical separator just left of the card, between the files and the card.
        if (cardInPanel) {
            int lx = cardX - (house ? 5 : 6); 
            g.fill(lx, contentTop - 2, lx + 1, contentBottom,
                    house ? 0xFF000000 : 0xFF373737);
        }

        if (row == null || row.dir()) {
            // With no entries and the card in the panel, the empty state already explains, so no
            // pick hint is drawn.
            if (cardInPanel && !hasEntries())
                return;
            int y = cardTop + 4;
            for (String line : Text.wrap(font, tr("buildprint.local.pick_hint"), cardW)) {
                g.text(font, line, cardX, y, cDim(), shadow());
                y += 10;
            }
            return;
        }

        SchematicMetaCache.Meta meta = SchematicMetaCache.get(row.path());
        boolean previewTooLarge = meta.ready && !meta.error
                && SchematicPipView.tooLargeToPreview(meta.blockCount);
        boolean unreadable = meta.ready && meta.error;
        drawPreviewFrame(g, previewTooLarge, unreadable ? null : SchematicPreview.currentSchematic());

        int x = cardX;
        int y = previewY + (previewH > 0 ? previewH + 6 : 0);
        int w = cardW;

        // Clipped to the space above the action buttons; kvBottom makes kv skip lines that would
        // cross the buttons.
        g.enableScissor(cardX, y, cardX + cardW + 1, localActionsTop - 4);
        kvBottom = localActionsTop - 4;
        // The name may take two lines only when at least 34 pixels are free.
        int nameLines = localActionsTop - 4 - y >= 34 ? 2 : 1;

        for (String line : boldLines(row.name(), w, nameLines)) {
            g.text(font, Component.literal(line).withStyle(ChatFormatting.BOLD),
                    x, y, cStrong(), shadow());
            y += 10;
        }
        y += 3;
        String fmt = SchematicLibrary.formatLabelFor(row.path().getFileName().toString())
                .orElse(tr("buildprint.detail.format.unknown"));
        y = kv(g, "buildprint.detail.format", fmt, x, y, w);
        if (!meta.ready)
            g.text(font, tr("buildprint.detail.reading"), x, y, cDim(), shadow());
        else if (meta.error) {
            for (String line : Text.wrap(font, tr("buildprint.detail.unreadable"), w)) {
                g.text(font, line, x, y, KitFrame.warn(look), shadow());
                y += 10;
            }
        } else {
            y = kv(g, "buildprint.detail.size",
                    meta.width + "×" + meta.height + "×" + meta.length, x, y, w);
            y = kv(g, "buildprint.detail.blocks", String.format(Locale.ROOT, "%,d", meta.blockCount), x, y, w);
            if (!meta.author.isBlank())
                y = kv(g, "buildprint.detail.author", meta.author, x, y, w);
            kv(g, "buildprint.menu.modified", row.date(), x, y, w);
        }
        g.disableScissor();
        kvBottom = Integer.MAX_VALUE;
    }

    /**
     * Draws the preview background and outline, a text message for schematics too large to
     * preview, then submits the 3D view.
     */
    private void drawPreviewFrame(Gfx ctx, boolean tooLarge, Schematic schem) {
        if (previewW <= 0)
            return;
        ctx.fill(previewX, previewY, previewX + previewW, previewY + previewH,
                house ? 0xFF1A1E26 : 0xFF2B2F38);
        Draw.outline(ctx, previewX - 1, previewY - 1, previewW + 2, previewH + 2,
                house ? 0xFF000000 : 0xFF373737);
        if (tooLarge) {
            int cx = previewX + previewW / 2;
            int midY = previewY + previewH / 2;
            int ty = midY - font.lineHeight;
            for (String line : Text.wrap(font, tr("buildprint.detail.preview_too_large"), previewW - 8)) {
                Text.centred(ctx, font, line, cx, ty, 0xFF6E767E);
                ty += font.lineHeight + 2;
            }
            return;
        }
        // The 3D view is skipped while the menu is faded below half opacity.
        if (menuFading && menuOpacity < 0.5f)
            return;
        // A schematic still being built for display gets a note at the bottom of the frame.
        if (schem != null && !SchematicGhostRenderer.previewComplete(schem)) {
            String g = tr("buildprint.detail.preview_generating");
            ctx.text(font, g, previewX + previewW / 2 - font.width(g) / 2,
                    previewY + previewH - font.lineHeight - 3, 0xFF6E767E);
        }
        // A failed submit is logged and the frame stays empty instead of breaking the screen.
        try {
            PictureInPicture.submit(ctx, new SchematicPipState(
                    previewX, previewY, previewX + previewW, previewY + previewH,
                    previewX, previewY, previewX + previewW, previewY + previewH,
                    schem, SchematicPreview.yaw(), SchematicPreview.pitch(),
                    SchematicPreview.zoomLevel(), SchematicPreview.panX(), SchematicPreview.panY()));
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("BuildPrint: PIP preview submit failed (mixin not applied?)", t);
        }
    }

    private void renderRows(Gfx ctx, int mouseX, int mouseY, float delta) {
        renderRows(ctx, mouseX, mouseY, delta, false);
    }

    /**
     * With placementOnly only the placement card is drawn; during a fade the normal pass leaves it
     * out, so each element is drawn exactly once per frame.
     */
    private void renderRows(Gfx ctx, int mouseX, int mouseY, float delta, boolean placementOnly) {
        detailView.clip(ctx);
        for (Decor d : decor) {
            int y = d.y() - detailView.offset();
            // Decor scrolled out of the rows area is skipped before drawing.
            if (y + d.h() < rowsTop || y > contentBottom)
                continue;
            boolean placing = inPlacementCard(d.x(), d.y());
            if ((placementOnly && !placing) || (menuFading && placing))
                continue; // first pass paints outside the panel, second inside
            switch (d.kind()) {
                case CAPTION -> KitFrame.caption(ctx, font, look, d.text(), d.x(), y + 3, d.w());
                case LABEL -> ctx.text(font, Text.trim(font, d.text().getString(), d.w()), d.x(), y, cText(), shadow());
                case CARD -> KitFrame.groupCard(ctx, look, d.x(), y, d.w(), d.h());
                case RULE -> KitFrame.rule(ctx, look, d.x(), y, d.w());
                case NOTE, HINT -> {
                    int ly = y;
                    for (String line : Text.wrap(font, d.text().getString(), d.w())) {
                        ctx.text(font, line, d.x(), ly,
                                d.kind() == Decor.Kind.NOTE ? KitFrame.warn(look) : cDim(), shadow());
                        ly += 10;
                    }
                }
                case STATS -> {
                    LoadedSchematic sel = selectedBuild();
                    if (sel != null)
                        drawStats(ctx, sel, d.x(), y, d.w());
                }
            }
        }
        // Widgets see the real mouse only while the pointer is inside the rows area.
        boolean inRows = mouseY >= rowsTop && mouseY < contentBottom;
        for (AbstractWidget w : detailWidgets) {
            int top = detailTops.getOrDefault(w, Integer.MAX_VALUE);
            boolean placing = inPlacementCard(w.getX(), top);
            if ((placementOnly && !placing) || (menuFading && placing) || !VanillaCalls.visible(w))
                continue;
            VanillaCalls.render(w, ctx, inRows ? mouseX : -1, inRows ? mouseY : -1, delta);
        }
        detailView.unclip(ctx);
        if (!placementOnly)
            detailView.renderBar(ctx, mouseX, mouseY);
    }

    /**
     * Decides whether the placement card is set aside for viewing the world; outside the Loaded
     * pane, without a card or with the popup open, the aside state is ended.
     */
    private boolean placementAside(int mx, int my) {
        if (activePane != Pane.LOADED || placementBottom < 0 || xBox == null || popup.isOpen()) {
            placementView.end();
            return false;
        }
        boolean dragging = xBox.scrubbing() || yBox.scrubbing() || zBox.scrubbing();
        return placementView.aside(System.currentTimeMillis(), mx, my, dragging, onPlacementCard(mx, my));
    }

    /**
     * Only the Loaded pane with a placement card fades; every other case draws at full opacity.
     */
    private float placementOpacity(int mx, int my) {
        boolean aside = placementAside(mx, my);
        boolean card = activePane == Pane.LOADED && placementBottom >= 0 && xBox != null;
        float opacity = placementView.opacity(System.currentTimeMillis(), aside);
        return card ? opacity : 1f;
    }

    private int placementCardX() {
        return placementX - 6;
    }

    private int placementCardW() {
        return placementW + 12;
    }

    /**
     * Tests unscrolled coordinates, which is why renderRows passes decor y and recorded widget
     * tops rather than drawn positions.
     */
    private boolean inPlacementCard(int x, int y) {
        return y >= placementTop && y < placementBottom && x >= placementX
                && x < placementX + placementW;
    }

    /**
     * The drawn card is clamped to the visible rows area and padded by 4 pixels above and below.
     */
    private int placementCardTop() {
        return Math.max(rowsTop, placementTop - detailView.offset()) - 4;
    }

    private int placementCardBottom() {
        return Math.min(contentBottom, placementBottom - detailView.offset()) + 4;
    }

    private boolean onPlacementCard(double mx, double my) {
        return mx >= placementCardX() && mx < placementCardX() + placementCardW()
                && my >= placementCardTop() && my < placementCardBottom();
    }

    /**
     * Saved entries show a description in place of controls; with no build selected a fitting
     * empty message is shown; otherwise the preview, side stats and rows.
     */
    private void drawLoadedDetail(Gfx ctx, int mouseX, int mouseY, float delta) {
        LoadedItem savedRow = selectedSaved();
        if (savedRow != null) {
            PlacementEntry e = savedRow.saved();
            KitFrame.emptyState(ctx, font, look,
                    SchematicLibrary.displayName(savedRow.name()),
                    savedRow.savedKey() == null ? tr("buildprint.loaded.missing.detail", e.file)
                            : tr("buildprint.loaded.saved.detail",
                            placeName(loadedList.selected().place()),
                            e.originX, e.originY, e.originZ),
                    detailX + 10, detailW - 20, (contentTop + contentBottom) / 2);
            return;
        }
        LoadedSchematic sel = selectedBuild();
        if (sel == null) {
            String hint = null;
            String head;
            if (loadedSearchQuery != null && !loadedSearchQuery.isBlank() && loadedList.items().isEmpty())
                head = tr("buildprint.detail.empty_search");
            else if (loadedList.items().isEmpty()) {
                head = tr("buildprint.menu.empty_loaded");
                hint = tr("buildprint.detail.empty_loaded");
            } else if (loadedList.items().stream().allMatch(r -> r.place() != null)) {
                head = tr("buildprint.loaded.none_here");
                hint = tr("buildprint.loaded.none_here.hint");
            } else
                head = tr("buildprint.detail.select_hint");
            KitFrame.emptyState(ctx, font, look, head, hint,
                    detailX + 10, detailW - 20, (contentTop + contentBottom) / 2);
            return;
        }

        Schematic schem = sel.schematic();
        drawPreviewFrame(ctx, SchematicPipView.tooLargeToPreview(schem.blockCount()), schem);

        if (sideW > 0)
            drawLoadedSide(ctx, sel);
        renderRows(ctx, mouseX, mouseY, delta);
    }

    /**
     * The side stats are clipped to the preview height and the top of the rows.
     */
    private void drawLoadedSide(Gfx ctx, LoadedSchematic sel) {
        ctx.enableScissor(sideX, previewY, sideX + sideW,
                Math.min(previewY + previewH, rowsTop));
        drawStats(ctx, sel, sideX, previewY + 2, sideW);
        ctx.disableScissor();
    }

    /**
     * Builds here show placed and required totals, a progress bar and per-status counts; builds
     * elsewhere skip to the size line.
     */
    private void drawStats(Gfx g, LoadedSchematic sel, int x, int y, int w) {
        Schematic schem = sel.schematic();
        for (String line : boldLines(SchematicLibrary.displayName(sel.displayName()), w, 1))
            g.text(font, Component.literal(line).withStyle(ChatFormatting.BOLD),
                    x, y, cStrong(), shadow());
        y += 14;
        if (placeOf(sel) == null) {
            MaterialList tally = DiffCache.displayMaterials(sel);
            // Completion is a fraction, so 0.734 shows as "73%".
            String pct = Math.round(tally.completion() * 100.0) + "%";
            g.text(font, Text.trim(font, Component.translatable("buildprint.materials.progress_short",
                            String.format(Locale.ROOT, "%,d", tally.placedTotal()),
                            String.format(Locale.ROOT, "%,d", tally.requiredTotal()))
                            .getString() + " " + tr("buildprint.loaded.side.placed"),
                    w - font.width(pct) - 6), x, y, cText(), shadow());
            g.text(font, pct, x + w - font.width(pct), y, KitFrame.value(look), shadow());
            y += 11;
            Draw.bar(g, x, y, w, 3, tally.completion(), 0xFF7FD17F);
            y += 7;
            BuildprintConfig cfg = ConfigManager.get();
            y = drawCountLine(g, "buildprint.loaded.side.missing", tally.missing(), 0xFF7FB2E0, x, y, w);
            // Config colours are made opaque by forcing the alpha byte to FF.
            y = drawCountLine(g, "buildprint.loaded.side.wrong_block", tally.wrongBlock(), 0xFF000000 | cfg.statusColorWrongBlock, x, y, w);
            y = drawCountLine(g, "buildprint.loaded.side.wrong_state", tally.wrongState(), 0xFF000000 | cfg.statusColorWrongState, x, y, w);
            y = drawCountLine(g, "buildprint.loaded.side.extra", tally.extra(), 0xFF000000 | cfg.statusColorExtra, x, y, w);
            y += 3;
            if (!tally.fullyScanned()) {
                g.text(font, Text.trim(font, tr("buildprint.loaded.side.partial"), w), x, y, cDim(), shadow());
                y += 11;
            }
        }

        kv(g, "buildprint.detail.size",
                schem.width() + "×" + schem.height() + "×" + schem.length()
                        + "  " + String.format(Locale.ROOT, "%,d", schem.blockCount())
                        + " " + tr("buildprint.menu.blocks_unit"), x, y, w);
    }

    /**
     * Draws a colour square, a label and a right-aligned count; zero counts are dimmed, and
     * returns the y of the next line.
     */
    private int drawCountLine(Gfx g, String key, long n, int colour, int x, int y, int w) {
        g.fill(x, y + 2, x + 5, y + 7, n > 0 ? colour : cDim());
        String v = String.format(Locale.ROOT, "%,d", n);
        g.text(font, Text.trim(font, tr(key), w - 12 - font.width(v) - 6), x + 9, y,
                n > 0 ? cText() : cDim(), shadow());
        g.text(font, v, x + w - font.width(v), y, n > 0 ? cText() : cDim(), shadow());
        return y + 11;
    }

    /**
     * Resolves a translation key with arguments to a plain string.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * True only for an empty folder in FOLDER scope without a search; this is when the open-folder
     * buttons appear.
     */
    private boolean emptyFolder() {
        return localScope == LocalScope.FOLDER && !hasEntries()
                && (searchQuery == null || searchQuery.isBlank());
    }

    /**
     * The ".." parent row does not count as an entry.
     */
    private boolean hasEntries() {
        for (FileRow r : localList.items())
            if (!r.up())
                return true;
        return false;
    }

    /**
     * Shows the folder relative to the game directory with forward slashes, for example
     * "schematics/houses"; folders outside it show in full, and a path error falls back to the
     * folder name.
     */
    private String emptyFolderText() {
        String where;
        try {
            Path game = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
            Path dir = localDir.toAbsolutePath().normalize();
            where = dir.startsWith(game) ? game.relativize(dir).toString().replace('\\', '/') : dir.toString();
        } catch (RuntimeException ignored) {
            where = localDir.getFileName().toString();
        }
        return Component.translatable("buildprint.detail.empty_local", where).getString();
    }

    /**
     * Draws the like count as a hoverable button, then downloads and a picked badge; with a null
     * context it only advances y.
     */
    private int statsLine(Gfx ctx, Listing sel, int x, int y, int mouseX, int mouseY) {
        int cx = x;
        y += 3;
        String likes = String.format(Locale.ROOT, "%,d", sel.likes);
        int heartW = 14 + font.width(likes);
        int[] box = {cx - 2, y - 2, heartW + 4, font.lineHeight + 3};
        boolean liked = "like".equals(sel.myVote);
        // Hover also needs the pointer inside the modal viewport, so a like count scrolled out of
        // view cannot be hot.
        boolean hovered = ctx != null && !marketVoteBusy
                && mouseX >= box[0] && mouseX < box[0] + box[2]
                && mouseY >= box[1] && mouseY < box[1] + box[3]
                && mouseY >= marketModalBodyY && mouseY < marketModalBodyY + marketModalViewportH;
        if (ctx != null) {
            if (hovered)
                ctx.fill(box[0], box[1], box[0] + box[2], box[1] + box[3],
                        house ? House.accent() : 0x33FFFFFF);

            drawSmallIcon(ctx, Icons.HEART, cx, y, liked || hovered);
            ctx.text(font, likes, cx + 14, y, liked ? LIKE_COUNT : cText(), shadow());
            // The hit box is recorded only while drawing, which is when its position is known.
            likeHitbox = box;
            if (hovered && !MarketplaceApi.account().isSignedIn())
                ctx.setTooltipForNextFrame(font, Component.translatable("buildprint.market.like_signin"), mouseX, mouseY);
        }
        cx += heartW + 10;
        String downloads = String.format(Locale.ROOT, "%,d", sel.downloads);
        if (ctx != null) {
            drawSmallIcon(ctx, Icons.DOWNLOAD, cx, y, true);
            ctx.text(font, downloads, cx + 14, y, cText(), shadow());
        }
        cx += 14 + font.width(downloads) + 10;
        if (sel.picked && ctx != null)
            MarketplaceGrid.pickedBadge(ctx, font, cx - 3, y - 2, cText(), shadow());
        return y + 15;
    }

    /**
     * Draws an icon at 75% scale; unlit icons are tinted with partial alpha.
     */
    private static void drawSmallIcon(Gfx g, Icons.Icon icon, int x, int y, boolean lit) {
        g.pose().pushMatrix();
        g.pose().translate(x, y - 2);
        g.pose().scale(0.75f, 0.75f);
        if (lit)
            icon.draw(g, 0, 0);
        else
            GuiSprites.blitTinted(g, icon.sprite(), 0, 0, icon.w(), icon.h(), 0x99FFFFFF);
        g.pose().popMatrix();
    }

    /**
     * Two columns when w is at least 220; a last fact alone in the left column spans the full
     * width, and y advances after each completed row.
     */
    private int factGrid(Gfx ctx, List<String[]> facts, int x, int y, int w) {
        int gap = 10;
        boolean two = w >= MARKET_FACTS_TWO_COLUMNS;
        int colW = two ? (w - gap) / 2 : w;
        for (int i = 0; i < facts.size(); i++) {
            String[] f = facts.get(i);
            int col = two ? i % 2 : 0;

            boolean alone = two && col == 0 && i == facts.size() - 1;
            int cx = x + col * (colW + gap);
            int room = alone ? w : colW;
            if (ctx != null) {
                String label = Text.trim(font, f[0], room / 2);
                ctx.text(font, label, cx, y, cDim(), shadow());
                int vx = cx + font.width(label) + 3;
                ctx.text(font, Text.trim(font, f[1], cx + room - vx), vx, y, cText(), shadow());
            }
            if (!two || col == 1 || alone)
                y += 12;
        }
        return y;
    }

    /**
     * Past kvBottom it only advances y, so clipped lines are not drawn; the label gets at least
     * half the width or whatever the value leaves, trimmed to that.
     */
    private int kv(Gfx ctx, String labelKey, String value, int x, int y, int w) {

        if (y + font.lineHeight > kvBottom)
            return y + 11;
        String label = Component.translatable(labelKey).getString();

        int labelW = Math.min(font.width(label), Math.max(w / 2, w - 4 - font.width(value)));
        label = Text.trim(font, label, labelW);
        ctx.text(font, label, x, y, cDim(), shadow());
        int vx = x + font.width(label) + 4;
        ctx.text(font, Text.trim(font, value, (x + w) - vx), vx, y, cText(), shadow());
        return y + 11;
    }

    private int kvBottom = Integer.MAX_VALUE;

    /**
     * Wraps at 6/7 of the width to leave room for bold text, which is wider, then trims each line
     * to the full width.
     */
    private List<String> boldLines(String text, int w, int maxLines) {
        List<String> lines = Text.wrap(font, text, w * 6 / 7, maxLines);
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines)
            out.add(Text.trimBold(font, line, w));
        return out;
    }

    /**
     * Static, so the chosen column and direction survive reopening; null means no user sort.
     */
    private static String localSort;
    private static boolean localSortAscending = true;

    /**
     * Without a user sort, folder and search listings report name order and recent and favourites
     * report none.
     */
    private String localSortShown() {
        if (localSort != null)
            return localSort;
        boolean byName = localScope == LocalScope.FOLDER
                || (searchQuery != null && !searchQuery.isBlank());
        return byName ? "name" : null;
    }

    /**
     * The ".." row stays first, then folders and then files, each sorted by the chosen key with
     * ties broken by name.
     */
    private List<FileRow> sortLocal(List<FileRow> rows) {
        if (localSort == null)
            return rows;
        Comparator<FileRow> byName = Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT));
        Comparator<FileRow> by = switch (localSort) {
            case "format" -> Comparator.comparing(r -> r.dir() ? ""
                    : SchematicLibrary.formatLabelFor(r.path().getFileName().toString()).orElse(""));
            // Folders and unreadable files sort as -1 by size, before every readable file when
            // ascending.
            case "size" -> Comparator.comparingLong(r -> {
                if (r.dir())
                    return -1;
                SchematicMetaCache.Meta m = SchematicMetaCache.get(r.path());
                return m.ready && !m.error ? (long) m.width * m.height * m.length : -1L;
            });
            // Files whose time cannot be read sort as time 0.
            case "date" -> Comparator.comparingLong(r -> {
                try {
                    return Files.getLastModifiedTime(r.path()).toMillis();
                } catch (IOException e) {
                    return 0L;
                }
            });
            default -> byName;
        };
        Comparator<FileRow> order = (localSortAscending ? by : by.reversed()).thenComparing(byName);
        List<FileRow> up = new ArrayList<>();
        List<FileRow> dirs = new ArrayList<>();
        List<FileRow> files = new ArrayList<>();
        for (FileRow r : rows)
            (r.up() ? up : r.dir() ? dirs : files).add(r);
        dirs.sort(order);
        files.sort(order);
        up.addAll(dirs);
        up.addAll(files);
        return up;
    }

    /**
     * Lists one folder: a ".." row inside the library root, then subfolders and supported
     * schematic files, each sorted by name ignoring case.
     */
    private List<FileRow> folderRows(Path dir) {
        List<FileRow> rows = new ArrayList<>();
        Path root = SchematicLibrary.rootDir();
        if (dir == null)
            dir = root;
        if (!Files.isDirectory(dir))
            return rows;

        // The parent row appears only for folders below the root, so browsing cannot leave the
        // library.
        if (!dir.equals(root) && dir.getParent() != null && dir.startsWith(root))
            rows.add(FileRow.up(dir.getParent()));
        List<FileRow> dirs = new ArrayList<>();
        List<FileRow> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            list.forEach(p -> {
                if (Files.isDirectory(p))
                    dirs.add(FileRow.dir(p, p.getFileName().toString(), folderCountLabel(p)));
                else if (SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                    files.add(FileRow.file(p, stripExtension(p.getFileName().toString()), relativeDate(p)));
            });
        } catch (IOException ignored) {
        }
        Comparator<FileRow> byName = Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT));
        dirs.sort(byName);
        files.sort(byName);
        rows.addAll(dirs);
        rows.addAll(files);
        return rows;
    }

    /**
     * Walks up to 8 levels below the root for supported files whose name contains the query,
     * sorted by name and capped at 200 results.
     */
    private List<FileRow> searchRows(String q) {
        List<FileRow> rows = new ArrayList<>();
        Path root = SchematicLibrary.rootDir();
        if (!Files.isDirectory(root))
            return rows;
        try (Stream<Path> walk = Files.walk(root, 8)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(q))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(200)
                    .forEach(p -> rows
                            .add(FileRow.file(p, stripExtension(p.getFileName().toString()), relativeDate(p))));
        } catch (IOException ignored) {
        }
        return rows;
    }

    private List<FileRow> pathsToRows(List<Path> paths) {
        List<FileRow> rows = new ArrayList<>();
        for (Path p : paths)
            rows.add(FileRow.file(p, stripExtension(p.getFileName().toString()), relativeDate(p)));
        return rows;
    }

    /**
     * Counts supported files up to 8 levels deep for the folder tile; zero or an error shows
     * nothing.
     */
    private static String folderCountLabel(Path dir) {
        long n;
        try (Stream<Path> walk = Files.walk(dir, 8)) {
            n = walk.filter(Files::isRegularFile)
                    .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                    .count();
        } catch (IOException e) {
            return "";
        }
        return n == 0 ? "" : Long.toString(n);
    }

    /**
     * A leading dot is not treated as an extension, so ".hidden" stays as it is, while "a.b.schem"
     * becomes "a.b".
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 0 days reads as today, 1 as yesterday, 2–6 as days ago, 7–27 as weeks (20 days gives 2), and
     * older files show their date.
     */
    private static String relativeDate(Path p) {
        try {
            long ms = Files.getLastModifiedTime(p).toMillis();
            Instant then = Instant.ofEpochMilli(ms);
            long days = Duration.between(then, Instant.now()).toDays();
            if (days <= 0)
                return tr("buildprint.date.today");
            if (days == 1)
                return tr("buildprint.date.yesterday");
            if (days < 7)
                return tr("buildprint.date.days_ago", days);
            if (days < 28)
                return tr("buildprint.date.weeks_ago", days / 7);
            return LocalDate.ofInstant(then, ZoneId.systemDefault()).toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Click handling runs in priority order: ending the placement aside, popup, modal, then
     * pane-specific targets, then ordinary widgets.
     */
    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // A click off the card while it is set aside just ends the aside and is consumed.
        if (placementAside((int) click.x(), (int) click.y()) && !onPlacementCard(click.x(), click.y())) {
            placementView.end();
            return true;
        }
        if (popup.mouseClicked(click))
            return true;

        // While the modal is open every left click is consumed: outside it closes, inside it goes
        // to the scroll bar, the like count or the footer buttons.
        if (activePane == Pane.MARKETPLACE && marketDetailOpen != null
                && click.button() == Keys.MOUSE_BUTTON_LEFT) {

            if (!isInMarketModal(click.x(), click.y())) {
                marketDetailOpen = null;
                rebuildWidgets();
                return true;
            }
            if (marketModalView.mouseClicked(click.x(), click.y()))
                return true;
            if (likeHitbox != null && !marketVoteBusy
                    && click.x() >= likeHitbox[0] && click.x() < likeHitbox[0] + likeHitbox[2]
                    && click.y() >= likeHitbox[1] && click.y() < likeHitbox[1] + likeHitbox[3]
                    && click.y() >= marketModalBodyY && click.y() < marketModalBodyY + marketModalViewportH) {
                onLikeClicked(marketDetailOpen);
                return true;
            }
            for (AbstractWidget w : marketModalWidgets) {
                if (VanillaCalls.mouseClicked(w, click, doubled))
                    return true;
            }
            return true;
        }

        // Recorded before the pane checks so mouseDragged knows whether to orbit the preview.
        previewDrag = click.button() == Keys.MOUSE_BUTTON_LEFT && inPreview(click.x(), click.y());
        if (click.button() == Keys.MOUSE_BUTTON_LEFT) {
            if ((activePane == Pane.LOADED || activePane == Pane.LOCAL)
                    && startDetailScrollDrag(click.x(), click.y()))
                return true;
            if (activePane == Pane.LOCAL && localGrid.startScrollDrag(click.x(), click.y()))
                return true;
            if (activePane == Pane.LOADED && loadedList.view().mouseClicked(click.x(), click.y()))
                return true;
            if (activePane == Pane.MARKETPLACE && overMarketModsLine(click.x(), click.y())) {
                toggleMarketAnyMods();
                return true;
            }
            if (activePane == Pane.MARKETPLACE
                    && marketCategoryList.view().mouseClicked(click.x(), click.y()))
                return true;
            if (activePane == Pane.MARKETPLACE && marketGrid.startScrollDrag(click.x(), click.y()))
                return true;
            if (activePane == Pane.MARKETPLACE && marketCategoryList.isInside(click.x(), click.y())) {
                if (marketCategoryList.mouseClicked(click.x(), click.y()) == ScrollList.Hit.ROW) {
                    marketCategory = marketCategoryList.selected().value();
                    marketFetch(true);
                }
                return true;
            }
            if (activePane == Pane.MARKETPLACE && marketGrid.isInside(click.x(), click.y())) {
                // A header click returns null for no header, an empty string when only the grid's
                // own ordering changed, or a server sort that triggers a new fetch.
                String fetch = marketGrid.headerClick(click.x(), click.y());
                if (fetch != null) {
                    if (!fetch.isEmpty() && !fetch.equals(marketSort)) {
                        marketSort = fetch;
                        marketGrid.serverSort(fetch);
                        marketFetch(true);
                    }
                    rebuildWidgets();
                    return true;
                }
                Listing clicked = marketGrid.clickedCard(click.x(), click.y());
                if (clicked != null) {
                    marketDetailOpen = clicked;

                    refreshOpenListing(clicked.slug);
                    rebuildWidgets();
                }
                return true;
            }
            if (activePane == Pane.LOCAL && localGrid.isInside(click.x(), click.y())) {
                FileTileGrid.Hit hit = localGrid.click(click.x(), click.y());
                if (hit == FileTileGrid.Hit.SORT) {
                    localSort = localGrid.sortId();
                    localSortAscending = localGrid.sortAscending();

                    FileRow was = localList.selected();
                    List<FileRow> rows = recomputeLocalRows();
                    localList.setItems(rows);
                    // Reselects the previous row in the new order; records compare by value, so an
                    // equal row is found.
                    localList.setSelectedIndex(was == null ? -1 : rows.indexOf(was));
                    rebuildWidgets();
                    return true;
                }
                if (hit == FileTileGrid.Hit.STAR) {
                    FileRow r = localGrid.at(click.x(), click.y());
                    if (r != null)
                        SchematicHistory.toggleFavorite(r.path());
                    localList.setItems(recomputeLocalRows());
                    rebuildWidgets();
                    return true;
                }
                if (hit == FileTileGrid.Hit.TILE) {
                    localList.setSelectedIndex(localGrid.selected());
                    // A double click on a file loads it; on a folder it opens the folder.
                    openOrSelectLocal(doubled);
                }
                return true;
            }
            if (activePane == Pane.LOADED && loadedList.isInside(click.x(), click.y())) {
                // Edits are committed before the selection can change, so typed values go to the
                // build they were typed for.
                commitEdits();
                ScrollList.Hit hit = loadedList.mouseClicked(click.x(), click.y());
                // Clicking a row rather than an icon, action or section resets the detail scroll
                // to the top for the new build.
                if (hit == ScrollList.Hit.ICON || hit == ScrollList.Hit.ACTION
                        || hit == ScrollList.Hit.SECTION)
                    rebuildWidgets();
                else {
                    detailView.scrollTo(0);
                    rebuildWidgets();
                }
                return true;
            }
            // Outside the rows area, detail widgets are skipped, so scrolled-out or overlapping
            // controls cannot take clicks meant for other widgets.
            boolean inRows = click.y() >= rowsTop && click.y() < contentBottom
                    && click.x() >= rowsX && click.x() < rowsX + rowsW;
            if (!inRows && (activePane == Pane.LOADED || activePane == Pane.LOCAL)) {

                for (GuiEventListener l : children()) {
                    if (detailWidgets.contains(l))
                        continue; 
                    if (VanillaCalls.mouseClicked(l, click, doubled)) {
                        setFocused(l);
                        setDragging(true);
                        return true;
                    }
                }
                setFocused(null); 
                return false;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    /**
     * The first scroll view that is dragging handles the movement; only then does a preview drag
     * orbit or pan.
     */
    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        if (detailView.mouseDragged(click.y())) {
            applyDetailScroll();
            return true;
        }
        if (marketModalView.mouseDragged(click.y()))
            return true;
        if (localGrid.scrollDragTo(click.y()))
            return true;
        if (loadedList.mouseDragged(click.y()))
            return true;
        if (marketCategoryList.mouseDragged(click.y()))
            return true;
        if (marketGrid.isDraggingScroll()) {
            marketGrid.scrollDragTo(click.y());
            return true;
        }
        // Shift pans the preview; a plain drag orbits at 0.7 of the mouse movement.
        if (previewDrag && inPreview(click.x(), click.y())) {
            if ((click.modifiers() & Keys.MOD_SHIFT) != 0)
                SchematicPreview.pan(dx, dy);
            else
                SchematicPreview.orbit(dx * 0.7, dy * 0.7);
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    /**
     * Ends every drag state, since the release may come after the pointer left the widget that
     * started it.
     */
    @Override
    public boolean mouseReleased(Click event) {
        previewDrag = false;
        detailView.mouseReleased();
        marketModalView.mouseReleased();
        localGrid.endScrollDrag();
        loadedList.mouseReleased();
        marketCategoryList.mouseReleased();
        marketGrid.endScrollDrag();
        return super.mouseReleased(event);
    }

    private boolean isInMarketModal(double mx, double my) {
        return mx >= marketModalX && mx < marketModalX + marketModalW
                && my >= marketModalY && my < marketModalY + marketModalH;
    }

    private boolean startDetailScrollDrag(double mx, double my) {
        if (!detailView.mouseClicked(mx, my))
            return false;
        applyDetailScroll();
        return true;
    }

    /**
     * Scroll priority: popup, number box under the pointer, preview zoom, modal, detail rows, then
     * the pane's lists.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        if (popup.mouseScrolled(vAmt))
            return true;
        // Number boxes take the wheel only below rowsTop, which is where detail rows are drawn.
        NumberBox wheelField = NumberBox.wheelTarget(mouseY >= rowsTop ? detailWidgets : List.of(), mouseX, mouseY);
        if (wheelField != null && wheelField.mouseScrolled(mouseX, mouseY, hAmt, vAmt))
            return true;
        if (inPreview(mouseX, mouseY)) {
            if (vAmt != 0) SchematicPreview.zoom(vAmt);
            return true;
        }

        if (activePane == Pane.MARKETPLACE && marketDetailOpen != null) {
            marketModalView.wheel(vAmt);
            return true;
        }

        boolean inRows = mouseX >= rowsX && mouseX < rowsX + rowsW && mouseY >= rowsTop
                && mouseY < contentBottom;
        if ((activePane == Pane.LOADED || activePane == Pane.LOCAL)
                && detailView.scrolls() && inRows) {
            if (detailView.wheel(vAmt))
                applyDetailScroll();
            return true;
        }
        if (activePane == Pane.MARKETPLACE) {
            if (marketCategoryList.mouseScrolled(mouseX, mouseY, vAmt))
                return true;
            if (marketGrid.isInside(mouseX, mouseY)) {
                // Scrolling near the bottom also requests the next page, without waiting for tick.
                boolean moved = marketGrid.scrollBy(vAmt);
                if (marketGrid.nearBottom() && marketHasMore && !marketLoading)
                    marketFetch(false);
                if (moved)
                    return true;
            }
        }

        if (activePane == Pane.LOCAL && localGrid.isInside(mouseX, mouseY)) {
            if (localGrid.scrollBy(vAmt))
                return true;
        }

        ScrollList<?> list = activePane == Pane.LOADED ? loadedList : null;
        if (list != null && list.mouseScrolled(mouseX, mouseY, vAmt))
            return true;
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    /**
     * The preview counts as present only when its pane actually shows one.
     */
    private boolean inPreview(double mx, double my) {
        boolean shown = switch (activePane) {
            case LOCAL -> localList != null && localList.selected() != null
                    && !localList.selected().dir();
            case LOADED -> loadedList != null && selectedBuild() != null;
            case MARKETPLACE -> false;
        };
        return shown && previewW > 0 && mx >= previewX && mx < previewX + previewW
                && my >= previewY && my < previewY + previewH;
    }

    /**
     * Folders open in FOLDER scope; a file loads when asked to, otherwise the screen just rebuilds
     * for the new selection.
     */
    private void openOrSelectLocal(boolean load) {
        FileRow row = localList.selected();
        if (row != null && row.dir()) {
            localDir = row.path();
            localScope = LocalScope.FOLDER;
            localList.setSelectedIndex(-1);
            rebuildWidgets();
            return;
        }
        if (row != null && load) {
            loadSelectedLocal();
            return;
        }
        rebuildWidgets();
    }

    /**
     * Decodes on a daemon thread; the result is shown on the client thread only if the same path
     * is still requested, so late decodes for an old selection are dropped.
     */
    private void requestPreview(Path path) {
        if (path.equals(currentPreviewPath))
            return;
        currentPreviewPath = path;
        SchematicPreview.resetView();

        // Clears the preview so the old schematic is not shown while the new one decodes.
        SchematicPreview.show(null);
        Thread t = new Thread(() -> {
            try {
                Schematic s = SchematicFormatRegistry.read(path);
                Minecraft.getInstance().execute(() -> {
                    if (path.equals(currentPreviewPath))
                        SchematicPreview.show(s);
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> {
                    if (path.equals(currentPreviewPath))
                        SchematicPreview.show(null);
                });
            }
        }, "buildprint-preview-decode");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Commits edits and closes the popup before switching; the detail scroll returns to the top.
     */
    private void selectPane(Pane pane) {
        if (pane == activePane)
            return;
        commitEdits();
        popup.close();
        activePane = pane;
        detailView.scrollTo(0);
        rebuildWidgets();
    }

    /**
     * Loading is asynchronous; the screen switches to Loaded at once and onLoadedIntoWorld selects
     * the build once it exists.
     */
    private void loadSelectedLocal() {
        FileRow row = localList.selected();
        if (row == null || row.dir())
            return;
        SchematicLoader.loadIntoWorld(row.path(), this::onLoadedIntoWorld, this::showLoadError);
        activePane = Pane.LOADED;
        rebuildWidgets();
    }

    /**
     * Makes sure the library folder exists before the dialog opens in it, then switches to Loaded
     * as for other loads.
     */
    private void openFilePicker() {
        SchematicLibrary.ensureRootExists();
        NativeFileDialog.openSchematic(SchematicLibrary.rootDir(),
                path -> SchematicLoader.loadIntoWorld(path, this::onLoadedIntoWorld, this::showLoadError));
        activePane = Pane.LOADED;
        rebuildWidgets();
    }

    private void showLoadError(Component msg) {
        showBanner(msg, false);
    }

    /**
     * 140 ticks, about 7 seconds at 20 ticks per second.
     */
    private void showBanner(Component msg, boolean good) {
        loadError = msg;
        bannerGood = good;
        loadErrorTicks = 140;
    }

    /**
     * Selected on the next refresh through pendingSelectLoadedId, which refreshLoaded resolves.
     */
    private void onLoadedIntoWorld(LoadedSchematic ls) {
        pendingSelectLoadedId = ls.id();
        rebuildWidgets();
    }

    /**
     * Saves the name box and coordinates into the selected build; a blank name is ignored and
     * invalid coordinates keep the current values.
     */
    private void commitEdits() {
        if (loadedList == null)
            return;
        LoadedSchematic sel = selectedBuild();
        if (sel == null)
            return;
        if (nameBox != null && !nameBox.getValue().isBlank())
            sel.setDisplayName(nameBox.getValue().trim());
        Placement p = sel.placement();
        p.setOrigin(parseInt(xBox, p.originX), parseInt(yBox, p.originY), parseInt(zBox, p.originZ));
        PlacementPersistence.saveCurrent();
    }

    /**
     * Moves the build only when a coordinate actually changed, and marks the movement so the menu
     * can fade aside.
     */
    private void applyCoordsLive(LoadedSchematic sel) {
        Placement p = sel.placement();
        int x = parseInt(xBox, p.originX);
        int y = parseInt(yBox, p.originY);
        int z = parseInt(zBox, p.originZ);
        if (x == p.originX && y == p.originY && z == p.originZ)
            return;
        p.setOrigin(x, y, z);
        sel.showForPlacing();
        placementView.moved(System.currentTimeMillis());
    }

    /**
     * Commits typed values first so alignment starts from them; watching begins only when a job
     * was started.
     */
    private void autoPlace(LoadedSchematic sel) {
        commitEdits();
        autoJob = AutoAlignService.start(sel);
        autoWatching = autoJob != null;
        if (autoButton != null)
            autoButton.setMessage(autoButtonLabel());
    }

    private void cancelAutoPlace() {
        AutoAlignService.cancel();
        autoJob = null;
        autoWatching = false;
        rebuildWidgets();
    }

    /**
     * While the job runs, only the button label updates; when it finishes, the outcome banner is
     * shown once claimOutcome allows it, and the screen rebuilds.
     */
    private void tickAutoPlace() {
        if (!autoWatching)
            return;
        AutoAlignJob job = AutoAlignService.current();
        if (job == null) {
            autoWatching = false;
            return;
        }
        if (!job.phase().finished()) {
            autoJob = job;
            if (autoButton != null)
                autoButton.setMessage(autoButtonLabel());
            return;
        }
        autoWatching = false;

        autoJob = null;
        if (job.claimOutcome()) {
            Component outcome = job.outcomeMessage(false);
            if (outcome != null)
                showBanner(outcome, job.outcomeGood());
        }
        rebuildWidgets();
    }

    /**
     * A spinner frame every 120 ms with the job's percentage, as in "⠙ 42%".
     */
    private Component autoButtonLabel() {
        if (autoJob != null && !autoJob.phase().finished())
            return Component.literal(SPINNER[
                    (int) (Util.getMillis() / 120 % SPINNER.length)]
                    + " " + autoJob.percent() + "%");
        return Component.translatable("buildprint.manage.auto_place");
    }

    private void persistAndRebuild() {
        PlacementPersistence.saveCurrent();
        rebuildWidgets();
    }

    /**
     * Builds the Loaded list: loaded builds sorted by id, saved placements in other dimensions
     * that are not loaded there, placements missing here, then the search filter and the selection
     * restore.
     */
    private void refreshLoaded() {

        List<LoadedSchematic> builds = SchematicManager.snapshot();
        builds.sort(Comparator.comparingInt(LoadedSchematic::id));
        List<LoadedItem> items = new ArrayList<>();
        for (LoadedSchematic ls : builds) {
            items.add(new LoadedItem(ls, null, null));
            // A just-loaded build that belongs to another place gets its section opened so it can
            // be seen and selected.
            if (ls.id() == pendingSelectLoadedId && placeOf(ls) != null)
                openPlaces.add(placeOf(ls));
        }

        if (savedElsewhere == null)
            savedElsewhere = PlacementPersistence.savedInOtherDimensions();
        savedElsewhere.forEach((key, entries) -> {
            for (PlacementEntry saved : entries) {
                // A saved entry is hidden when a build with the same name is loaded in its
                // dimension.
                boolean loaded = builds.stream().anyMatch(other ->
                        Objects.equals(other.dimension(), WorldKeys.dimension(key))
                                && other.displayName().equals(PlacementPersistence.nameOf(saved)));
                if (!loaded)
                    items.add(new LoadedItem(null, saved, key));
            }
        });
        for (PlacementEntry entry : PlacementPersistence.missingHere())
            items.add(new LoadedItem(null, entry, null));

        String q = loadedSearchQuery == null ? "" : loadedSearchQuery.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty())
            items.removeIf(it -> !SchematicLibrary.displayName(it.name())
                    .toLowerCase(Locale.ROOT).contains(q));

        LoadedItem selected = loadedList.selected() == null ? null : loadedList.selected().item();
        List<LoadedPlaces.Row<LoadedItem>> rows = LoadedPlaces.arrange(items, BuildprintScreen::placeOf, this::placeOpen);
        loadedList.setItems(rows);
        int at = -1;

        // The pending id wins and stops the search; otherwise the last row equal to the previous
        // selection is chosen.
        for (int i = 0; i < rows.size(); i++) {
            LoadedItem item = rows.get(i).item();
            if (item == null)
                continue;
            if (item.build() != null && item.build().id() == pendingSelectLoadedId) {
                at = i;
                break;
            }

            if (item.equals(selected))
                at = i;
        }
        pendingSelectLoadedId = -1;
        if (at != loadedList.selectedIndex())
            loadedList.setSelectedIndex(at);
    }

    private LoadedSchematic selectedBuild() {
        LoadedPlaces.Row<LoadedItem> row = loadedList.selected();
        return row == null || row.section() ? null : row.item().build();
    }

    private LoadedItem selectedSaved() {
        LoadedPlaces.Row<LoadedItem> row = loadedList.selected();
        return row == null || row.section() || row.item().saved() == null ? null : row.item();
    }

    /**
     * Null means the current world and dimension; saved entries without a key are "other_world" or
     * "missing", and keyed ones use their dimension.
     */
    private static String placeOf(LoadedItem item) {
        if (item.build() != null)
            return placeOf(item.build());
        if (item.savedKey() == null)
            return PlacementPersistence.ofOtherWorld(item.saved()) ? "other_world" : "missing";
        return WorldKeys.dimension(item.savedKey());
    }

    private static String placeOf(LoadedSchematic ls) {
        return LoadedPlaces.placeOf(ls.isInOtherWorld(), ls.dimension(), CurrentWorld.dimension());
    }

    /**
     * Counts loaded builds whose place is null, meaning in the current world and dimension.
     */
    private static int hereCount() {
        return (int) SchematicManager.snapshot().stream().filter(ls -> placeOf(ls) == null).count();
    }

    /**
     * "missing" is open unless folded; other places open only by user choice, and an active search
     * opens all sections.
     */
    private boolean placeOpen(String place) {

        if ("missing".equals(place) && !missingFolded)
            return true;
        return openPlaces.contains(place)
                || (loadedSearchQuery != null && !loadedSearchQuery.isBlank());
    }

    /**
     * Folding is disabled during a search because every section is forced open then.
     */
    private void togglePlace(String place) {

        if (loadedSearchQuery != null && !loadedSearchQuery.isBlank())
            return;
        if ("missing".equals(place))
            missingFolded = !missingFolded;
        else if (!openPlaces.remove(place))
            openPlaces.add(place);
    }

    private static String placeCaption(String place) {
        if ("missing".equals(place))
            return tr("buildprint.loaded.missing");
        return "other_world".equals(place) ? tr("buildprint.loaded.in_other_world")
                : tr("buildprint.loaded.in", placeName(place));
    }

    /**
     * The three vanilla dimensions get translated names; others go through
     * LoadedPlaces.readableName.
     */
    private static String placeName(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> tr("buildprint.loaded.place.overworld");
            case "minecraft:the_nether" -> tr("buildprint.loaded.place.nether");
            case "minecraft:the_end" -> tr("buildprint.loaded.place.end");
            default -> LoadedPlaces.readableName(dimension);
        };
    }

    /**
     * Loaded builds go through removeLoaded; saved entries are forgotten in their store and the
     * cached map reloads on the next refresh.
     */
    private void removeRow(LoadedPlaces.Row<LoadedItem> row) {
        LoadedItem item = row.item();
        if (item.build() != null) {
            removeLoaded(item.build());
            return;
        }
        if (item.savedKey() == null)
            PlacementPersistence.forgetMissing(item.saved());
        else
            PlacementPersistence.forgetSaved(item.savedKey(), item.saved());
        savedElsewhere = null; 
        loadedList.setSelectedIndex(-1);
        rebuildWidgets();
    }

    /**
     * A non-blank search overrides the scope; either way the rows pass through sortLocal.
     */
    private List<FileRow> recomputeLocalRows() {
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty())
            return sortLocal(searchRows(q));
        return sortLocal(switch (localScope) {
            case FOLDER -> folderRows(localDir);
            case RECENT -> pathsToRows(SchematicHistory.recentPaths());
            case FAVORITES -> pathsToRows(SchematicHistory.favoritePaths());
        });
    }

    /**
     * A missing box or unparsable text yields the fallback.
     */
    private static int parseInt(EditBox box, int fallback) {
        if (box == null)
            return fallback;
        try {
            return Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Arrow keys move through the local grid and Enter opens the selection, unless the search box
     * has focus; the open-menu key closes the menu when no text field has focus.
     */
    @Override
    public boolean keyPressed(KeyPress event) {
        if (popup.keyPressed(event))
            return true;
        if (activePane == Pane.LOCAL && (searchBox == null || !searchBox.isFocused())) {
            int k = event.key(), dx = 0, dy = 0;
            if (k == Keys.KEY_LEFT)
                dx = -1;
            else if (k == Keys.KEY_RIGHT)
                dx = 1;
            else if (k == Keys.KEY_UP)
                dy = -1;
            else if (k == Keys.KEY_DOWN)
                dy = 1;
            if (dx != 0 || dy != 0) {
                localList.setSelectedIndex(localGrid.move(dx, dy));
                rebuildWidgets();
                return true;
            }
            if ((k == Keys.KEY_RETURN
                    || k == Keys.KEY_NUMPADENTER)
                    && localList.selected() != null) {
                openOrSelectLocal(true);
                return true;
            }
        }
        // The 400,000,000 ns (400 ms) guard keeps the key press that opened the menu from closing
        // it.
        if (!(getFocused() instanceof EditBox)
                && System.nanoTime() - openedAt > 400_000_000
                && BuildprintClient.matches(BuildprintClient.openMenuKey(), event)) {
            onClose();
            return true;
        }
        if (event.key() == Keys.KEY_ESCAPE
                && activePane == Pane.MARKETPLACE && marketDetailOpen != null) {
            marketDetailOpen = null;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Edits are saved and the preview hidden before returning to the parent screen.
     */
    @Override
    public void onClose() {
        commitEdits();
        SchematicPreview.hide();
        Screens.open(parent);
    }

    /**
     * Remembers the pane for the next screen and drops the listeners so a closed screen is no
     * longer rebuilt.
     */
    @Override
    public void removed() {
        super.removed();
        lastPane = activePane;

        MarketplaceApi.account().setChangeListener(null);
        SyncManager.setChangeListener(null);
    }

    /**
     * The game keeps running while the menu is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * For folders the date field holds the file count label instead of a date.
     */
    private record FileRow(Path path, String name, String date, boolean dir, boolean up) {
        static FileRow file(Path p, String name, String date) {
            return new FileRow(p, name, date, false, false);
        }

        static FileRow dir(Path p, String name, String count) {
            return new FileRow(p, name, count, true, false);
        }

        /**
         * Parent row: points at the parent folder and is flagged both as a folder and as the up
         * row.
         */
        static FileRow up(Path parent) {
            return new FileRow(parent, "..", "", true, true);
        }
    }

    private record CategoryRow(String value, String label, int count) {
    }

    /**
     * Exactly one of build and saved is set; savedKey is null for placements missing here.
     */
    private record LoadedItem(LoadedSchematic build, PlacementEntry saved, String savedKey) {
        String name() {
            return build != null ? build.displayName() : PlacementPersistence.nameOf(saved);
        }
    }

    /**
     * Positions are unscrolled; renderRows subtracts the scroll offset when drawing.
     */
    private record Decor(Decor.Kind kind, int x, int y, int w, int h, Component text) {
        enum Kind {CAPTION, LABEL, CARD, RULE, NOTE, HINT, STATS}
    }
}

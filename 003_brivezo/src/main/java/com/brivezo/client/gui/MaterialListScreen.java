package com.brivezo.client.gui;

import com.brivezo.client.BlockLooks;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.RowItems;
import com.brivezo.client.contents.ContainerMaterials;
import com.brivezo.client.contents.CopycatProgress;
import com.brivezo.client.contents.CreateMaterials;
import com.brivezo.client.entities.EntityMaterials;
import com.brivezo.client.integration.SortedBridge;
import com.brivezo.client.materials.ChestOrder;
import com.brivezo.client.materials.ChestRequests;
import com.brivezo.client.materials.GatherList;
import com.brivezo.client.materials.Gathering;
import com.brivezo.client.materials.MaterialChecks;
import com.brivezo.client.materials.RawRecipes;
import com.brivezo.client.render.FocusView;
import com.brivezo.client.render.OverlayMute;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.AddedItems;
import com.brivezo.schematic.compare.BannerDesigns;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.CopycatMaterials;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.RawMaterials;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.compare.SignMaterials;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.swap.BlockSwapService;
import com.brivezo.schematic.swap.BlockSwaps;
import com.brivezo.schematic.swap.KeptCellService;
import com.brivezo.schematic.swap.SchematicSwapper;
import com.brivezo.schematic.swap.SwapOffers;
import com.brivezo.sync.SyncManager;
import com.telrario.common.compat.InputCompat;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.SearchRank;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.Theme;
import com.telrario.common.ui.settings.CaptionGroups;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.SortHeader;
import com.telrario.common.ui.settings.TextField;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The Materials screen: the material list of a build.
 *
 * <p>For a loaded placement it tracks progress (placed / total, what you carry, what sits in indexed
 * chests and what is left to get). For a schematic file it is a plain bill, decoded on a worker thread.
 *
 * <p>Displayed amounts go through {@link RawMaterials#amount} so they respect the materials unit
 * (items / stacks / boxes).
 */
public class MaterialListScreen extends KitScreen {

    /** Height of a material row. */
    private static final int ROW_H = 24;
    /** Height of a group caption. */
    private static final int GROUP_H = 16;
    /** Extra space above a caption of a group that stands apart. */
    private static final int SECTION_GAP = 18;
    private static final int ICON = 16;
    /** Stack size assumed when a material has no item form. */
    private static final int STACK = 64;
    private static final int CHECK = 16;
    /** How long the indexed chest counts are reused before asking again. */
    private static final long STORED_REFRESH_MS = 1000L;

    private int cGood() { return KitStyle.good(); }

    private int cInfo() { return KitStyle.info(); }

    private int cStored() { return KitStyle.stored(); }

    private int cRule() { return house ? House.RULE : 0x30000000; }
    /** Row hover wash. */
    private int cHover() {
        if (!house) return 0x20000000;
        return Look.light() ? 0x14000000 : 0x18FFFFFF;
    }
    /** Outline of a missing icon. */
    private int cBorder() { return house ? 0xFF000000 : 0xFF555555; }
    /** A row control drawn as a ghost glyph, plated on hover. */
    private void plate(Gfx ctx, Icons.Icon icon, int x, int y, int size, boolean hot, Draw.Plate state) {
        KitStyle.ghost(ctx, icon, x, y, size, hot, false, state);
    }

    // Tooltip colours, cached so the tooltip doesn't redo the colour math each frame.
    private static final int RGB_NAME = Theme.rgb(0xFFE6E8EA);
    private static final int RGB_LABEL = Theme.rgb(0xFF8A9199);
    private static final int RGB_FAINT = Theme.rgb(0xFF6E767E);
    private static final int RGB_DONE = Theme.rgb(0xFF7FD17F);
    private static final int RGB_OWED = Theme.rgb(0xFFE6C07F);
    private static final int RGB_SWAP = Theme.rgb(0xFF7FB2E0);
    private static final int RGB_STORED = Theme.rgb(0xFFC7A46E);
    private final String buildName;
    private final boolean withProgress;
    /** The loaded placement the list works against; {@code null} when it came from a file. */
    private final LoadedSchematic loaded;
    private volatile Schematic decoded;
    private Path filePath;
    private volatile MaterialList list;
    private boolean reading;
    /** Whether rows are broken down into raw materials. Remembered across opens. */
    private static boolean rawView;

    /** The sort column. Remembered across opens. */
    private static String sortBy = "missing";

    /** The direction of {@link #sortBy}. */
    private static boolean sortAscending;
    private boolean filterNeeded;
    private boolean layerOnly;
    private String query = "";

    /** Whether the {@code REMOVED} group is unfolded. */
    private boolean removedOpen;

    /** Whether the {@code DONE} group is unfolded (it only folds while the needed filter is on). */
    private boolean doneOpen;
    /** Whether the {@code READY} group is unfolded. */
    private boolean readyOpen = true;

    /** The file's material counts per swapped-out block, refreshed with the swaps signature. */
    private Map<String, Integer> fileCounts = Map.of();
    private String fileCountsFor;

    /** The ticks and removals of this build, persisted. */
    private final MaterialChecks.Entry checks;

    private EditBox searchBox;
    private KitButton refreshBtn;

    private InventoryTally inv = InventoryTally.EMPTY;

    /** Per-material counts in Sorted-indexed containers; empty when Sorted isn't available. */
    private Map<String, Integer> stored = Map.of();

    private boolean storedShown;
    private long storedCheckedAt;

    /** One transient footer message (copy result, locate miss, ...). */
    private String receipt;

    private int receiptColor;
    private long receiptAt;

    private boolean hasAnyRows;
    private boolean rawEstimate;
    private boolean refreshPending;
    private long refreshFlashUntil;
    private final ScrollView view = new ScrollView();
    /** Clicking a column header re-sorts the rows by it. */
    private final SortHeader header = new SortHeader("missing", false);
    private int listX;
    private int listW;
    private int listTop;
    private int listBottom;
    private int tickCounter;
    private int hoveredRow = -1;

    private enum Zone {BODY, CHECK, EYE, LOCATE, SWAP, REMOVE, CAPTION, CAPTION_ACTION}

    private Zone hoverZone = Zone.BODY;

    /** The in-window block picker used to swap a material for another, or {@code null}. */
    private BlockPicker picker;

    /** Opens the block picker for swapping out {@code original}. */
    public void openPicker(String original) {
        picker = new BlockPicker(List.of(original), original);
        rebuildWidgets();
    }

    /** Opens the block picker straight at the state step for {@code replacement}. */
    public void openPlacementStep(String original, String replacement) {
        picker = new BlockPicker(List.of(original), original);
        picker.openState(replacement, Map.of());
        rebuildWidgets();
    }

    private MaterialListScreen(Screen parent, String title, boolean withProgress,
                               LoadedSchematic loaded, String checksKey) {
        super(Component.literal(title), parent);
        this.buildName = title;
        this.withProgress = withProgress;
        this.loaded = loaded;
        this.filterNeeded = true;
        // Layer scope starts on whenever the placement is sliced.
        this.layerOnly = loaded != null && loaded.sliceEnabled();
        this.checks = MaterialChecks.of(checksKey);
        RawRecipes.refresh();
        // A bill has no placed/missing columns, and progress has no total/chests sort.
        if (!withProgress && !sortBy.equals("name")) sortBy = "total";
        else if (withProgress && (sortBy.equals("total") || sortBy.equals("chests"))) sortBy = "missing";
    }

    /** A loaded building: the diff-backed list, optionally sliced to the current layer. */
    public static MaterialListScreen forLoaded(Screen parent, LoadedSchematic ls) {
        String key = MaterialChecks.keyFor(ls);
        MaterialListScreen s = new MaterialListScreen(parent,
                SchematicLibrary.displayName(ls.displayName()), true, ls, key);
        // A loaded build's list is computed right away on this thread.
        s.list = s.computeLoadedList();
        return s;
    }

    /** A schematic file: decoded off-thread. */
    public static MaterialListScreen forFile(Screen parent, Path path, String displayName) {
        MaterialListScreen s = new MaterialListScreen(parent, displayName, false, null,
                path.toAbsolutePath().normalize().toString());
        s.filePath = path;
        // Set before the worker starts, so the first frame already shows the reading message.
        s.reading = true;
        s.decode(path);
        return s;
    }

    private MaterialList computeLoadedList() {
        if (loaded == null) return null;
        // Both are checked because layerOnly can stay set after slicing is turned off; then the
        // whole build is listed.
        if (layerOnly && loaded.sliceEnabled()) {
            int lo = loaded.sliceLevel();
            // Level 10 with thickness 3 passes lo 10 and hi 13.
            int hi = lo + loaded.sliceThickness();
            Placement p = loaded.placement();
            return DiffCache.get(loaded)
                    .buildMaterialList(loaded.sliceAxis(), p.rotation, p.flipped, lo, hi);
        }
        // The layer list has no extras, container contents or entity items. The whole-build list
        // adds them in that order.
        return withContainerItems(
                withExtras(DiffCache.displayMaterials(loaded), loaded.schematic(), loaded),
                loaded.schematic(), loaded).withEntityItems(EntityMaterials.of(loaded));
    }

    /**
     * Adds the items the build needs beyond its blocks - sign and banner materials, copycat materials,
     * Create materials and added items such as books - as extras, with what is already done.
     */
    private MaterialList withExtras(MaterialList ml, Schematic schematic, LoadedSchematic loaded) {
        if (ml == null || schematic == null) return ml;
        Map<String, Integer> extras = new LinkedHashMap<>();
        Minecraft mc = Minecraft.getInstance();
        // Sign materials need the level's registry access, so they are left out without a level.
        if (mc.level != null) {
            // Cached per schematic.
            if (signsFor != schematic) {
                signs = SignMaterials.extras(schematic, mc.level.registryAccess());
                signsFor = schematic;
            }
            signs.forEach((id, n) -> extras.merge(id, n, Integer::sum));
        }
        if (copycatsFor != schematic) {
            copycats = CopycatMaterials.extras(schematic);
            copycatsFor = schematic;
        }
        copycats.forEach((id, n) -> extras.merge(id, n, Integer::sum));
        // Copycat progress is only asked for when the build has copycat materials. It is copied
        // into a HashMap because Create and added-item progress are merged into it.
        Map<String, Integer> done = new HashMap<>(loaded != null && mc.level != null && !copycats.isEmpty()
                ? CopycatProgress.done(loaded, mc.level) : Map.of());
        CreateMaterials.Result create = loaded != null && mc.level != null
                ? CreateMaterials.of(loaded, mc.level) : CreateMaterials.of(schematic);
        create.wanted().forEach((id, n) -> extras.merge(id, n, Integer::sum));
        create.done().forEach((id, n) -> done.merge(id, n, Integer::sum));
        SchematicDiff diff = loaded != null ? DiffCache.get(loaded) : null;
        // -1 stands for no diff, so the added-items cache refreshes when a diff appears later.
        long generation = diff != null ? diff.generation() : -1;
        // Added items count as done on cells the diff reads as correct; cached per diff generation.
        if (booksFor != schematic || booksGeneration != generation) {
            books = AddedItems.of(schematic, diff == null ? null
                    : (x, y, z) -> diff.status(x, y, z) == CellStatus.CORRECT);
            booksFor = schematic;
            booksGeneration = generation;
        }
        books.wanted().forEach((id, n) -> extras.merge(id, n, Integer::sum));
        books.done().forEach((id, n) -> done.merge(id, n, Integer::sum));
        // Blocks named in create.replaced() leave the block rows before the extras go in.
        return ml.withoutBlocks(create.replaced()).withExtras(extras, done);
    }

    private AddedItems.Counts books = new AddedItems.Counts(Map.of(), Map.of());
    private Schematic booksFor;
    private long booksGeneration;
    /** Copycat materials of the build, cached per schematic. */
    private Map<String, Integer> copycats = Map.of();
    private Schematic copycatsFor;
    /** Sign and banner materials of the build, cached per schematic. */
    private Map<String, Integer> signs = Map.of();

    private Schematic signsFor;

    private static final int COL_GAP = 6;

    /** The side column: the list controls at its head and the totals strip at its foot. */
    private CaptionGroups column;

    /** The totals strip's vertical extent, set by {@link #layout} and drawn by {@link #drawSummary}. */
    private int summaryTop, summaryBottom;

    // The totals, computed by sumUp on each rebuild.
    private long sumCarry, sumChests, sumToGet, sumBlocks, sumStacks;
    private int sumMaterials;

    /**
     * Adds the contents of the build's containers, or only what its crafters need, depending on the
     * config.
     */
    private static MaterialList withContainerItems(MaterialList ml, Schematic schematic, LoadedSchematic loaded) {
        Minecraft mc = Minecraft.getInstance();
        if (ml == null || schematic == null || mc.level == null) return ml;
        BuildprintConfig cfg = ConfigManager.get();
        if (!cfg.containerContents && !cfg.assistFillCrafters) return ml;
        // Only crafter needs are listed when container contents are off but crafter assist is on.
        boolean craftersOnly = !cfg.containerContents;
        return ml.withContainerItems(loaded != null
                ? ContainerMaterials.of(loaded, mc.level, craftersOnly)
                : ContainerMaterials.of(schematic, mc.level, craftersOnly));
    }

    private void decode(Path path) {
        // The worker writes decoded and list, both volatile, and clears reading in finally. The
        // reading message ends whether decoding worked or threw; on failure the list stays null.
        Thread t = new Thread(() -> {
            try {
                Schematic s = SchematicFormatRegistry.read(path);
                decoded = s;
                list = withContainerItems(
                        withExtras(MaterialList.fromSchematic(s), s, null), s, null);
            } catch (Exception e) {
                // Unreadable: list stays null and the screen shows the unreadable message.
            } finally {
                reading = false;
            }
        }, "buildprint-materials-decode");
        // A daemon thread, so a slow decode never holds the game process open on exit.
        t.setDaemon(true);
        t.start();
    }

    /** The side column: a quarter of the content width, clamped to 140..184 px. */
    @Override
    protected int navWidth(int contentW) {
        // 800 px of content gives 200, clamped to 184; 400 px gives 100, raised to 140.
        return Math.max(140, Math.min(184, contentW / 4));
    }

    @Override
    protected int maxContentWidth() {
        return 800;
    }

    /** The text beside the title: progress or bill totals, plus the ticked and focus summaries. */
    @Override
    protected String titleBeside() {
        MaterialList ml = list;
        if (ml == null) return "";
        String ticked = checks.done.isEmpty() && checks.removed.isEmpty() ? ""
                : "  \u00b7  " + Component.translatable("buildprint.materials.ticked_summary",
                checks.done.size(), checks.removed.size()).getString();
        if (withProgress) {
            // The locate hint takes the title line when it doesn't fit in the column.
            String tip = titleHint(ticked + focusSummary());
            if (tip != null) return tip;
            String pct = String.format(Locale.ROOT, "%.0f%%", ml.completion() * 100.0);
            return Component.translatable("buildprint.materials.progress",
                    fmt(ml.placedTotal()), fmt(ml.requiredTotal()), pct).getString() + ticked + focusSummary();
        }
        return Component.translatable("buildprint.materials.bill",
                fmt(ml.requiredTotal()), countMaterials()).getString() + ticked;
    }

    /**
     * The locate hint for the title line when it doesn't fit under the totals, in full or short form,
     * with {@code rest} appended if there is room; {@code null} when no hint goes there.
     */
    private String titleHint(String rest) {
        List<String> hint = locateHint();
        if (hint.isEmpty() || hintInColumn(hint)) return null;
        // Room on the title line: the content width less the title and a 10 px gap.
        int room = contentW - font.width(title) - 10;
        for (String key : List.of("buildprint.materials.side.locate_hint",
                "buildprint.materials.side.locate_hint_short")) {
            String tip = Component.translatable(key).getString();
            // Try the full hint with the rest, then the full hint alone, then the short hint in
            // the same two ways.
            if (font.width(tip + rest) < room) return tip + rest;
            if (font.width(tip) < room) return tip;
        }
        return null;
    }

    /** The locate hint wrapped to the column, shown while indexed chests hold something still needed. */
    private List<String> locateHint() {
        if (!showStored() || sumChests <= 0 || list == null || column == null || picker != null) {
            return List.of();
        }
        return Text.wrap(font, Component.translatable("buildprint.materials.side.locate_hint").getString(),
                navW - 12);
    }

    /** Does the hint fit under the totals without crossing the strip's bottom? */
    private boolean hintInColumn(List<String> hint) {
        // This mirrors drawSummary: 2 px inset, 11 px readout, 9 px bar, three 11 px figures and
        // the 4 px gap before the hint. Keep the two in step.
        int y = summaryTop + 2 + 11 + 9 /* readout, bar */ + 3 * 11 /* carry, chests, to get */ + 4;
        // Each hint line takes 10 px and the last needs only 9, hence the -1.
        return y + hint.size() * 10 - 1 <= summaryBottom;
    }

    /** The focus readout for the title; empty when focus is off or covers everything. */
    private String focusSummary() {
        if (!canFocus() || loaded.materialFocus().isAll()) return "";
        return "  \u00b7  " + Component.translatable("buildprint.materials.focus_summary",
                FocusView.shownCount(loaded), FocusView.materials(loaded).size()).getString();
    }

    @Override
    protected void layout() {
        // Layout runs on every widget rebuild. These fields are cleared first so none points at a
        // widget from the old set, and they stay null while the picker is open.
        searchBox = null;
        refreshBtn = null;
        column = null;
        int pad = house ? 10 : 12;
        listX = panelX + pad;
        listW = panelW - 2 * pad;
        listTop = panelTop + 6;
        listBottom = panelBottom - 16;
        // The picker takes the panel while it's open: no other controls are added.
        if (picker != null) {
            picker.init();
            rebuildRows();
            return;
        }
        column = new CaptionGroups(look, font, w -> addRenderableWidget(w));
        searchBox = new TextField(font, look, navX + 6, panelTop + 6,
                navW - 12, 18, Component.translatable("buildprint.materials.search"), true);
        searchBox.setHint(Component.translatable("buildprint.materials.search"));
        searchBox.setValue(query);
        searchBox.setResponder(text -> {
            query = text;
            // Each search edit jumps back to the top and resorts, dropping the kept order.
            view.scrollTo(0);
            resort();
        });
        addRenderableWidget(searchBox);
        int y = panelTop + 6 + 22;
        y = layoutChoice(navX + 6, y, navW - 12, "buildprint.materials.col.view",
                List.of(Component.translatable("buildprint.materials.view_built"),
                        Component.translatable("buildprint.materials.view_raw")),
                () -> rawView ? 1 : 0, i -> {
                    // rawView is static, so the choice carries over to later screens.
                    rawView = i == 1;
                    view.scrollTo(0);
                    resort();
                },
                List.of(Component.translatable("buildprint.materials.view_built.tip"),
                        Component.translatable("buildprint.materials.view_raw.tip")));
        y = layoutChoice(navX + 6, y, navW - 12, "buildprint.materials.col.show",
                List.of(Component.translatable("buildprint.materials.filter_needed"),
                        Component.translatable("buildprint.materials.filter_all")),
                () -> filterNeeded ? 0 : 1, i -> {
                    filterNeeded = i == 0;
                    resort();
                }, null);
        if (loaded != null && loaded.sliceEnabled()) {
            y = layoutChoice(navX + 6, y, navW - 12, "buildprint.menu.row.layers",
                    List.of(Component.translatable("buildprint.materials.scope_all"),
                            Component.translatable("buildprint.materials.scope_layer")),
                    () -> layerOnly ? 1 : 0, i -> {
                        layerOnly = i == 1;
                        list = computeLoadedList();
                        view.scrollTo(0);
                        resort();
                    }, null);
        }
        y = layoutChoice(navX + 6, y, navW - 12, "buildprint.materials.col.unit",
                List.of(Component.translatable("buildprint.materials.unit_items"),
                        Component.translatable("buildprint.materials.unit_stacks"),
                        Component.translatable("buildprint.materials.unit_boxes")),
                () -> unit().ordinal(), i -> {
                    // The labels must stay in RawMaterials.Unit order, since the choice index and
                    // the enum ordinal are used interchangeably.
                    ConfigManager.get().materialsUnit = RawMaterials.Unit.values()[i];
                    ConfigManager.save();
                    rebuildRows();
                }, null);
        // The totals strip is drawn, not built from widgets, since its figures change every tick.
        summaryTop = column.caption(Component.translatable(withProgress
                        ? "buildprint.materials.col.progress" : "buildprint.materials.col.total"),
                navX + 6, y, navW - 12);
        // The strip runs from below its caption to 6 px above the panel bottom.
        summaryBottom = panelBottom - 6;
        rebuildRows();
    }

    /** One captioned choice in the side column; returns the y below it. */
    private int layoutChoice(int x, int y, int w, String caption, List<Component> labels,
                             IntSupplier chosen, IntConsumer pick,
                             List<Component> tips) {
        return column.choice(caption == null ? null : Component.translatable(caption),
                x, y, w, 16, 0, labels, tips, chosen, pick) + 6;
    }

    /**
     * The chest buttons: take what the chests hold (closing the screen), and put loose items away -
     * the latter only while no focus narrows the build.
     */
    private void chestButtons(List<KitButton> left) {
        Map<String, Integer> take = ChestRequests.takeFor(chestWants);
        KitButton takeBtn = button(Component.translatable("buildprint.materials.take"), () -> {
            // The wants are read again at click time. The take map from layout only decides
            // whether the button is active and which tooltip it shows.
            if (ChestRequests.start(ChestRequests.Kind.TAKE, ChestRequests.takeFor(chestWants)))
                Screens.open(null);
        });
        String takeWhy = take.isEmpty()
                ? Component.translatable("buildprint.materials.take.none").getString()
                : ChestRequests.problem(ChestRequests.Kind.TAKE);
        takeBtn.active = takeWhy == null;
        takeBtn.setTooltip(Tooltip.create(takeWhy == null
                ? Component.translatable("buildprint.materials.take.tip")
                : Component.literal(takeWhy)));
        left.add(takeBtn);

        // Put-away is offered only while no focus narrows the build.
        boolean whole = !canFocus() || loaded.materialFocus().isAll();
        if (!whole) return;
        Map<String, Integer> put = ChestRequests.putAwayFor(chestWants);
        KitButton putBtn = button(Component.translatable("buildprint.materials.put_away"), () -> {
            if (ChestRequests.start(ChestRequests.Kind.PUT_AWAY, ChestRequests.putAwayFor(chestWants)))
                Screens.open(null);
        });
        String putWhy = put.isEmpty()
                ? Component.translatable("buildprint.materials.put_away.none").getString()
                : ChestRequests.problem(ChestRequests.Kind.PUT_AWAY);
        putBtn.active = putWhy == null;
        putBtn.setTooltip(Tooltip.create(putWhy == null
                ? Component.translatable("buildprint.materials.put_away.tip")
                : Component.literal(putWhy)));
        left.add(putBtn);
    }

    @Override
    protected List<KitButton> footerLeft() {
        if (picker != null) return List.of();
        List<KitButton> left = new ArrayList<>();

        if (withProgress && loaded != null) {
            boolean on = Gathering.isOn(loaded);
            KitButton gather = button(Component.translatable(on
                            ? "buildprint.materials.gather_stop" : "buildprint.materials.gather"),
                    () -> {
                        // Read again on click, so the button acts on the current state rather than
                        // the one its label was built with.
                        if (Gathering.isOn(loaded)) {
                            Gathering.stop();
                            rebuildWidgets();
                        } else {
                            Gathering.start(loaded);
                            Screens.open(null);
                        }
                    });
            gather.setTooltip(Tooltip.create(Component.translatable(on
                    ? "buildprint.materials.gather_stop.tip" : "buildprint.materials.gather.tip")));
            left.add(gather);
            if (ChestRequests.available()) chestButtons(left);
        }

        refreshBtn = button(Component.translatable("buildprint.materials.refresh"), this::requestRefresh);
        left.add(refreshBtn);

        KitButton copy = button(Component.translatable("buildprint.materials.copy"), this::copyList);
        copy.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.copy.tip")));
        left.add(copy);

        KitButton share = button(Component.translatable("buildprint.materials.share"), this::share);
        share.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.share.tip")));
        share.active = list != null;
        left.add(share);

        if (!checks.done.isEmpty() || !checks.removed.isEmpty()) {
            KitButton reset = button(Component.translatable("buildprint.materials.reset_ticks"), () -> {
                checks.done.clear();
                checks.removed.clear();
                MaterialChecks.save();
                rebuildRows();
                rebuildWidgets(); // the title's ticked count
            }).confirm(Component.translatable("buildprint.materials.reset_ticks.confirm"));
            reset.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.reset_ticks.tip")));
            left.add(reset);
        }
        if (canFocus() && !loaded.materialFocus().isAll()) {
            KitButton all = button(Component.translatable("buildprint.materials.focus_all"), () -> {
                FocusView.set(loaded, MaterialFocus.ALL);
                rebuildWidgets();
            });
            all.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.focus_all.tip")));
            left.add(all);
        }
        if (canSwap() && !swaps().isEmpty()) {
            KitButton revertAll = button(Component.translatable(swaps().size() == 1
                            ? "buildprint.materials.revert_one" : "buildprint.materials.revert_all",
                    swaps().size()), () -> {
                // Checked again in the handler because the lock can change after the footer was
                // built.
                if (swapLocked()) return;
                BlockSwapService.revertAll(loaded);
                onSwapsChanged();
            });
            if (swapLocked()) {
                revertAll.active = false;
                revertAll.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.swap_locked")));
            }
            left.add(revertAll);
            KitButton save = button(Component.translatable("buildprint.materials.save_swaps"), () -> BlockSwapService.saveAsFile(loaded));
            save.setTooltip(Tooltip.create(Component.translatable("buildprint.materials.save_swaps.tip")));
            left.add(save);
        }
        if (loaded != null && !loaded.keptCells().isEmpty()) {
            int kept = loaded.keptCells().size();
            KitButton undoKept = button(Component.translatable(kept == 1
                            ? "buildprint.keep.undo_one" : "buildprint.keep.undo_all", kept), () -> {
                KeptCellService.releaseAll(loaded);
                onSwapsChanged();
            });
            undoKept.setTooltip(Tooltip.create(Component.translatable("buildprint.keep.undo.tip")));
            left.add(undoKept);
        }
        return left;
    }

    /** The row groups, in display order. */
    private enum Group {
        NEEDED("buildprint.materials.group_needed"),
        // Enough in hand to cover what's owed.
        READY("buildprint.materials.group_ready"),
        // Nothing owed but fewer placed than required.
        FIX("buildprint.materials.group_fix"),
        DONE("buildprint.materials.group_done"),
        EXTRAS("buildprint.materials.group_extras"),
        ENTITIES("buildprint.materials.group_entities"),
        CONTAINERS("buildprint.materials.group_containers"),
        // Rows the user removed from the list.
        REMOVED("buildprint.materials.group_removed"),
        // Materials swapped to air.
        SWAPPED_OUT("buildprint.materials.group_swapped_out");

        final String key;

        Group(String key) {
            this.key = key;
        }

        /** Groups whose caption keeps its band and gets extra space above it. */
        boolean apart() {
            return this == CONTAINERS || this == ENTITIES || this == REMOVED || this == SWAPPED_OUT;
        }

        /** Groups whose rows offer a restore instead of the usual controls. */
        boolean restores() {
            return this == REMOVED || this == SWAPPED_OUT;
        }
    }

    /**
     * One material row: required, placed and owed counts, its kind flags, the products it is made into
     * (raw view), whether it is ticked, and the crafted stock credited to it in hand and in chests.
     */
    private record Item(String id, int required, int placed, int owed, boolean extra,
                        boolean container, boolean entity, boolean estimate,
                        Map<String, Long> madeInto, boolean ticked,
                        int madeHeld, int madeStored) {
        Item(String id, int required, int placed, int owed, boolean extra,
             boolean container, boolean entity, boolean estimate,
             Map<String, Long> madeInto, boolean ticked) {
            // A new row has no crafted stock credited; credit adds it later.
            this(id, required, placed, owed, extra, container, entity, estimate, madeInto, ticked, 0, 0);
        }

        /** A copy carrying the crafted stock credited to this row. */
        Item withMade(int held, int inChests) {
            return new Item(id, required, placed, owed, extra, container, entity,
                    estimate, madeInto, ticked, held, inChests);
        }
    }

    /** One drawn row; a caption carries no item and the group's row count. */
    private record Row(Group group, Item item, int count) {
        boolean isCaption() {return item == null;}
    }

    private List<Row> rows = List.of();

    /** The tick/removal key of a row in the current view. */
    private String checkKey(String id) {
        return MaterialChecks.row(id, rawView);
    }

    /**
     * The items to show: the list's entries as they are, or in raw view the block entries rolled up
     * into raw materials (extras, containers and entities stay as they are).
     */
    private List<Item> items(MaterialList ml) {
        List<MaterialList.Entry> all = ml == null ? List.of() : ml.allEntries();
        List<Item> out = new ArrayList<>();
        rawEstimate = false;
        rawOwed = Map.of();
        if (!rawView) {
            for (MaterialList.Entry e : all) {
                out.add(new Item(e.blockId(), e.required(), e.placed(),
                        ml.toGet(e), e.extra(), e.container(), e.entity(), false, Map.of(),
                        checks.done.contains(checkKey(e.blockId()))));
            }
            return out;
        }
        Map<String, Integer> required = new HashMap<>();
        Map<String, Integer> placed = new HashMap<>();
        Map<String, Integer> owed = new HashMap<>();
        for (MaterialList.Entry e : all) {
            if (e.extra() || e.container() || e.entity()) {
                out.add(new Item(e.blockId(), e.required(), e.placed(), e.owed(),
                        e.extra(), e.container(), e.entity(), false, Map.of(),
                        checks.done.contains(checkKey(e.blockId()))));
                continue;
            }
            // Placed and owed are merged only when positive, so a block with none of either has no
            // key there.
            required.merge(e.blockId(), e.required(), Integer::sum);
            if (e.placed() > 0) placed.merge(e.blockId(), e.placed(), Integer::sum);
            int get = ml.toGet(e);
            if (get > 0) owed.merge(e.blockId(), get, Integer::sum);
        }
        rawOwed = owed;
        rawUsage = RawMaterials.usage(required, RawRecipes::of);
        for (RawMaterials.Line r : RawMaterials.lines(required, placed, owed, RawRecipes::of)) {
            if (r.estimate()) rawEstimate = true;
            // Raw amounts are longs and are capped to fit the int fields.
            out.add(new Item(r.id(), clamp(r.required()), clamp(r.placed()), clamp(r.owed()),
                    false, false, false, r.estimate(), r.madeInto(),
                    checks.done.contains(checkKey(r.id()))));
        }
        return out;
    }

    /** The owed block counts behind the raw view; empty outside it. */
    private Map<String, Integer> rawOwed = Map.of();

    /** The raw view's recipe usage per raw material, computed by {@link #items}. */
    private Map<String, Long> rawUsage = Map.of();

    /**
     * In raw view, credits crafted stock (intermediate products held, and with indexed chests also
     * stored) against the raw materials it already covers.
     */
    private List<Item> credit(List<Item> all) {
        // Crediting needs raw view, a progress list and some owed blocks; otherwise the rows pass
        // through untouched.
        if (!rawView || !withProgress || rawOwed.isEmpty()) return all;
        Map<String, Long> held = RawMaterials.coveredByMade(
                rawOwed, RawRecipes::of, id -> inv.totalForBlock(id), rawUsage);
        // Without shown chest counts the second figure equals the first, which leaves every
        // madeStored at 0.
        Map<String, Long> both = !showStored() ? held : RawMaterials.coveredByMade(rawOwed,
                RawRecipes::of, id -> inv.totalForBlock(id) + stored.getOrDefault(id, 0), rawUsage);
        if (both.isEmpty()) return all;
        List<Item> out = new ArrayList<>(all.size());
        for (Item e : all) {
            // h is the raw amount covered by crafted stock in hand, and b is that covered by hand
            // plus chests. The chest share is b - h, floored at 0: h 40 and b 100 give madeHeld 40
            // and madeStored 60.
            long h = held.getOrDefault(e.id(), 0L);
            long b = both.getOrDefault(e.id(), 0L);
            out.add(h == 0 && b == 0 || e.extra() || e.container() || e.entity()
                    ? e : e.withMade(clamp(h), clamp(Math.max(0L, b - h))));
        }
        return out;
    }

    /**
     * Caps a long count at Integer.MAX_VALUE.
     */
    private static int clamp(long n) { return (int) Math.min(Integer.MAX_VALUE, n); }

    /** Regroup and re-sort the rows. */
    private void rebuildRows() {
        MaterialList ml = list;
        List<Item> all = items(ml);
        hasAnyRows = !all.isEmpty();
        inv = withProgress ? InventoryTally.ofPlayer() : InventoryTally.EMPTY;
        refreshStored(all);
        all = credit(all);
        sumUp(all);

        String q = query.trim().toLowerCase(Locale.ROOT);
        Map<Group, List<Item>> grouped = new EnumMap<>(Group.class);
        for (Item e : all) {
            // The search matches a case-insensitive substring of either the display name or the
            // id.
            if (!q.isEmpty() && !RowItems.name(e.id()).toLowerCase(Locale.ROOT).contains(q) && !e.id().toLowerCase(Locale.ROOT).contains(q))
                continue;
            Group g;
            // Group priority: removed wins, then entity, container, ticked and extra. Only plain
            // block rows reach the progress rule. There, owed > 0 with enough held is READY,
            // nothing owed but fewer placed than required is FIX, and nothing owed with all placed
            // is DONE. The rest, every bill row included, is NEEDED.
            if (checks.removed.contains(checkKey(e.id()))) g = Group.REMOVED;
            else if (e.entity()) g = Group.ENTITIES;
            else if (e.container()) g = Group.CONTAINERS;
            else if (e.ticked()) g = Group.DONE;
            else if (e.extra()) g = Group.EXTRAS;
            else
                g = withProgress && e.owed() > 0 && have(e) >= e.owed() ? Group.READY
                        : withProgress && e.owed() <= 0 ? e.placed() < e.required() ? Group.FIX : Group.DONE
                        : Group.NEEDED;
            // A row keeps the NEEDED/READY group it was first sorted into until the next resort.
            Group was = sortedInto.get(e.id());
            // Only the READY/NEEDED pair is sticky. A move to FIX, DONE or any other group still
            // takes effect at once.
            if ((g == Group.READY || g == Group.NEEDED) && (was == Group.READY || was == Group.NEEDED))
                g = was;
            // putIfAbsent records only the first group, so later regroups never overwrite it until
            // resort clears the map.
            sortedInto.putIfAbsent(e.id(), g);
            // This runs after sortedInto is recorded, so folding a finished container or entity
            // row into DONE doesn't become its remembered group.
            if (filterNeeded && (g == Group.CONTAINERS || g == Group.ENTITIES)
                    && (e.ticked() || (withProgress && e.owed() == 0))) g = Group.DONE;
            grouped.computeIfAbsent(g, k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<String, Integer> out : swappedOut().entrySet()) {
            String id = out.getKey();
            // Swapped-out rows are matched with SearchRank instead; Integer.MAX_VALUE means no
            // match.
            if (!q.isEmpty() && SearchRank.score(q, RowItems.name(id), id) == Integer.MAX_VALUE)
                continue;
            // The count is the original file's. A swapped-out row never carries placed or owed
            // amounts.
            grouped.computeIfAbsent(Group.SWAPPED_OUT, k -> new ArrayList<>())
                    .add(new Item(id, out.getValue(), 0, 0, false, false, false, false, Map.of(), false));
        }

        // Name breaks ties.
        Comparator<Item> byName = Comparator.comparing(e -> RowItems.name(e.id()));
        Comparator<Item> by = switch (sortBy) {
            case "name" -> byName;
            case "placed" -> Comparator.comparingInt(Item::placed);
            // Orders by what is left to bring, then by what is owed. Rows already covered in hand
            // therefore sort by their owed amount.
            case "missing" -> Comparator.comparingInt(this::toBring).thenComparingInt(Item::owed);
            case "held" -> Comparator.comparingInt(this::have);
            case "chests" -> Comparator.comparingInt(this::inChests);
            // The required count is the fallback, covering the bill's "total" and any other sort
            // id.
            default -> Comparator.comparingInt(Item::required);
        };
        // Descending unless ascending is chosen. The name tie-break stays ascending either way.
        Comparator<Item> sorted = (sortAscending ? by : by.reversed()).thenComparing(byName);
        // Rows already ranked keep their order until the next resort; new rows follow, sorted.
        Comparator<Item> order = (a, b) -> {
            // Ranked rows come before unranked ones. So an item that first appears mid-session
            // lands after every kept row of its group, sorted among the other newcomers.
            Integer ra = rank.get(a.id());
            Integer rb = rank.get(b.id());
            if (ra != null && rb != null) return Integer.compare(ra, rb);
            if (ra != null) return -1;
            if (rb != null) return 1;
            return sorted.compare(a, b);
        };

        List<Row> out = new ArrayList<>();
        // Groups come out in enum order. A folded group still gets its caption but no item rows.
        for (Group g : Group.values()) {
            List<Item> in = grouped.get(g);
            if (in == null || in.isEmpty()) continue;
            in.sort(order);
            // The caption count is the group's full size, even when its rows are folded away.
            out.add(new Row(g, null, in.size()));
            if (folded(g)) continue;
            for (Item e : in) out.add(new Row(g, e, 0));
        }

        // A lone plain group needs no caption.
        if (grouped.size() == 1 && q.isEmpty() && !out.isEmpty()
                && out.get(0).isCaption() && out.get(0).group() != Group.READY
                && !out.get(0).group().apart() && !foldable(out.get(0).group()))
            out.remove(0);

        rows = out;
        for (Row r : out) {
            // Positions are handed out in display order and keep counting up across rebuilds. The
            // first row ever shown gets 0, the next 1, and a row already ranked keeps its old
            // number.
            if (!r.isCaption()) rank.putIfAbsent(r.item().id(), rank.size());
        }
        clampScroll();
    }

    /** The order rows were first shown in since the last resort. */
    private final Map<String, Integer> rank = new HashMap<>();

    /** The group each row was first sorted into since the last resort. */
    private final Map<String, Group> sortedInto = new HashMap<>();

    /** Forget the kept order and sort afresh. */
    private void resort() {
        rank.clear();
        sortedInto.clear();
        rebuildRows();
        Gathering.resort();
    }

    public static boolean rawView() {
        return rawView;
    }

    public static String sortBy() {
        return sortBy;
    }

    public static boolean sortAscending() {
        return sortAscending;
    }

    /** Carry a row's place and group over to the block swapped in for it. */
    private void keepPlace(String from, String to) {
        Integer at = rank.get(from);
        if (at != null && !from.equals(to)) rank.put(to, at);
        Group in = sortedInto.get(from);
        if (in != null && !from.equals(to)) sortedInto.put(to, in);
    }

    /** Compute the totals strip's figures and the chest wants. */
    private void sumUp(List<Item> all) {
        sumStacks = sumBlocks = sumToGet = sumChests = sumCarry = 0;
        sumMaterials = 0;
        for (Item e : all) {
            // Removed, extra and entity rows stay out of every total; container rows count.
            if (checks.removed.contains(checkKey(e.id())) || e.extra() || e.entity()) continue;
            sumMaterials++;
            sumBlocks += e.required();
            int max = maxStack(e.id());
            // Whole stacks, rounded up: 130 items with a stack size of 64 make 3 stacks.
            sumStacks += (e.required() + max - 1) / max;
            if (withProgress && !e.ticked() && e.owed() > 0) {
                // Hand is counted first and chests only cover what hand doesn't. Owed 100, held 30
                // and chests 90 give carry 30, chests 70 and nothing to get.
                int carry = Math.min(have(e), e.owed());
                int chests = showStored() ? Math.min(inChests(e), e.owed() - carry) : 0;
                sumCarry += carry;
                sumChests += chests;
                sumToGet += missing(e);
            }
        }
        // The wants come from the as-built list, not from the rows, so raw view, search and
        // folding don't change them.
        chestWants = withProgress ? asBuiltWants(list) : List.of();
    }

    private List<ChestOrder.Want> chestWants = List.of();

    /** What each block still needs, for the chest requests; ticked, removed and extra rows are left out. */
    private List<ChestOrder.Want> asBuiltWants(MaterialList ml) {
        if (ml == null) return List.of();
        List<ChestOrder.Want> out = new ArrayList<>();
        for (MaterialList.Entry e : ml.allEntries()) {
            // Always keyed as built (raw false), so a tick or removal made in raw view doesn't
            // drop a block from the chest requests.
            String key = MaterialChecks.row(e.blockId(), false);
            if (e.extra() || checks.done.contains(key) || checks.removed.contains(key)) continue;
            net.minecraft.world.item.Item item = RowItems.stack(e.blockId()).getItem();
            out.add(new ChestOrder.Want(e.blockId(), ml.toGet(e),
                    inv.totalForBlock(e.blockId()), inv.loose(item)));
        }
        return out;
    }

    /** The totals strip at the foot of the side column: progress figures, or the bill's totals. */
    private void drawSummary(Gfx g) {
        MaterialList ml = list;
        if (ml == null || column == null || picker != null) return;
        int x = navX + 6;
        int w = navW - 12;
        int y = summaryTop + 2;
        g.enableScissor(x, summaryTop, x + w, summaryBottom);
        if (withProgress) {
            String pct = Math.round(ml.completion() * 100) + "%";
            // The label is trimmed to leave room for the percentage plus 6 px.
            g.text(font, trim(Component.translatable("buildprint.materials.progress_short", fmt(ml.placedTotal()), fmt(ml.requiredTotal())).getString() + " " + Component.translatable("buildprint.loaded.side.placed").getString(), w - font.width(pct) - 6), x, y, cText(), shadow());
            g.text(font, pct, x + w - font.width(pct), y, cValue(), shadow());
            y += 11;
            Draw.bar(g, x, y, w, 3, ml.completion(), cGood());
            y += 9;
            y = drawFigure(g, "buildprint.materials.side.carry", sumCarry, sumCarry > 0 ? cGood() : cDim(), x, y, w);
            if (showStored()) {
                y = drawFigure(g, "buildprint.materials.side.chests", sumChests, sumChests > 0 ? cStored() : cDim(), x, y, w);
            }
            y = drawFigure(g, "buildprint.materials.side.to_get", sumToGet, sumToGet > 0 ? cWarn() : cGood(), x, y, w);
            List<String> hint = locateHint();
            if (!hint.isEmpty() && hintInColumn(hint)) {
                y += 4;
                for (String line : hint) {
                    g.text(font, line, x, y, cDim(), shadow());
                    y += 10;
                }
            }
        } else {
            y = drawFigure(g, "buildprint.materials.side.blocks", sumBlocks, cText(), x, y, w);
            y = drawFigure(g, "buildprint.materials.side.materials", sumMaterials, cText(), x, y, w);
            // Boxes round up too, so 28 stacks make 2 boxes.
            y = drawFigure(g, "buildprint.materials.side.stacks", sumStacks, cText(), x, y, w);
            // A box holds 27 stacks.
            drawFigure(g, "buildprint.materials.side.boxes", (sumStacks + 26L) / 27L, cText(), x, y, w);
        }
        g.disableScissor();
    }

    /** One label-and-figure line of the strip; skipped once the strip runs out of room. */
    private int drawFigure(Gfx g, String key, long n, int color, int x, int y, int w) {
        // A figure that would cross summaryBottom is skipped but still moves y down 11 px, so
        // every later figure is skipped as well.
        if (y + 9 > summaryBottom) return y + 11;
        String v = fmt(n);
        g.text(font, trim(Component.translatable(key).getString(), w - font.width(v) - 6), x, y, cDim(), shadow());
        g.text(font, v, x + w - font.width(v), y, color, shadow());
        return y + 11;
    }

    private boolean foldableCaption(Row row) {
        return foldable(row.group());
    }

    private boolean foldedCaption(Row row) {
        return folded(row.group());
    }

    /** Whether a group's rows are currently folded away. */
    private boolean folded(Group g) {
        // DONE folds only while the needed filter is on. READY starts unfolded, REMOVED and DONE
        // start folded.
        return (g == Group.REMOVED && !removedOpen)
                || (g == Group.DONE && filterNeeded && !doneOpen)
                || (g == Group.READY && !readyOpen);
    }

    /** Whether a group's caption carries a fold chevron. */
    private boolean foldable(Group g) {
        return g == Group.REMOVED
                || (g == Group.DONE && filterNeeded)
                || g == Group.READY;
    }

    /**
     * The blocks swapped to air, with their counts from the original file (the live list no longer
     * holds them).
     */
    private Map<String, Integer> swappedOut() {
        if (loaded == null) return Map.of();
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, String> sw : swaps().asMap().entrySet()) {
            // Only swaps to air count. The comparison uses the base id, so any state attached to
            // air is ignored.
            if ("minecraft:air".equals(BlockSwaps.baseId(sw.getValue()))) gone.add(sw.getKey());
        }
        if (gone.isEmpty()) return Map.of();
        // Counted off the file once per change of the swaps.
        String sig = swaps().signature();
        // Recounted from the original file only when the swaps signature changes.
        if (!sig.equals(fileCountsFor)) {
            MaterialList file = MaterialList.fromSchematic(loaded.originalSchematic());
            Map<String, Integer> counts = new HashMap<>();
            for (String id : gone) counts.put(id, file.requiredFor(id));
            fileCounts = counts;
            fileCountsFor = sig;
        }
        // A TreeMap keeps swapped-out rows in id order.
        Map<String, Integer> out = new TreeMap<>();
        for (String id : gone) out.put(id, fileCounts.getOrDefault(id, 0));
        return out;
    }

    /** The caption action: undo every swap to air, or restore every removed row. */
    private void restoreAll(Group g) {
        if (g == Group.SWAPPED_OUT) {
            if (swapLocked()) return;
            for (String base : swappedOut().keySet()) BlockSwapService.revert(loaded, base);
            onSwapsChanged();
        } else {
            // Only removal keys of the current view are cleared. Removals made in the other view,
            // raw or as built, remain.
            for (Item e : items(list)) checks.removed.remove(checkKey(e.id()));
            MaterialChecks.save();
            rebuildRows();
            rebuildWidgets(); // the title's ticked count
        }
    }

    /**
     * Refresh the counts in Sorted-indexed containers for the owed materials (and in raw view the
     * intermediates along their recipes), at most once per {@link #STORED_REFRESH_MS}.
     */
    private void refreshStored(List<Item> all) {
        if (!withProgress || all.isEmpty() || !SortedBridge.isAvailable()
                || SortedBridge.indexedContainers() == 0) {
            // Hiding the chest counts also empties them, so inChests, the chest totals and the
            // credit from chests all read 0.
            storedShown = false;
            stored = Map.of();
            return;
        }
        storedShown = true;
        long now = System.currentTimeMillis();
        // A storedCheckedAt of 0 means never asked, so the first call always queries. Calls within
        // STORED_REFRESH_MS (1 s) of the last query reuse the old counts, even if the owed set
        // changed.
        if (storedCheckedAt != 0 && now - storedCheckedAt < STORED_REFRESH_MS) return;
        storedCheckedAt = now;
        List<String> ids = new ArrayList<>(all.size());
        // Ask for every owed row and, in raw view, for each intermediate along an owed product's
        // recipe chain, each id once.
        for (Item e : all) if (e.owed() > 0) ids.add(e.id());
        for (String product : rawOwed.keySet())
            for (String on : RawMaterials.along(product, RawRecipes::of))
                if (!ids.contains(on)) ids.add(on);
        stored = SortedBridge.countAll(ids);
    }

    /** What the player holds of a row, including crafted stock credited to it. */
    private int have(Item e) {
        return inv.totalForBlock(e.id()) + e.madeHeld();
    }

    /**
     * The id the locate button searches for: the row's own while it is stored, otherwise the stored
     * intermediate made from it with the largest count.
     */
    private String locateId(Item e) {
        // Search the row's own id when chests hold it directly or when no crafted stock is
        // credited to it. Otherwise search the stored intermediate whose chain contains this raw
        // material.
        if (stored.getOrDefault(e.id(), 0) > 0 || e.madeStored() == 0) return e.id();
        String best = e.id();
        int most = 0;
        for (String product : rawOwed.keySet())
            for (String on : RawMaterials.along(product, RawRecipes::of)) {
                if (on.equals(e.id()) || !RawMaterials.along(on, RawRecipes::of).contains(e.id()))
                    continue;
                int n = stored.getOrDefault(on, 0);
                // Only a count above zero replaces the candidate, and ties keep the first found.
                // With nothing stored along the chains, the row's own id is searched.
                if (n > most) { most = n; best = on; }
            }
        return best;
    }

    /** What indexed chests hold of a row, including crafted stock credited to it. */
    private int inChests(Item e) {
        return stored.getOrDefault(e.id(), 0) + e.madeStored();
    }

    /** What is still to bring beyond what the player holds. */
    private int toBring(Item e) {
        if (!withProgress) return e.required();
        // Owed 50 with 60 held gives 0, which the row shows as a check mark.
        return Math.max(0, e.owed() - have(e));
    }

    /** What is still missing beyond what the player holds and, if shown, the chests hold. */
    private int missing(Item e) {
        if (!withProgress) return e.required();
        int inChests = showStored() ? inChests(e) : 0;
        // Never negative: owed 50, held 20 and chests 10 leave 20 missing.
        return Math.max(0, e.owed() - have(e) - inChests);
    }

    private void toggleTick(Item e) {
        String key = checkKey(e.id());
        // Set.remove reports whether the key was there, so one call both clears a tick and tells
        // whether one must be added.
        if (!checks.done.remove(key)) checks.done.add(key);
        MaterialChecks.save();
        rebuildRows();
        rebuildWidgets(); // the title's ticked count
    }

    private void toggleRemoved(Item e) {
        String key = checkKey(e.id());
        if (!checks.removed.remove(key)) checks.removed.add(key);
        MaterialChecks.save();
        rebuildRows();
        rebuildWidgets(); // the title's ticked count
    }

    /** Copy the outstanding list as plain text. */
    private void copyList() {
        StringBuilder b = new StringBuilder();
        b.append(Component.translatable("buildprint.materials.copy.head", buildName).getString()).append('\n');
        int n = 0;
        for (Row r : rows) {
            // Folded groups put only their caption into rows, so their items aren't copied; DONE,
            // REMOVED and SWAPPED_OUT are skipped outright.
            if (r.isCaption() || r.group().restores() || r.group() == Group.DONE) continue;
            Item e = r.item();
            int count = toBring(e);
            if (withProgress && count == 0) continue; // nothing left to bring
            // Amounts use the configured unit; a bill copies the required amount.
            b.append("- ").append(RowItems.name(e.id())).append(": ").append(amount(count, maxStack(e.id()))).append('\n');
            n++;
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(b.toString());
        receipt(Component.translatable("buildprint.materials.copied", n).getString(), cGood());
    }

    /** Open the share screen for this material list. */
    private void share() {
        MaterialList ml = list;
        if (ml == null) return;
        // Size is sent only for a loaded build; a file share passes null.
        int[] size = loaded != null
                ? new int[]{loaded.schematic().width(), loaded.schematic().height(), loaded.schematic().length()} : null;
        // Share key: the placement's source file, else the opened file, else "build:" plus the
        // name.
        String key = loaded != null && loaded.sourcePath() != null
                ? loaded.sourcePath().toAbsolutePath().normalize().toString()
                : (filePath != null ? filePath.toAbsolutePath().normalize().toString() : "build:" + buildName);
        Screens.open(new MaterialShareScreen(this, key, buildName, ml, size, withProgress, loaded));
    }

    private void receipt(String text, int color) {
        receipt = text;
        receiptColor = color;
        receiptAt = System.currentTimeMillis();
    }

    /**
     * Mark a refresh pending and show the refreshing state; the recompute runs on the next tick so
     * this state gets painted first.
     */
    private void requestRefresh() {
        // A second request while one is pending is ignored.
        if (refreshPending) return;
        refreshPending = true;
        setFocused(null);
        if (refreshBtn != null) {
            refreshBtn.setMessage(Component.translatable("buildprint.materials.refreshing"));
            refreshBtn.active = false;
        }
    }

    /** Rescan a loaded build, or decode the file again. */
    private void refresh() {
        if (withProgress && loaded != null) {
            DiffService.refreshLoaded(loaded);
            list = computeLoadedList();
            resort();
        } else if (filePath != null) {
            // The list and rows are cleared before the new decode, so the screen shows the reading
            // message rather than old rows.
            reading = true;
            list = null;
            rows = List.of();
            hasAnyRows = false;
            decode(filePath);
        }
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        // A requested refresh runs one tick after requestRefresh, so the "refreshing" label is
        // painted first. The button then shows "updated" with a check for 700 ms.
        if (refreshPending) {
            refreshPending = false;
            refresh();
            refreshFlashUntil = now + 700;
            if (refreshBtn != null) {
                refreshBtn.setMessage(Component.translatable("buildprint.materials.updated"));
                refreshBtn.icon(Icons.CHECK_BUTTON);
            }
        } else if (refreshFlashUntil != 0 && now >= refreshFlashUntil) {
            // Only after the flash ends does the button become clickable again, so refreshes never
            // overlap.
            refreshFlashUntil = 0;
            if (refreshBtn != null) {
                refreshBtn.setMessage(Component.translatable("buildprint.materials.refresh"));
                refreshBtn.icon(null);
                refreshBtn.active = true;
            }
        }
        // A receipt stays for 5 s.
        if (receipt != null && now - receiptAt > 5000) receipt = null;
        // Re-tally a loaded build every 10 ticks so counts follow block edits.
        if (withProgress && loaded != null && ++tickCounter % 10 == 0) {
            list = computeLoadedList();
            rebuildRows();
        } else if (!reading && list != null && rows.isEmpty() && !hasAnyRows) {
            // This picks up a list the decode thread has published: once reading ends with a list
            // but no rows built yet, the rows are built here.
            rebuildRows();
        }
    }

    /** Swapping edits the loaded placement, so it needs one. */
    private boolean canSwap() {
        return loaded != null;
    }
    private boolean canSwap(Item e) {
        return canSwap() && !rawView && !e.extra() && !e.container() && !e.entity()
                && !BannerDesigns.isDesign(e.id());
    }

    /** Focus only applies to a loaded build with progress. */
    private boolean canFocus() {
        return withProgress && loaded != null;
    }

    private boolean canFocus(Item e) {
        return canFocus() && !e.extra() && !e.container() && !e.entity();
    }

    /** The block ids a row's focus toggle covers. */
    private Set<String> focusGroup(Item e) {
        // In raw view a row stands for the products made from it, so focus covers those. Otherwise
        // it covers the list's blocks for the id.
        if (rawView && !e.madeInto().isEmpty()) return e.madeInto().keySet();
        return list != null ? list.blocksFor(e.id()) : Set.of(e.id());
    }

    /** Whether the focus shows this row's blocks (always true without focus). */
    private boolean focusShows(Item e) {
        return !canFocus(e) || loaded.materialFocus().showsAll(focusGroup(e));
    }

    /** Toggle a row in the focus; with Shift held, focus on it alone. */
    private void toggleFocus(Item e) {
        MaterialFocus was = loaded.materialFocus();
        MaterialFocus next = InputCompat.shiftDown()
                ? was.solo(focusGroup(e))
                : was.toggle(focusGroup(e), FocusView.materials(loaded));
        // An unchanged focus only gets a receipt; nothing is set.
        if (next.equals(was)) {
            receipt(Component.translatable("buildprint.materials.focus_last").getString(), cDim());
            return;
        }
        FocusView.set(loaded, next);
        // The "focus all" button only exists while focus is partial, so the footer is rebuilt only
        // when that flips.
        if (was.isAll() != next.isAll()) rebuildWidgets(); // the "focus all" button
    }

    /** Whether sync forbids editing the placement. */
    private boolean swapLocked() {
        return loaded != null && SyncManager.isPlacementLocked(loaded);
    }

    private BlockSwaps swaps() {
        return loaded == null ? BlockSwaps.EMPTY : loaded.blockSwaps();
    }

    /** The original blocks that were swapped to this row's block. */
    private List<String> originalsFor(Item e) {
        return canSwap(e) ? swaps().originalsOf(e.id()) : List.of();
    }

    /** Recompute the list and widgets after the swaps changed. */
    void onSwapsChanged() {
        list = computeLoadedList();
        rebuildRows();
        rebuildWidgets();
    }

    @Override
    protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
        KitFrame.panel(ctx, look, navX, panelTop, navW, panelBottom - panelTop);
        if (column != null) column.render(ctx);
        drawSummary(ctx);
        trackHover(mouseX, mouseY);
        if (reading) drawCentered(ctx, "buildprint.detail.reading", listTop + 18, cDim());
        else if (list == null) drawCentered(ctx, "buildprint.detail.unreadable", listTop + 18, cDim());
        else if (!hasAnyRows) drawCentered(ctx, "buildprint.materials.empty", listTop + 18, cDim());
        else if (rows.isEmpty())
            drawCentered(ctx, query.isBlank() ? "buildprint.materials.none_needed" : "buildprint.materials.no_match",
                         listTop + 18, query.isBlank() ? cGood() : cDim());
        else {
            fitColumns();
            drawColumnHeads(ctx, mouseX, mouseY);
            drawRows(ctx);
            renderScrollbar(ctx, mouseX, mouseY);
            renderRowTooltip(ctx, mouseX, mouseY);
        }
        drawNote(ctx);
        if (picker != null) picker.render(ctx, mouseX, mouseY);
    }

    private void drawCentered(Gfx g, String key, int y, int color) {
        String text = Component.translatable(key).getString();
        g.text(font, text, listX + (listW - font.width(text)) / 2, y, color, shadow());
    }

    /** How many material rows are shown. */
    private int countMaterials() {
        int n = 0;
        for (Row r : rows) if (!r.isCaption()) n++;
        return n;
    }

    private void drawColumnHeads(Gfx ctx, int mouseX, int mouseY) {
        header.set(sortBy, sortAscending);
        header.clear();
        header.column("name", Component.translatable("buildprint.materials.col_name"),
                nameX(), Math.max(20, nameLimit()), false, false);
        if (withProgress) {
            if (placedCol) column("placed", "buildprint.materials.col_placed", placedRight(), placedW);
            column("missing", "buildprint.materials.col_missing", missingRight(), missingW);
            if (heldCol) column("held", "buildprint.materials.col_carried", heldRight(), heldW);
        } else {
            column("total", "buildprint.materials.col_total", missingRight(), missingW);
        }
        // No hover while the picker or a popup is open.
        boolean live = picker == null && !popup.isOpen();
        header.render(ctx, font, look, listTop,
                live ? mouseX : -1, live ? mouseY : -1);
        KitFrame.rule(ctx, look, listX, rowsTop() - 3, listW);
    }

    /** One numeric column's header, ending at {@code right} and {@code w} wide. */
    private void column(String id, String key, int right, int w) {
        // The header spans w - 6 px ending at right, leaving a 6 px gap from the column before it.
        header.column(id, Component.translatable(key), right - w + 6, w - 6, true, true);
    }

    /**
     * The footer line: the current receipt, else the raw estimate note, else a note on how current
     * the list is.
     */
    private void drawNote(Gfx g) {
        if (picker != null) return;
        int y = panelBottom - 12;
        if (receipt != null) {
            g.text(font, trim(receipt, listW), listX, y, receiptColor, shadow());
            return;
        }
        if (rawView && rawEstimate) {
            if (shadow()) Glyphs.drawShadowed(g, Glyphs.APPROX, listX, y - 1, cDim());
            else Glyphs.draw(g, Glyphs.APPROX, listX, y - 1, cDim());
            g.text(font, trim(Component.translatable("buildprint.materials.raw_estimate").getString(), listW - 9 - 1), listX + 9 + 1, y, cDim(), shadow());
            return;
        }
        MaterialList ml = list;
        if (ml != null && withProgress) {
            Note note = secondaryNote(ml);
            if (note != null) g.text(font, trim(note.text(), listW), listX, y, note.color(), shadow());
        }
    }

    private void drawRows(Gfx g) {
        syncView();
        view.clip(g);
        int at = 0;
        for (int idx = 0; idx < rows.size(); idx++) {
            int h = rowHeight(idx);
            int y = view.top(at);
            // Rows are laid top to bottom. The loop ends at the first row starting below the list,
            // and rows wholly above rowsTop are skipped but still advance the offset.
            if (y >= listBottom) break;
            if (y + h > rowsTop()) {
                Row row = rows.get(idx);
                if (row.isCaption()) drawCaption(g, row, y, idx);
                else drawRow(g, row, y, idx);
            }
            at += h;
        }
        view.unclip(g);
    }

    /** The recipe chain from a raw material to a product, for the tooltip: raw amount, ratio and how. */
    private static Component ratioText(String product, String raw, long count) {
        RawMaterials.Chain c = RawMaterials.chain(product, raw, RawRecipes::of);
        Set<String> via = new LinkedHashSet<>();
        Set<String> from = new LinkedHashSet<>();
        for (RawMaterials.Step st : c.steps()) {
            via.add(Component.translatable("buildprint.materials.via." + st.via().name().toLowerCase(Locale.ROOT)).getString());
            if (st.source() != null) from.add(st.source());
        }
        String ratio = Component.translatable("buildprint.materials.tip_ratio", fmt(c.in()), fmt(c.out())).getString();
        String how = String.join(", ", via) + (from.isEmpty() ? "" : " (" + String.join(", ", from) + ")");
        return Component.translatable("buildprint.materials.tip_ratio_line", fmt(c.rawFor(count)), ratio, how)
                .withStyle(st -> st.withColor(RGB_FAINT));
    }

    /** The tooltip for the hovered row. */
    private void renderRowTooltip(Gfx ctx, int mouseX, int mouseY) {
        if (picker != null) return;
        if (hoveredRow < 0 || hoverZone != Zone.BODY) return;
        Row row = rows.get(hoveredRow);
        if (row.isCaption()) return;
        Item e = row.item();
        List<Component> lines = new ArrayList<>();

        ItemStack stack = icon(e.id());
        lines.add(Component.literal(RowItems.name(e.id(), stack) + stateSuffix(e)).withStyle(st -> st.withColor(RGB_NAME).withBold(true)));

        if (row.group() == Group.SWAPPED_OUT) {
            lines.add(Component.translatable("buildprint.materials.tip_swapped_out", fmt(e.required()))
                    .withStyle(st -> st.withColor(RGB_LABEL)));
            ctx.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return;
        }

        List<String> was = originalsFor(e);
        if (!was.isEmpty()) {
            String from = RowItems.name(was.get(0));
            if (was.size() > 1) from += " +" + (was.size() - 1);
            lines.add(Component.translatable("buildprint.materials.tip_swapped_from", from)
                    .withStyle(st -> st.withColor(RGB_SWAP).withItalic(true)));
            // Offer the state hint only when the replacement has states to pick and editing is allowed.
            String spec = swaps().replacementFor(was.get(0));
            // The hint needs unlocked edits, a non-air replacement and a state step the picker
            // would show. A throwaway picker is built just to ask.
            if (!swapLocked() && !"minecraft:air".equals(spec)
                    && !new BlockPicker(was, e.id()).offeredState(BlockSwaps.baseId(spec)).isEmpty()) {
                lines.add(Component.translatable("buildprint.materials.tip_change_state")
                        .withStyle(st -> st.withColor(RGB_SWAP)));
            }
        }

        // What a raw material is made into, unless that is only itself.
        if (rawView && e.madeInto().size() > 0
                && (e.madeInto().size() != 1 || !e.madeInto().containsKey(e.id()))) {
            lines.add(Component.translatable("buildprint.materials.tip_made_into").withStyle(st -> st.withColor(RGB_LABEL)));
            int shown = 0;
            for (Map.Entry<String, Long> m : e.madeInto().entrySet()) {
                // At most five products are listed, then an ellipsis.
                if (shown++ == 5) { lines.add(Component.literal("  \u2026").withStyle(st -> st.withColor(RGB_FAINT))); break; }
                MutableComponent line = Component.literal("  " + fmt(m.getValue()) + " " + RowItems.name(m.getKey()))
                        .withStyle(st -> st.withColor(RGB_NAME));
                // A product equal to the raw material itself gets no ratio.
                if (!m.getKey().equals(e.id())) line.append(ratioText(m.getKey(), e.id(), m.getValue()));
                lines.add(line);
            }
            if (e.estimate())
                lines.add(Component.translatable("buildprint.materials.tip_estimate").withStyle(st -> st.withColor(RGB_FAINT).withItalic(true)));
        }

        lines.add(Component.empty());
        int max = stack.isEmpty() ? STACK : stack.getMaxStackSize();
        lines.add(tipLine("buildprint.materials.tip_needed", e.required(), max, RGB_NAME));
        if (withProgress) {
            boolean complete = e.owed() == 0;
            lines.add(tipLine("buildprint.materials.tip_placed", e.placed(), max,
                    complete ? RGB_DONE : RGB_NAME));
            if (!complete)
                lines.add(tipLine("buildprint.materials.tip_left", e.owed(), max, RGB_OWED));
            int held = have(e);
            int packed = inv.packedForBlock(e.id());
            // Held shows faint at zero, in the done colour once it covers what is owed, else
            // normal.
            int heldColour = held == 0 ? RGB_FAINT : held >= e.owed() ? RGB_DONE : RGB_NAME;
            MutableComponent heldLine = tipLine("buildprint.materials.tip_held", held, max, heldColour);
            if (packed > 0)
                heldLine.append(Component.translatable("buildprint.materials.tip_packed", fmt(packed))
                        .withStyle(st -> st.withColor(RGB_FAINT)));
            if (e.madeHeld() > 0)
                heldLine.append(Component.translatable("buildprint.materials.tip_already_made", fmt(e.madeHeld()))
                        .withStyle(st -> st.withColor(RGB_FAINT)));
            lines.add(heldLine);
            if (showStored()) {
                int inChests = inChests(e);
                MutableComponent chestLine = tipLine("buildprint.materials.tip_chests", inChests, max,
                        inChests > 0 ? RGB_STORED : RGB_FAINT);
                if (e.madeStored() > 0) chestLine.append(Component.translatable(
                                "buildprint.materials.tip_already_made", fmt(e.madeStored()))
                        .withStyle(st -> st.withColor(RGB_FAINT)));
                lines.add(chestLine);
            }
        }
        if (e.ticked())
            lines.add(Component.translatable("buildprint.materials.tip_ticked").withStyle(st -> st.withColor(RGB_DONE).withItalic(true)));
        ctx.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    /**
     * A tooltip line: a grey label, then the count in {@code rgb}, followed by the stack math once the
     * count reaches a full stack, e.g. {@code (2 × 64 + 16)}.
     */
    private static MutableComponent tipLine(String key, int count, int maxStack, int rgb) {
        MutableComponent line = Component.translatable(key).withStyle(st -> st.withColor(RGB_LABEL));
        line.append(Component.literal(fmt(count)).withStyle(st -> st.withColor(rgb)));
        // Only stackable items at or past a full stack get the breakdown. 144 with 64 per stack
        // reads (2 × 64 + 16); 128 reads (2 × 64).
        if (maxStack > 1 && count >= maxStack) {
            int stacks = count / maxStack;
            int rest = count % maxStack;
            String math = rest == 0 ? "  (" + stacks + " \u00d7 " + maxStack + ")"
                    : "  (" + stacks + " \u00d7 " + maxStack + " + " + rest + ")";
            line.append(Component.literal(math).withStyle(st -> st.withColor(RGB_FAINT)));
        }
        return line;
    }

    /** A group caption: optional fold chevron, the label, a rule, an optional action and the count. */
    private void drawCaption(Gfx ctx, Row row, int rowY, int idx) {
        Group g = row.group();
        String key = g == Group.DONE && filterNeeded ? "buildprint.materials.group_done_hidden" : g.key;
        String label = Component.translatable(key).getString().toUpperCase(Locale.ROOT);
        // The label sits at the bottom of the caption band.
        int ty = rowY + rowHeight(idx) - font.lineHeight - 2;
        boolean hot = idx == hoveredRow && hoverZone == Zone.CAPTION;
        int x0 = listX;
        if (foldableCaption(row)) {
            Glyphs.draw(ctx, foldedCaption(row) ? Glyphs.CHEVRON_CLOSED : Glyphs.CHEVRON_OPEN,
                    x0, ty - 1, hot ? cStrong() : cDim());
            x0 += 12;
        }
        ctx.text(font, label, x0, ty, (!g.apart() && !hot) ? cDim() : cStrong(), shadow());
        int right = listRight();
        String n = String.valueOf(row.count());
        ctx.text(font, n, right - font.width(n), ty, cDim(), shadow());
        int lineEnd = right - 6 - font.width(n);
        // The undo-all action is hidden on the swapped-out caption while swaps are locked.
        if (g.restores() && (g != Group.SWAPPED_OUT || !swapLocked())) {
            String all = captionAction(g);
            int ax = lineEnd - font.width(all);
            boolean on = idx == hoveredRow && hoverZone == Zone.CAPTION_ACTION;
            ctx.text(font, all, ax, ty, on ? cStrong() : cInfo(), shadow());
            if (on) {
                int textEnd = ax + font.width(all);
                ctx.fill(ax, ty + font.lineHeight, textEnd, ty + font.lineHeight + 1, cStrong());
            }
            // The rule then stops 6 px before the action, and is skipped when no room is left.
            lineEnd = ax - 6;
        }
        int lineX = x0 + 4 + font.width(label);
        if (lineEnd > lineX) {
            ctx.fill(lineX, ty + 3, lineEnd, ty + 4, cRule());
        }
    }

    /** The caption action's text. */
    private static String captionAction(Group g) {
        return Component.translatable(g == Group.SWAPPED_OUT
                ? "buildprint.materials.undo_all" : "buildprint.materials.restore_all").getString();
    }

    /** The horizontal span of a caption's action, shared by drawing and hit-testing. */
    private int[] captionActionSpan(Row row) {
        // This must match drawCaption: the count sits at the right edge, then a 6 px gap, then the
        // action text.
        int right = listRight() - 6 - font.width(String.valueOf(row.count()));
        return new int[]{right - font.width(captionAction(row.group())), right};
    }

    /** One material row: checkbox, icon, name, count columns and the hover controls. */
    private void drawRow(Gfx g, Row row, int rowY, int idx) {
        Item e = row.item();
        boolean hot = idx == hoveredRow;
        boolean removed = row.group().restores();
        List<String> was = originalsFor(e);
        if (hot) g.fill(listX - 4, rowY, listRight() + 4, rowY + ROW_H - 1, cHover());
        // Progress bar along the row's bottom: held, then in chests.
        if (withProgress && e.owed() > 0 && !e.ticked() && !removed) {
            int bw = listRight() - listX;
            int by = rowY + ROW_H - 3;
            // GatherList.bar returns the held and chest segment widths for this bar width; the
            // chest share passes as 0 when counts are hidden.
            int[] bar = GatherList.bar(have(e), showStored() ? inChests(e) : 0L, e.owed(), bw);
            if (bar[0] > 0) g.fill(listX, by, listX + bar[0], by + 1, cGood());
            if (bar[1] > 0) g.fill(listX + bar[0], by, listX + bar[0] + bar[1], by + 1, cStored());
        }
        int textY = rowY + (ROW_H - 1 - font.lineHeight) / 2;
        int iconY = rowY + 3;
        int cx = listX;
        int cy = rowY + 3;
        if (!removed) {
            // A fully placed row shows as ticked, but the box isn't clickable then.
            boolean on = e.ticked();
            // Auto-ticked means nothing owed and all placed. Such a row is drawn ticked, and the
            // last argument marks the box as not clickable.
            boolean auto = !on && withProgress && e.owed() == 0 && e.placed() >= e.required();
            boolean boxHot = hot && hoverZone == Zone.CHECK;
            KitCheckbox.draw(g, cx, cy, on || auto, false, boxHot, !auto);
        }

        int areaX = listX + CHECK + 6;
        ItemStack stack = icon(e.id());
        int iconX = areaX;
        drawIcon(g, stack, iconX, iconY);
        // A swapped row shows the original at half scale at the icon's corner.
        if (!was.isEmpty()) {
            ItemStack from = icon(was.get(0));
            if (!from.isEmpty()) {
                g.pose().pushMatrix();
                // At half scale the original's 16 px icon becomes 8 px in the lower-left corner of
                // the row icon.
                g.pose().translate(iconX - 2, iconY + 8 + 1);
                g.pose().scale(0.5f, 0.5f);
                g.item(from, 0, 0);
                g.pose().popMatrix();
            }
        }

        String name = RowItems.name(e.id(), stack) + stateSuffix(e);
        if (row.group() == Group.SWAPPED_OUT) name = name + " \u2192 " + RowItems.name("minecraft:air");
        int fg = (removed || e.ticked() || !focusShows(e)) ? cDim() : (was.isEmpty() ? cText() : cInfo());
        // Clip the name short of whichever controls the row shows.
        int platesX = removed ? removeX() : hot ? stripLeft() + 4
                : (canSwap(e) && !was.isEmpty()) ? swapX()
                : (canFocus(e) && !focusShows(e)) ? eyeX() : nameRight();
        int nx = nameX();
        // The name gets the smaller of the column limit and the room left before the controls.
        int limit = Math.min(nameLimit(), platesX - 4 - nx);
        if (e.estimate()) {
            if (shadow()) Glyphs.drawShadowed(g, Glyphs.APPROX, nx, textY - 1, cDim());
            else Glyphs.draw(g, Glyphs.APPROX, nx, textY - 1, cDim());
            // The estimate glyph takes 9 px plus a 1 px gap from the name.
            nx += 9 + 1;
            limit -= 9 + 1;
        }
        g.text(font, trim(name, limit), nx, textY, fg, shadow());

        int max = stack.isEmpty() ? STACK : stack.getMaxStackSize();
        if (!removed) {
            if (withProgress) {
                if (placedCol) {
                    String done = amount(e.placed(), max), of = " / " + amount(e.required(), max);
                    int ofW = font.width(of);
                    g.text(font, of, placedRight() - ofW, textY, cDim(), shadow());
                    g.text(font, done, placedRight() - ofW - font.width(done), textY, e.owed() == 0 ? cGood() : cText(), shadow());
                }
                if (e.owed() > 0 && !e.ticked()) {
                    int bring = toBring(e);
                    // Nothing to bring means hand covers what is owed, so a check mark replaces
                    // the number.
                    if (bring == 0) {
                        int gx = missingRight() - 9, gy = textY - 1;
                        if (shadow()) Glyphs.drawShadowed(g, Glyphs.CHECK, gx, gy, cGood());
                        else Glyphs.draw(g, Glyphs.CHECK, gx, gy, cGood());
                    } else {
                        String m = amount(bring, max);
                        int x0 = missingRight() - font.width(m);
                        // The chest colour means chests cover the rest; the warning colour means
                        // some is still to get.
                        g.text(font, m, x0, textY, missing(e) == 0 ? cStored() : cWarn(), shadow());
                        // A chest mark when indexed chests hold some of it.
                        if (showStored() && inChests(e) > 0) drawChestMark(g, x0 - CHEST_MARK, textY);
                    }
                }
                int held = have(e);
                if (held > 0 && heldCol) {
                    int packed = inv.packedForBlock(e.id());
                    int x1 = heldRight();
                    // The packed count rides right of the held count.
                    if (packed > 0) {
                        String tail = " (" + fmt(packed) + ")";
                        g.text(font, tail, x1 - font.width(tail), textY, cDim(), shadow());
                        // The held count is right-aligned against the packed tail.
                        x1 -= font.width(tail);
                    }
                    String carried = amount(held, max);
                    g.text(font, carried, x1 - font.width(carried),
                            textY, e.owed() > 0 && held >= e.owed() ? cGood() : cDim(), shadow());
                }
            } else {
                String total = amount(e.required(), max);
                g.text(font, total, missingRight() - font.width(total), textY, cText(), shadow());
            }
        }

        int by = rowY + 2;
        if (removed) {
            boolean on = hot && hoverZone == Zone.REMOVE;
            boolean locked = row.group() == Group.SWAPPED_OUT && swapLocked();
            plate(g, Icons.UNDO, removeX(), by, 18, on && !locked, locked ? Draw.Plate.DISABLED : Draw.Plate.NORMAL);
            if (on) tip(g, locked ? "buildprint.materials.swap_locked"
                            : row.group() == Group.SWAPPED_OUT ? "buildprint.materials.tip_unswap_air"
                                    : "buildprint.materials.tip_restore", removeX(), by);
            // Removed and swapped-out rows get only the restore control.
            return;
        }
        if (hot) {
            plate(g, Icons.REMOVE, removeX(), by, 18, hot && hoverZone == Zone.REMOVE, Draw.Plate.NORMAL);
        }
        if (hot && hoverZone == Zone.REMOVE) tip(g, "buildprint.materials.tip_remove", removeX(), by);
        if (hot && showStored() && e.owed() > 0) {
            boolean on = hot && hoverZone == Zone.LOCATE;
            plate(g, Icons.SEARCH, locateX(), by, 18, on, Draw.Plate.NORMAL);
            if (on) tip(g, "buildprint.materials.tip_locate", locateX(), by);
        }
        // The eye shows on hover, and at rest while the row is hidden by focus.
        if (canFocus(e) && (hot || !focusShows(e))) {
            boolean on = hot && hoverZone == Zone.EYE;
            boolean shows = focusShows(e);
            plate(g, shows ? Icons.EYE : Icons.EYE_CLOSED, eyeX(), by, 18, on, Draw.Plate.NORMAL);
            if (on) tip(g, shows ? "buildprint.materials.tip_hide" : "buildprint.materials.tip_show", eyeX(), by);
        }
        // Swap on hover; a swapped row keeps its revert control at rest.
        if (canSwap(e) && (hot || !was.isEmpty())) {
            boolean on = hot && hoverZone == Zone.SWAP;
            boolean locked = swapLocked();
            plate(g, was.isEmpty() ? Icons.SWAP : Icons.UNDO, swapX(), by, 18, on && !locked,
                    locked ? Draw.Plate.DISABLED : was.isEmpty() ? Draw.Plate.NORMAL : Draw.Plate.ON);
            if (on) tip(g, locked ? "buildprint.materials.swap_locked"
                            : was.isEmpty() ? "buildprint.materials.tip_swap" : "buildprint.materials.tip_revert",
                    swapX(), by);
        }
        if (hot && hoverZone == Zone.CHECK)
            tip(g, e.ticked() ? "buildprint.materials.tip_untick" : "buildprint.materials.tip_tick", cx, cy);
    }

    private void tip(Gfx g, String key, int x, int y) {
        g.setTooltipForNextFrame(font, Component.translatable(key), x, y);
    }

    /** The icon for a material, as it looks in this build's schematic. */
    private ItemStack icon(String id) {
        // Icons come from the build's own schematic. For a file that is the decoded schematic,
        // which is still null while reading.
        return BlockLooks.icon(loaded != null ? loaded.schematic() : decoded, id);
    }

    /** A 16px icon, or an outlined placeholder when the stack is empty. */
    private void drawIcon(Gfx g, ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) g.item(stack, x, y);
        else {
            g.fill(x, y, x + ICON, y + ICON, cRule());
            Draw.outline(g, x, y, ICON, ICON, cBorder());
        }
    }

    private int iconAreaW() {return ICON;}

    private int nameX() {
        // Checkbox, 6 px gap, icon, 6 px gap: the name starts 44 px right of listX.
        return listX + CHECK + 6 + iconAreaW() + 6;
    }

    /** Whether indexed chest counts are shown. */
    private boolean showStored() {
        return withProgress && storedShown;
    }

    private boolean heldCol = true;
    private boolean placedCol = true;
    private int placedW = 76;
    private int missingW = 70;
    private int heldW = 56;
    /** Width taken by the chest mark beside a missing count. */
    private static final int CHEST_MARK = 11;

    /** Size the count columns to the widest value shown, and at least to their headers. */
    private void measureColumns() {
        int p = 0, m = 0, hd = 0;
        for (Row r : rows) {
            // Captions and rows of restore groups don't size the columns.
            if (r.isCaption() || r.group().restores()) continue;
            Item e = r.item();
            int max = maxStack(e.id());
            if (!withProgress) { m = Math.max(m, font.width(amount(e.required(), max))); continue; }
            p = Math.max(p, font.width(amount(e.placed(), max) + " / " + amount(e.required(), max)));
            m = Math.max(m, font.width(amount(toBring(e), max)) + (showStored() && inChests(e) > 0 ? CHEST_MARK : 0));
            int packed = inv.packedForBlock(e.id());
            hd = Math.max(hd, font.width(amount(have(e), max))
                    + (packed > 0 ? font.width(" (" + fmt(packed) + ")") : 0));
        }
        // Each column is at least as wide as its header, else its widest value plus 10 px.
        placedW = Math.max(titleW("buildprint.materials.col_placed"), p + 10);
        missingW = Math.max(titleW(withProgress ? "buildprint.materials.col_missing" : "buildprint.materials.col_total"), m + 10);
        heldW = Math.max(titleW("buildprint.materials.col_carried"), hd + 10);
    }

    /** A column header's width: its title plus room for the sort glyph and padding. */
    private int titleW(String key) {
        // 9 px for the sort glyph and 10 px of padding.
        return font.width(Component.translatable(key)) + 9 + 10;
    }

    /**
     * Drop the held column, then the placed column, while the name column is narrower than it
     * wants to be (the longest name, between 60 and 120 px).
     */
    private void fitColumns() {
        measureColumns();
        // Reset before each fit. A bill never has a placed column and never drops anything else.
        placedCol = true; heldCol = true;
        if (!withProgress) { placedCol = false; return; }
        // The name column wants room for the hover strip plus 24 px, at least 60 px. It then grows
        // to the longest name and is capped at 120 px.
        int want = Math.max(60, buttonStripW() + 24);
        for (Row r : rows) {
            if (!r.isCaption()) want = Math.max(want, font.width(RowItems.name(r.item().id())) + 4);
        }
        want = Math.min(want, 120);
        if (nameLimit() >= want) return;
        heldCol = false;
        if (nameLimit() >= want) return;
        placedCol = false;
    }

    /** The width of the row controls strip. */
    private int buttonStripW() {
        // One plate for remove, plus swap (not in raw view), locate (with chest counts) and the
        // eye (with focus). Plates are 18 px with 2 px gaps, so four of them make 78 px.
        int n = 1 + (canSwap() && !rawView ? 1 : 0) + (showStored() ? 1 : 0) + (canFocus() ? 1 : 0);
        return n * 18 + (n - 1) * 2;
    }

    private int listRight() {return listX + view.contentWidth();}

    /** The name column's right edge. */
    private int nameRight() {
        // The name column ends 6 px short of the placed column, or of the missing column once
        // placed is dropped.
        return (placedCol ? placedRight() - placedW : missingRight() - missingW) - 6;
    }

    private int eyeX() {return nameRight() - 18;}

    private int swapX() {
        return (canFocus() ? eyeX() - 2 : nameRight()) - 18;
    }

    private int removeX() {
        // Remove sits left of swap, else left of the eye, else left of the name's right edge
        // shifted 2 px. Locate then sits left of remove.
        int next = (canSwap() && !rawView) ? swapX() : (canFocus() ? eyeX() : nameRight() + 2);
        return next - 2 - 18;
    }

    private int locateX() {
        return removeX() - 2 - 18;
    }

    private int stripLeft() {
        return nameRight() - buttonStripW() - 4;
    }

    private int columnsRight() {return listRight();}

    /** A half-scale chest icon. */
    private void drawChestMark(Gfx ctx, int x, int y) {
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        ctx.pose().scale(0.5f, 0.5f);
        ctx.item(RowItems.stack("minecraft:chest"), 0, 0);
        ctx.pose().popMatrix();
    }

    private int heldRight() {return columnsRight();}

    private int missingRight() {
        // Columns stack right to left: held at the list's right edge, then missing, then placed. A
        // dropped held column hands its width to missing.
        return withProgress ? heldRight() - (heldCol ? heldW : 0) : columnsRight();
    }

    private int placedRight() {return missingRight() - missingW;}

    /** How wide the name column can run. */
    private int nameLimit() {return nameRight() - nameX();}

    /** A material's stack size. */
    private static int maxStack(String id) {
        ItemStack stack = RowItems.stack(id);
        return stack.isEmpty() ? STACK : stack.getMaxStackSize();
    }

    /** The configured materials unit. */
    private static RawMaterials.Unit unit() {
        RawMaterials.Unit u = ConfigManager.get().materialsUnit;
        return u == null ? RawMaterials.Unit.ITEMS : u;
    }

    private static String amount(long n, int maxStack) {
        return RawMaterials.amount(n, maxStack, unit(),
                b -> Component.translatable("buildprint.materials.boxes", fmt(b)).getString(),
                st -> Component.translatable("buildprint.materials.stacks", fmt(st)).getString());
    }

    private record Note(String text, int color) {
    }

    /**
     * Where the list's data comes from.
     *
     * <ul>
     *   <li>{@code LIVE} - some chunk of the build is loaded.
     *   <li>{@code CACHED_FAR} - no chunk of the build is loaded.
     *   <li>{@code CACHED_DIM} - the build is in another dimension.
     * </ul>
     */
    private enum CacheKind {LIVE, CACHED_FAR, CACHED_DIM}

    /**
     * The footer note for a progress list: cached data, an unfinished scan, an overlapping build,
     * extra blocks, or stale chest counts - the first that applies.
     */
    private Note secondaryNote(MaterialList ml) {
        CacheKind kind = cacheKind();
        boolean singleplayer = Minecraft.getInstance().hasSingleplayerServer();
        // A far or other-dimension cache outranks every other note; it uses the warning colour
        // only outside singleplayer.
        if (kind == CacheKind.CACHED_DIM) {
            return new Note(Component.translatable("buildprint.materials.cached_dim").getString(),
                    singleplayer ? cDim() : cWarn());
        }
        if (kind == CacheKind.CACHED_FAR) {
            String key = singleplayer ? "buildprint.materials.cached_sp" : "buildprint.materials.cached_mp";
            return new Note(Component.translatable(key).getString(), singleplayer ? cDim() : cWarn());
        }
        if (!ml.fullyScanned()) {
            return new Note(Component.translatable("buildprint.materials.unscanned", fmt(ml.unknown())).getString(),
                    cWarn());
        }
        if (overlapsAnotherBuild()) {
            return new Note(Component.translatable("buildprint.materials.overlap").getString(), cWarn());
        }
        if (ml.extra() > 0) {
            return new Note(Component.translatable("buildprint.materials.extra", fmt(ml.extra())).getString(),
                    cDim());
        }
        if (showStored() && !SortedBridge.isTrustworthy()) {
            return new Note(Component.translatable("buildprint.materials.stored_stale").getString(), cStored());
        }
        return null;
    }

    /** Whether another visible build in this dimension overlaps this one's bounds. */
    private boolean overlapsAnotherBuild() {
        if (loaded == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        String dim = mc.level.dimension().identifier().toString();
        DiffScanner.WorldBounds a = DiffScanner.worldBounds(loaded);
        for (LoadedSchematic other : SchematicManager.all()) {
            if (other == loaded || !other.isVisible()) continue;
            String d = other.dimension();
            // A build with no dimension is compared as if it shared this one.
            if (d != null && !d.equals(dim)) continue;
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(other);
            // Inclusive box overlap on all three axes, so builds whose faces touch count.
            if (a.minX() <= b.maxX() && a.maxX() >= b.minX() && a.minY() <= b.maxY() && a.maxY() >= b.minY()
                    && a.minZ() <= b.maxZ() && a.maxZ() >= b.minZ()) return true;
        }
        return false;
    }

    private CacheKind cacheKind() {
        Minecraft mc = Minecraft.getInstance();
        // No placement or no level counts as a far cache.
        if (loaded == null || mc.level == null) return CacheKind.CACHED_FAR;
        String dim = mc.level.dimension().identifier().toString();
        String sd = loaded.dimension();
        // A placement with no dimension is taken to be in the current one.
        if (sd != null && !sd.equals(dim)) return CacheKind.CACHED_DIM;
        DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
        // Block to chunk coordinates by >> 4: x 0 to 15 is chunk 0, x -1 is chunk -1. Any one
        // loaded chunk inside the bounds makes the list LIVE.
        for (int cx = wb.minX() >> 4; cx <= wb.maxX() >> 4; cx++)
            for (int cz = wb.minZ() >> 4; cz <= wb.maxZ() >> 4; cz++)
                if (mc.level.getChunkSource().hasChunk(cx, cz)) return CacheKind.LIVE;
        return CacheKind.CACHED_FAR;
    }

    private int rowsTop() {
        return listTop + font.lineHeight + 6;
    }

    /** A row's height; a caption of a group that stands apart gets extra space above, unless first. */
    private int rowHeight(int idx) {
        Row row = rows.get(idx);
        // A caption of an apart group takes 16 + 18 = 34 px unless it is the first row; other
        // captions take 16 px and item rows 24 px. rowAt, drawRows and syncView all walk rows with
        // this same height.
        return !row.isCaption() ? ROW_H : row.group().apart() && idx > 0 ? GROUP_H + SECTION_GAP : GROUP_H;
    }

    /** Update the scroll view's bounds and content height. */
    private void syncView() {
        int h = 0;
        for (int i = 0; i < rows.size(); i++) h += rowHeight(i);
        view.setBounds(panelX, rowsTop(), panelW, listBottom - rowsTop(), listX - panelX, 0);
        view.setContentHeight(h);
    }

    /** The row under a point, or -1. */
    private int rowAt(double mx, double my) {
        if (picker != null || mx < panelX || mx >= panelX + panelW
                || my < rowsTop() || my >= listBottom || view.dragging()) return -1;
        int y = view.top(0);
        for (int i = 0; i < rows.size(); i++) {
            int h = rowHeight(i);
            // Hit-testing starts from the view's first content y, so it follows the scrolled
            // drawing; the walk stops once a row starts at or past listBottom.
            if (my >= y && my < y + h) return i;
            if ((y += h) >= listBottom) break;
        }
        return -1;
    }

    /** Track the hovered row and which of its zones the pointer is over. */
    private void trackHover(int mx, int my) {
        hoveredRow = -1;
        hoverZone = Zone.BODY;
        if (picker != null || popup.isOpen()) return;
        int idx = rowAt(mx, my);
        if (idx < 0 || view.onBar(mx, my)) return;
        Row row = rows.get(idx);
        if (row.isCaption()) {
            // The action span is worked out the same way drawCaption places the text, so hover and
            // drawing agree.
            int[] action = captionActionSpan(row);
            if (row.group().restores() && mx >= action[0] && mx < action[1])
                {hoveredRow = idx; hoverZone = Zone.CAPTION_ACTION; return;}
            if (foldableCaption(row)) {hoveredRow = idx; hoverZone = Zone.CAPTION;}
            return;
        }
        hoveredRow = idx;
        boolean removed = row.group().restores();
        Item e = row.item();
        // REMOVE is tested first because removed and swapped-out rows put their restore control at
        // the same x. On those rows every other spot is BODY.
        if (mx >= removeX() && mx < removeX() + 18) hoverZone = Zone.REMOVE;
        else if (removed) hoverZone = Zone.BODY;
        else if (mx < listX + CHECK + 3) hoverZone = Zone.CHECK;
        else if (canSwap(e) && mx >= swapX() && mx < swapX() + 18) hoverZone = Zone.SWAP;
        else if (canFocus(e) && mx >= eyeX() && mx < eyeX() + 18) hoverZone = Zone.EYE;
        else if (showStored() && e.owed() > 0 && mx >= locateX() && mx < locateX() + 18)
            hoverZone = Zone.LOCATE;
    }

    private void clampScroll() {
        syncView();
    }

    private void renderScrollbar(Gfx ctx, int mouseX, int mouseY) {
        syncView();
        view.renderBar(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // An open popup takes every click. Next comes the picker, then the scroll bar, the column
        // headers and the rows.
        if (popup.isOpen()) return super.mouseClicked(click, doubled);
        if (picker != null)
            return picker.mouseClicked(click) || super.mouseClicked(click, doubled);
        if (click.button() == Keys.MOUSE_BUTTON_LEFT) {
            syncView();
            if (view.mouseClicked(click.x(), click.y())) return true;
            // The header only takes clicks while there are rows, the only time it is drawn.
            if (!rows.isEmpty() && header.click(click.x(), click.y(), font)) {
                sortBy = header.sortId();
                sortAscending = header.ascending();
                resort();
                return true;
            }
            if (clickRow(click.x(), click.y())) return true;
        }
        return super.mouseClicked(click, doubled);
    }

    /** Handle a click on the rows; returns whether it was consumed. */
    private boolean clickRow(double mx, double my) {
        trackHover((int) mx, (int) my);
        if (hoveredRow < 0) return false;
        Row row = rows.get(hoveredRow);
        if (row.isCaption()) {
            if (hoverZone == Zone.CAPTION_ACTION) {
                restoreAll(row.group());
                return true;
            }
            if (hoverZone != Zone.CAPTION) return false;
            if (row.group() == Group.DONE) doneOpen = !doneOpen;
            else if (row.group() == Group.READY) readyOpen = !readyOpen;
            else removedOpen = !removedOpen;
            rebuildRows();
            return true;
        }
        Item e = row.item();
        List<String> was = originalsFor(e);
        if (row.group() == Group.SWAPPED_OUT) {
            if (hoverZone == Zone.REMOVE && !swapLocked()) {
                BlockSwapService.revert(loaded, e.id());
                onSwapsChanged();
                return true;
            }
            // On a swapped-out row the restore spot consumes the click even when locked; other
            // spots let it fall through.
            return hoverZone == Zone.REMOVE;
        }
        switch (hoverZone) {
            case CHECK -> toggleTick(e);
            case SWAP -> {
                // A locked swap still consumes the click, so nothing behind it reacts.
                if (swapLocked()) return true;
                if (!was.isEmpty()) {
                    // Revert, keeping the row's place for the original blocks.
                    for (String original : was) keepPlace(e.id(), original);
                    // Ranks are copied before reverting because onSwapsChanged rebuilds the rows
                    // straight after.
                    for (String original : was) BlockSwapService.revert(loaded, original);
                    onSwapsChanged();
                } else {
                    picker = new BlockPicker(List.of(e.id()), e.id());
                    rebuildWidgets();
                }
            }
            case EYE -> toggleFocus(e);
            case LOCATE -> {
                // With no hit only a receipt shows and the screen stays open.
                int count = SortedBridge.locate(locateId(e));
                if (count <= 0) {
                    receipt(Component.translatable("buildprint.materials.located_none").getString(), cDim());
                    return true;
                }
                // On a hit the overlay is muted and the screen closed before the count is voiced.
                OverlayMute.mute();
                Screens.open(null);
                BuildprintClient.VOICE.bar("buildprint.materials.located", fmt(count));
            }
            case REMOVE -> toggleRemoved(e);
            // Clicking a swapped row's body opens the state step for its replacement.
            default -> {
                if (was.isEmpty() || swapLocked()) return false;
                String spec = swaps().replacementFor(was.get(0));
                // An air replacement has no state step, so the click falls through.
                if ("minecraft:air".equals(spec)) return false;
                BlockPicker p = new BlockPicker(was, e.id());
                String base = BlockSwaps.baseId(spec);
                if (p.offeredState(base).isEmpty()) return false;
                p.openState(base, BlockSwaps.stateOf(spec));
                picker = p;
                rebuildWidgets();
            }
        }
        return true;
    }

    /**
     * The swapped-to state values for a row's name, e.g. {@code (true, east)}; empty unless every
     * swap behind the row carries the same non-empty state.
     */
    private String stateSuffix(Item e) {
        Set<Map<String, String>> states = new HashSet<>();
        for (String original : originalsFor(e)) states.add(BlockSwaps.stateOf(swaps().replacementFor(original)));
        if (states.size() != 1) return "";
        Map<String, String> state = states.iterator().next();
        return state.isEmpty() ? "" : " (" + String.join(", ", state.values()) + ")";
    }

    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        // While the picker is open only its list drags; the main list drags only without it.
        if (picker != null && picker.mouseDragged(click.y())) return true;
        if (picker == null && view.mouseDragged(click.y())) return true;
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click event) {
        view.mouseReleased();
        if (picker != null) picker.mouseReleased();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        // An open popup gets the wheel first.
        if (popup.mouseScrolled(vAmt)) return true;
        if (picker != null) return picker.mouseScrolled(mouseX, mouseY, vAmt)
                || super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
        // Inside the panel the wheel always scrolls the list, even over empty space.
        if (mouseX >= panelX && mouseX < panelX + panelW && mouseY >= panelTop && mouseY < panelBottom) {
            syncView();
            view.wheel(vAmt);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    @Override
    public boolean keyPressed(KeyPress event) {
        if (popup.keyPressed(event)) return true;
        if (picker != null && event.key() == Keys.KEY_ESCAPE) {
            closePicker();
            return true;
        }
        if (picker != null && picker.keyPressed(event.key())) return true;
        // The materials key closes the screen again, unless typing or just opened.
        if (picker == null && !(getFocused() instanceof EditBox) && System.nanoTime() - openedAt > 400_000_000L
                && BuildprintClient.matches(BuildprintClient.materialsKey(), event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Taken at construction. keyPressed ignores the materials key for the first 0.4 s (400,000,000
     * ns) after this.
     */
    private final long openedAt = System.nanoTime();

    private void closePicker() {
        picker = null;
        rebuildWidgets();
    }

    /** Clip text to a width (at least 8 px). */
    private String trim(String s, int maxWidth) {
        return Text.trim(font, s, Math.max(8, maxWidth));
    }

    /** A number with thousands separators. */
    private static String fmt(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    @Override
    public void onClose() {
        // Escape-style closing shuts the picker first and leaves the screen open.
        if (picker != null) closePicker();
        else Screens.open(parent);
    }

    /**
     * The in-window replacement picker: a searchable list of blocks, then a state step for blocks
     * with properties to choose.
     */
    private final class BlockPicker {
        private static final int W = 300;
        private static final int ROW = 20;

        /** The blocks this picker swaps. */
        private final List<String> originals;
        /** The row the picker was opened from; the replacement takes its place. */
        private final String currentId;

        private EditBox box;

        private int inset() {
            return KitFrame.inset(look);
        }

        private record Choice(String id, String name, String note, int noteColor) {}

        private List<Choice> choices = List.of();

        private int x, y, h, listY, listBottomY, hot = -1;

        private final ScrollView pickerView = new ScrollView();

        private String pickerQuery = "";

        /** All offered blocks, computed once; the search filters this. */
        private List<Choice> pool;

        /** The keyboard-selected row, or -1. */
        private int sel = -1;

        /** The block whose state is being picked, or null while choosing a block. */
        private String stateFor;

        /** The chosen value per property. */
        private final Map<String, String> chosen = new TreeMap<>();

        private static final int STATE_ROW = 21, STATE_BTN = 16, STATE_LABEL_W = 56, STATE_GAP = 5,
                MAX_SEGMENTS = 6;

        BlockPicker(List<String> originals, String currentId) {
            this.originals = List.copyOf(originals);
            this.currentId = currentId;
        }

        /** Switch to the state step for {@code blockId}, preselecting {@code state}. */
        void openState(String blockId, Map<String, String> state) {
            stateFor = blockId;
            chosen.clear();
            chosen.putAll(state);
        }

        /** The properties of {@code target} worth asking about, given the originals' states. */
        private Map<String, List<String>> offeredState(String target) {
            List<Map<String, List<String>>> from = new ArrayList<>();
            for (String o : originals) from.add(SchematicSwapper.stateOptions(o));
            return SchematicSwapper.propertiesToAsk(target, SchematicSwapper.stateOptions(target), from);
        }

        /** Apply {@code id} directly, or open its state step if it has properties to ask about. */
        private void choose(String id) {
            if (offeredState(id).isEmpty()) {
                apply(id);
                return;
            }
            openState(id, Map.of());
            rebuildWidgets();
        }

        void init() {
            // The picker is at most 260 px tall, keeps 40 px margins on small screens and is
            // centred.
            h = Math.min(260, height - 80);
            x = (width - W) / 2;
            y = (height - h) / 2;
            // The list starts below the title and the 18 px search box.
            listY = y + 48;
            // 28 px at the bottom hold the Remove and Cancel buttons.
            listBottomY = y + h - 28;
            if (stateFor != null) {
                initState();
                return;
            }
            box = new TextField(font, look, x + inset(), y + 24, W - 2 * inset(), 18, Component.translatable("buildprint.swap.search"), true);
            box.setHint(Component.translatable("buildprint.swap.search"));
            box.setValue(pickerQuery);
            box.setResponder(s -> {
                pickerQuery = s;
                pickerView.scrollTo(0);
                rebuild();
            });
            addRenderableWidget(box);
            setInitialFocus(box);
            addRenderableWidget(KitButton
                    .builder(look, Component.translatable("buildprint.swap.remove"), b -> apply("minecraft:air"))
                    .tooltip(Tooltip.create(Component.translatable("buildprint.swap.remove_tip")))
                    .bounds(x + inset(), y + h - 24, 96, 20).build());
            addRenderableWidget(KitButton
                    .builder(look, Component.translatable("gui.cancel"), b -> closePicker())
                    .bounds(x + W - inset() - 60, y + h - 24, 60, 20).build());
            rebuild();
        }

        /**
         * The state step: one row per property, as segmented buttons, or a cycling button when there
         * are more than {@link #MAX_SEGMENTS} values; then Back and Confirm.
         */
        private void initState() {
            Map<String, List<String>> asked = offeredState(stateFor);
            Map<String, String> defaults = SchematicSwapper.defaultState(stateFor);
            // Asked properties start at the block's default unless a value was preselected.
            for (String prop : asked.keySet()) chosen.putIfAbsent(prop, defaults.get(prop));
            // Preselected values for properties not asked are dropped, so they never reach the
            // spec.
            chosen.keySet().retainAll(asked.keySet());
            // Title band, 16 px icon row, one 21 px row per property, then the 20 px button row
            // with margins; three properties add 63 px.
            h = 8 + font.lineHeight + 8 + 16 + 8 + asked.size() * STATE_ROW + 6 + 20 + 8;
            y = (height - h) / 2;
            int by = stateRowsY();
            int bx = x + inset() + STATE_LABEL_W, bw = W - 2 * inset() - STATE_LABEL_W;
            for (var opt : asked.entrySet()) {
                String prop = opt.getKey();
                List<String> values = opt.getValue();
                if (values.size() > MAX_SEGMENTS) {
                    addRenderableWidget(KitButton.builder(look, Component.literal(pretty(chosen.get(prop))), b -> {
                                // indexOf gives -1 for a value not in the list, so the next press
                                // lands on the first value; the last value wraps to the first.
                                int next = values.indexOf(chosen.get(prop));
                                chosen.put(prop, values.get((next + 1) % values.size()));
                                b.setMessage(Component.literal(pretty(chosen.get(prop))));
                            })
                            .bounds(bx, by, bw, STATE_BTN).build());
                } else {
                    // Segments share the row with 5 px gaps: 220 px and four values make 51 px
                    // each.
                    int gap = 5, segW = (bw - gap * (values.size() - 1)) / values.size();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i);
                        addRenderableWidget(new KitButton(look, bx + i * (segW + gap), by, segW, STATE_BTN,
                                        Component.literal(pretty(value)), () -> {
                                    chosen.put(prop, value);
                                    rebuildWidgets();
                                })
                                .chosen(() -> value.equals(chosen.get(prop))));
                    }
                }
                by += STATE_ROW;
            }
            int half = (W - 2 * inset() - 4) / 2;
            addRenderableWidget(KitButton
                    .builder(look, Component.translatable("buildprint.swap.state.back"), b -> {
                        stateFor = null;
                        chosen.clear();
                        rebuildWidgets();
                    })
                    .bounds(x + inset(), y + h - 28, half, 20).build());
            addRenderableWidget(KitButton
                    .builder(look, Component.translatable("buildprint.swap.state.confirm"),
                            b -> apply(BlockSwaps.spec(stateFor, chosen)))
                    .bounds(x + inset() + half + 4, y + h - 28, W - 2 * inset() - half - 4, 20).build());
        }

        /** The y of the first property row. */
        private int stateRowsY() {
            return y + 8 + font.lineHeight + 8 + 16 + 8;
        }

        /** A state value or property name as a label: underscores to spaces, first letter upper-case. */
        private static String pretty(String raw) {
            if (raw == null || raw.isEmpty()) return "";
            String s = raw.replace('_', ' ');
            // "north_east" becomes "North east"; only the first letter changes case.
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        /** Swap every original to {@code replacementId} (reverting those equal to it) and close. */
        private void apply(String replacementId) {
            if (swapLocked()) {
                closePicker();
                return;
            }
            // The rank moves to the replacement's base id before swapping, because onSwapsChanged
            // rebuilds the rows at the end.
            keepPlace(currentId, BlockSwaps.baseId(replacementId));
            for (String original : originals) {
                // A replacement equal to an original, state included, reverts that original
                // instead of swapping it to itself.
                if (replacementId.equals(original)) {
                    BlockSwapService.revert(loaded, original);
                } else {
                    BlockSwapService.swap(loaded, original, replacementId);
                }
            }
            picker = null;
            onSwapsChanged();
        }

        /** Filter the pool by the search and rank the matches. */
        private void rebuild() {
            // The pool is built on first use and only filtered after that.
            if (pool == null) pool = offers();
            String q = SearchRank.query(pickerQuery);
            List<Choice> out = new ArrayList<>();
            for (Choice c : pool) if (SearchRank.score(q, c.name(), c.id()) != Integer.MAX_VALUE) out.add(c);
            // Without a query the pool order stays: originals, build blocks, carried blocks, then
            // the rest by name.
            if (!q.isEmpty()) out.sort(Comparator.comparingInt(c -> SearchRank.score(q, c.name(), c.id())));
            choices = out;
            sel = -1;
            syncPickerView();
        }

        /**
         * The offered blocks: the originals, the blocks used by the build, the blocks the player
         * carries, then every other offered block by name.
         */
        private List<Choice> offers() {
            String q = "";
            Map<String, Integer> carried = carriedBlockCounts();
            Set<String> used = blocksUsedByBuild();
            List<Choice> out = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            // The current block is only offered when it has a state to change.
            if (offeredState(currentId).isEmpty()) seen.add(currentId);
            for (String id : originals) add(out, seen, id, q, "buildprint.swap.note_original", cInfo(), carried);
            for (String id : used) add(out, seen, id, q, "buildprint.swap.note_in_build", cInfo(), carried);
            for (String id : carried.keySet()) add(out, seen, id, q, "buildprint.swap.note_carried", cDim(), carried);
            List<Choice> rest = new ArrayList<>();
            LocalPlayer player = minecraft == null ? null : minecraft.player;
            boolean creative = player != null && player.isCreative();
            boolean operator = player != null && player.canUseGameMasterBlocks();
            for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
                // SwapOffers decides per block, given creative mode and operator rights.
                if (!SwapOffers.offered(BuiltInRegistries.BLOCK.getValue(id), creative, operator)) continue;
                add(rest, seen, id.toString(), q, null, cDim(), carried);
            }
            rest.sort(Comparator.comparing(Choice::name));
            out.addAll(rest);
            return out;
        }

        /**
         * Keyboard: Enter confirms the state step; in the list, arrows move the selection and Enter
         * picks the selected row (or the top match while searching).
         */
        boolean keyPressed(int key) {
            if (stateFor != null) {
                if (!Keys.isEnter(key)) return false;
                apply(BlockSwaps.spec(stateFor, chosen));
                return true;
            }
            if (choices.isEmpty()) return false;
            if (key == Keys.KEY_DOWN || key == Keys.KEY_UP) {
                int step = key == Keys.KEY_DOWN ? 1 : -1;
                // The first press selects the top (Down) or bottom (Up) row; after that it wraps,
                // so Up from 0 of 10 goes to 9.
                sel = sel < 0 ? (step > 0 ? 0 : choices.size() - 1)
                        : Math.floorMod(sel + step, choices.size());
                syncPickerView();
                // Keep the selected row in view.
                int top = sel * ROW, visible = listBottomY - listY - ROW;
                if (top < pickerView.offset()) pickerView.scrollTo(top);
                else if (top > pickerView.offset() + visible) pickerView.scrollTo(top - visible);
                return true;
            }
            if (!Keys.isEnter(key)) return false;
            // Enter with no selection picks the top match, but only while searching.
            if (sel < 0 && pickerQuery.isBlank()) return false;
            choose(choices.get(Math.max(0, sel)).id());
            return true;
        }

        private void add(List<Choice> out, Set<String> seen, String id, String q,
                         String noteKey, int noteColor, Map<String, Integer> carried) {
            // seen is checked before scoring, so an id offered in an earlier group never reappears
            // with a later note.
            if (seen.contains(id)) return;
            String name = RowItems.name(id);
            if (SearchRank.score(q, name, id) == Integer.MAX_VALUE) return;
            seen.add(id);
            String note = noteKey == null ? null : Component.translatable(noteKey).getString();
            Integer held = carried.get(id);
            if (held != null && held > 0) {
                String have = Component.translatable("buildprint.swap.note_have", held).getString();
                // The carried count is joined to any group note with a middle dot.
                note = note == null ? have : note + " \u00b7 " + have;
            }
            out.add(new Choice(id, name, note, noteColor));
        }

        /** The blocks the player carries as items, with counts. */
        private Map<String, Integer> carriedBlockCounts() {
            Map<String, Integer> m = new HashMap<>();
            InventoryTally.ofPlayer().forEach((item, count) -> {
                Block block = Block.byItem(item);
                // Block.byItem gives AIR for items with no block, so those are skipped.
                if (block != Blocks.AIR)
                    m.merge(BuiltInRegistries.BLOCK.getKey(block).toString(), count, Integer::sum);
            });
            return m;
        }

        /** Block ids already in the build's list. */
        private Set<String> blocksUsedByBuild() {
            Set<String> ids = new LinkedHashSet<>();
            MaterialList ml = list;
            if (ml == null) return ids;
            for (MaterialList.Entry e : ml.allEntries()) {
                // Banner design ids are reduced to their base block.
                if (!e.extra()) ids.add(BannerDesigns.base(e.blockId()));
            }
            return ids;
        }

        void render(Gfx ctx, int mouseX, int mouseY) {
            Draw.scrim(ctx, width, height);
            KitFrame.panel(ctx, look, x, y, W, h);
            String head = Component.translatable("buildprint.swap.title", RowItems.name(currentId)).getString();
            ctx.text(font, trim(head, W - 2 * inset()), x + inset(), y + inset() - 2, cStrong(), shadow());
            if (stateFor != null) {
                int iy = y + 8 + font.lineHeight + 8;
                drawIcon(ctx, RowItems.stack(stateFor), x + inset(), iy);
                ctx.text(font, trim(Component.translatable("buildprint.swap.state.title",
                        RowItems.name(stateFor)).getString(), 260),
                        x + inset() + ICON + 6, iy + (ICON - font.lineHeight) / 2, cText(), shadow());
                int ry = stateRowsY();
                for (String prop : offeredState(stateFor).keySet()) {
                    ctx.text(font, trim(pretty(prop), STATE_LABEL_W - 6), x + inset(),
                            ry + (STATE_BTN - font.lineHeight) / 2 + 1, cDim(), shadow());
                    ry += STATE_ROW;
                }
                return;
            }
            KitFrame.rule(ctx, look, x + inset(), listY - 4, W - 2 * inset());
            hot = rowAt(mouseX, mouseY);
            if (choices.isEmpty()) {
                Text.centred(ctx, font,
                        Component.translatable("buildprint.swap.no_match").getString(), x + W / 2, listY + 12, cDim());
                return;
            }
            syncPickerView();
            int rx = pickerView.contentX(), rw = pickerView.contentWidth();
            pickerView.clip(ctx);
            // Drawing starts at the first row the scroll offset reaches instead of at row 0.
            for (int idx = Math.max(0, pickerView.offset() / ROW); idx < choices.size(); idx++) {
                int ry = pickerView.top(idx * ROW);
                if (ry >= listBottomY) break;
                Choice c = choices.get(idx);
                // Highlight the hovered and selected rows, and the top match while searching.
                if (idx == hot || idx == sel || (sel < 0 && idx == 0 && !pickerQuery.isBlank()))
                    ctx.fill(rx - 4, ry, rx + rw + 4, ry + ROW, cHover());
                drawIcon(ctx, RowItems.stack(c.id()), rx, ry + 2);
                int ty = ry + (ROW - font.lineHeight) / 2;
                // The note keeps its width; the name is clipped before it.
                int noteW = c.note() == null ? 0 : font.width(c.note()) + 10;
                ctx.text(font, trim(c.name(), rw - ICON - 8 - noteW), rx + ICON + 6, ty, cText(), shadow());
                if (c.note() != null)
                    ctx.text(font, c.note(), rx + rw - 2 - font.width(c.note()), ty, c.noteColor(), shadow());
            }
            pickerView.unclip(ctx);
            pickerView.renderBar(ctx, mouseX, mouseY);
        }

        private void syncPickerView() {
            pickerView.setBounds(x, listY, W, listBottomY - listY, inset(), 0, 6);
            pickerView.setContentHeight(choices.size() * ROW);
        }

        private int rowAt(double mx, double my) {
            if (stateFor != null) return -1;
            syncPickerView();
            if (mx < x || mx >= x + W || my < listY || my >= listBottomY || pickerView.onBar(mx, my)) return -1;
            // Pointer y relative to the content top plus the scroll offset, divided by the 20 px
            // row height.
            int idx = (int) Math.floor((my - pickerView.contentY() + pickerView.offset()) / ROW);
            return idx >= 0 && idx < choices.size() ? idx : -1;
        }

        boolean mouseClicked(Click click) {
            if (click.button() != Keys.MOUSE_BUTTON_LEFT) return false;
            if (stateFor == null) {
                syncPickerView();
                if (pickerView.mouseClicked(click.x(), click.y())) return true;
            }
            int idx = rowAt(click.x(), click.y());
            if (idx >= 0) {
                choose(choices.get(idx).id());
                return true;
            }
            // A click outside the picker closes it.
            boolean inside = click.x() >= x && click.x() < x + W && click.y() >= y && click.y() < y + h;
            if (!inside) {
                closePicker();
                return true;
            }
            // Clicks inside the panel but off a row fall through to its widgets.
            return false;
        }

        /** Scroll the list while the pointer is over it. */
        boolean mouseScrolled(double mx, double my, double vAmt) {
            // The state step has no list to scroll.
            if (stateFor != null) return false;
            if (mx < x || mx >= x + W || my < listY || my >= listBottomY) return false;
            syncPickerView();
            pickerView.wheel(vAmt);
            return true;
        }

        boolean mouseDragged(double my) {
            return pickerView.mouseDragged(my);
        }

        void mouseReleased() {
            pickerView.mouseReleased();
        }
    }
}

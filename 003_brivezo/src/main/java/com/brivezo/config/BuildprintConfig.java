package com.brivezo.config;

import com.brivezo.schematic.compare.RawMaterials;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The client config. Every setting carries its default; {@link #sanitize()} migrates old
 * defaults and clamps values after load.
 */
public class BuildprintConfig {

    // ===== Ghost overlay =====
    /** Master opacity of all ghost geometry (0-100). */
    public int ghostOpacity = 70;
    /** How the real-world status is overlaid on the ghost. */
    public StatusDisplay statusDisplay = StatusDisplay.OUTLINE;
    /** Border width around status blocks. */
    public float overlayBorderWidth = 5.0f;
    /** Opacity (0-100) of the overlay mark fill. */
    public int overlayOpacity = 45;
    public boolean statusThroughBlocks = true;
    /**
     * Status colors are 0xRRGGBB; sanitize masks each to its low 24 bits.
     */
    public int statusColorWrongState = 0xE0B040;
    public int statusColorWrongBlock = 0xD24C4C;
    public int statusColorExtra = 0xB04CE0;
    /** Color of the "next to place" highlight; negative means no custom color. */
    public int nextBlockColor = -1;

    // ===== Build assist =====
    public boolean buildAssist = false;
    public boolean assistAutoRotate = true;
    public boolean assistWriteSigns = true;
    public boolean assistLockCrafterSlots = true;
    public boolean assistFillCrafters = false;
    public boolean assistIgnitePortals = true;
    public boolean assistBuildPrerequisites = true;
    public boolean assistUseShovel = true;
    public boolean assistUseFlintAndSteel = true;
    public boolean assistUseAxe = true;
    public boolean assistUseHoe = true;
    public boolean assistUseBoneMeal = true;
    public boolean survivalSanity = true;
    public boolean assistUseWaterBucket = false;
    public boolean assistDragPlace = true;
    public boolean destroyAssist = true;
    public boolean assistNoExtraBlocks = true;
    /** Blocks treated as air by the build assist. */
    public List<String> assistAirBlocks = new ArrayList<>(List.of("minecraft:scaffolding"));
    public boolean assistAngelPlacement = false;
    public boolean assistLiquidPlacement = true;

    // ===== Printer =====
    public boolean printerMode = false;
    /**
     * The printer settings are not clamped by sanitize, so they keep whatever value the file
     * holds.
     */
    public int printerBlocksPerTick = 4;
    public int printerTicksPerBlock = 1;
    public int printerRange = 4;
    public boolean printerCorrectState = true;
    public boolean printerFaceDirectional = false;
    public boolean takeFromCarried = false;
    public boolean placeBoxesToEmpty = false;

    // ===== Excavator =====
    public boolean excavatorMode = false;
    public boolean excavatorLeaveOres = true;
    public boolean excavatorLeavePrecious = true;
    public boolean excavatorSponges = false;
    public boolean excavatorFillLiquids = false;
    public List<String> excavatorJunkBlocks = new ArrayList<>(List.of("minecraft:cobblestone",
            "minecraft:cobbled_deepslate", "minecraft:dirt", "minecraft:netherrack", "minecraft:stone"));
    public List<String> excavatorNeverBreak = new ArrayList<>();

    // ===== Ghost rendering =====
    public boolean occlusionCulling = true;
    /** Draw the ghost through terrain. */
    public boolean ghostSeeThrough = false;
    /** Vanilla-shader marks/outlines, occluded by terrain depth. */
    public boolean vanillaShading = true;
    /** Blue tint on the ghost. Off renders schematic block textures untinted. */
    public boolean ghostBlueTint = true;
    /** Ghost tint color (0x006AFF by default). */
    public int ghostTintColor = DEFAULT_TINT_COLOR;
    /** The ghost's tint wash strength (0-100), independent of opacity. */
    public int ghostTintStrength = DEFAULT_TINT_STRENGTH;

    /**
     * This is a compile-time constant, so the ghostTintColor initializer above can use it before
     * this declaration.
     */
    public static final int DEFAULT_TINT_COLOR = 0x006AFF;
    /** The canonical default ghost tint strength. */
    public static final int DEFAULT_TINT_STRENGTH = 45;

    /** Former default tint strength, migrated up to {@link #DEFAULT_TINT_STRENGTH} once. */
    private static final int TINT_STRENGTH_0_1_44 = 30;

    /** Old default tint color (0x6EA8FF), migrated to {@link #DEFAULT_TINT_COLOR} once. */
    private static final int OLD_TINT_COLOR = 0x6EA8FF;
    /** Older default tint strength, migrated to {@link #DEFAULT_TINT_STRENGTH} once. */
    private static final int OLD_TINT_STRENGTH = 40;

    // ===== Missing-block outlines =====
    public boolean missingOutlines = false;
    /**
     * Masked to 24 bits by sanitize. The distance is clamped to 16-512, and a stored 64 is lifted
     * to 128 once.
     */
    public int missingOutlineColor = 0x5CC8FF;
    public float missingOutlineWidth = 2.0f;
    public int missingOutlineOpacity = 100;
    public int missingOutlineDistance = 128;
    public boolean hideCorrectGhost = true;
    public RawMaterials.Unit materialsUnit = RawMaterials.Unit.ITEMS;

    // ===== Render distances =====
    /** Beyond this many blocks from the local player, held schematics are not rendered;
     *  0 disables the limit. */
    public int ghostDistance = 0;
    /**
     * Upper bound for a positive ghostDistance. The lower bound is 32, so 10 becomes 32 and 5000
     * becomes 1024.
     */
    public static final int GHOST_DISTANCE_MAX = 1024;
    public int entityRenderDistance = 64;

    /** Show information about the targeted block in Look At. */
    public boolean lookAtInfo = true;
    public boolean containerContents = true;
    public boolean containerGlance = true;
    public boolean containerStorageOrder = true;

    /** Emissive "next to place" highlight on the selected schematic. */
    public boolean highlightNextBlock = true;
    public boolean layerClimb = false;

    // ===== Paths =====
    /** Override for the {@code schematics/} directory; empty = {@code <gamedir>/schematics}. */
    public String schematicsFolder = "";

    // ===== Editor =====
    /** Picked-up structures survive relogs/restarts. */
    public boolean persistPlacements = true;
    /** Gizmo drags snap to whole blocks. */
    public boolean editorSnap = true;
    /** Editor camera base speed. */
    public double editorCameraSpeed = 1.0;
    /** Offer the editor guide. */
    public boolean editorGuide = true;
    /** Guide steps already completed. */
    public Set<String> editorGuideDone = new HashSet<>();

    // ===== Views =====
    /** The local stash opens as a list. */
    public boolean localAsList = true;
    /** Marketplace browse defaults to list rows. */
    public boolean marketAsList = false;
    public int showCustomLast = 0;
    public boolean reportPrompts = true;

    public boolean worldFingerprinting = true;

    // ===== Lag handling =====
    public boolean autoUnloadOnLag = true;
    public boolean hideBuildsOnLag = true;

    // ===== Marks overlay =====
    public int overlayInsideRadius = 128;
    /**
     * Clamped by sanitize: the inside radius to 16-512, the outside radius to 16-256.
     */
    public int overlayOutsideRadius = 64;
    /** Cap on marks in view. */
    public int overlayMaxMarks = 8192;
    /**
     * Clamped to 4-32 by sanitize.
     */
    public int autoAlignRadius = 12;

    /** Paste skips air cells by default; on pastes air too. */
    public boolean pasteAir = false;
    /** Paste overwrites what's there; off fills only air. */
    public boolean pasteReplace = true;
    /** In-world placement path. */
    public String pasteMethod = "auto";

    public boolean migrationPromptShown = false;
    public boolean onboardingComplete = false;

    // ===== One-time migration latches =====
    public boolean tintDefaultsMigrated = false;
    public boolean tintStrength45Migrated = false;
    public boolean viewDefaultsMigrated = false;
    public boolean markDefaultsMigrated = false;
    public boolean outlineDefaultsMigrated = false;
    public boolean lookAtMovedLeft = false;

    /**
     * No-arg constructor: ConfigManager uses it as the defaults factory.
     */
    public BuildprintConfig() {}

    /**
     * The two latches are independent. The outline step does not return early, so it still runs
     * when the mark step has already been done. Example: overlayInsideRadius 64 with
     * markDefaultsMigrated false loads as 128; with the latch true it stays 64.
     */
    private void migrateMarkDefaults() {
        // Lift values still at the old defaults to the new ones, once.
        if (!outlineDefaultsMigrated) {
            outlineDefaultsMigrated = true;
            if (missingOutlineDistance == 64) missingOutlineDistance = 128;
        }
        if (markDefaultsMigrated) return;
        markDefaultsMigrated = true;
        if (overlayInsideRadius == 64) overlayInsideRadius = 128;
        if (overlayOutsideRadius == 32) overlayOutsideRadius = 64;
        if (overlayMaxMarks == 2048) overlayMaxMarks = 8192;
    }

    /** Runs the one-time default migrations and clamps every value into range. */
    public void sanitize() {
        // Migration runs before the clamps. Every old default it matches lies inside its clamp
        // range, so the order does not change what matches.
        migrateMarkDefaults();
        ghostOpacity = clamp(ghostOpacity, 0, 100);
        // Zero or negative means no limit and is normalized to 0; 1-31 rises to 32.
        ghostDistance = ghostDistance <= 0 ? 0 : clamp(ghostDistance, 32, GHOST_DISTANCE_MAX);
        entityRenderDistance = clamp(entityRenderDistance, 16, 512);
        overlayInsideRadius = clamp(overlayInsideRadius, 16, 512);
        overlayOutsideRadius = clamp(overlayOutsideRadius, 16, 256);
        overlayMaxMarks = clamp(overlayMaxMarks, 256, 65536);
        autoAlignRadius = clamp(autoAlignRadius, 4, 32);
        overlayBorderWidth = Math.max(3.5f, Math.min(12.0f, overlayBorderWidth));
        overlayOpacity = clamp(overlayOpacity, 5, 100);
        // Masking and clamping happen before the tint migration, so a color stored with upper bits
        // set still matches OLD_TINT_COLOR. The clamp range 5-100 leaves 40 and 30 unchanged.
        ghostTintColor &= 0xFFFFFF;
        ghostTintStrength = clamp(ghostTintStrength, 5, 100);
        // Example: a file with strength 40 and both latches false becomes 45. A file with strength
        // 30 and only tintDefaultsMigrated set is lifted to 45 by the next block.
        if (!tintDefaultsMigrated) {
            if (ghostTintColor == OLD_TINT_COLOR) ghostTintColor = DEFAULT_TINT_COLOR;
            if (ghostTintStrength == OLD_TINT_STRENGTH) ghostTintStrength = DEFAULT_TINT_STRENGTH;
            tintDefaultsMigrated = true;
        }
        if (!tintStrength45Migrated) {
            if (ghostTintStrength == TINT_STRENGTH_0_1_44) ghostTintStrength = DEFAULT_TINT_STRENGTH;
            tintStrength45Migrated = true;
        }
        if (!viewDefaultsMigrated) {
            // Forces list view once, whatever value was stored.
            localAsList = true;
            viewDefaultsMigrated = true;
        }
        missingOutlineColor &= 0xFFFFFF;
        missingOutlineWidth = Math.max(1.0f, Math.min(8.0f, missingOutlineWidth));
        missingOutlineOpacity = clamp(missingOutlineOpacity, 5, 100);
        missingOutlineDistance = clamp(missingOutlineDistance, 16, 512);
        statusColorWrongState &= 0xFFFFFF;
        statusColorWrongBlock &= 0xFFFFFF;
        statusColorExtra &= 0xFFFFFF;
        // A negative value means no custom color and must stay negative; masking -1 would give
        // 0xFFFFFF, which is white.
        if (nextBlockColor >= 0) nextBlockColor &= 0xFFFFFF;
        // A file can set these fields to null; each is restored to its declared default.
        if (statusDisplay == null) statusDisplay = StatusDisplay.OUTLINE;
        if (pasteMethod == null || pasteMethod.isBlank()) pasteMethod = "auto";
        if (assistAirBlocks == null) assistAirBlocks = new ArrayList<>(List.of("minecraft:scaffolding"));
    }

    /**
     * Expects min <= max.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

}

/*
 * Builds a read-only text snapshot of client state and can send it to the mod's log. `lines()`
 * assembles the report in a fixed order: versions, debug flags, config, server policy, printer
 * reach, world and ghost rendering, fingerprints, persistence, one block per loaded schematic,
 * then sync sessions. `writeToLog()` is a thin wrapper that logs those lines one by one. The
 * per-schematic and sync sections each catch their own failures, so a broken section becomes one
 * line and the report continues. A failure anywhere else ends the report early, with a failure
 * line in place of the footer. Every line goes through `tag` so report lines share one prefix.
 */
package com.brivezo.client.debug;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;
import com.brivezo.client.WorldFingerprints;
import com.brivezo.client.assist.PrintReach;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.policy.ServerPolicy;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.survival.SurvivalPreprocessor;
import com.brivezo.schematic.survival.SurvivalRules;
import com.brivezo.sync.SharedWorld;
import com.brivezo.sync.SyncManager;
import com.telrario.common.ghost.DrawCounters;
import com.telrario.common.platform.Platform;
import com.telrario.common.render.compat.IrisShim;
import com.telrario.common.world.CurrentWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * On-demand diagnostic snapshot, written to the Minecraft log. Everything here is read-only state already tracked elsewhere,
 * gathered in one pass; any failure while gathering is caught and reported as a line instead of propagating.
 */
public final class DiagnosticReport {

    /** The opening line of every report. */
    public static final String HEADER = "===== diagnostic report =====";
    /** The closing line of every report. */
    public static final String FOOTER = "===== end report =====";

    private DiagnosticReport() {}

    /**
     * Builds the report as log-ready lines (each already tagged), without writing anything.
     */
    public static List<String> lines() {
        // The list is created outside the try, so lines gathered before a failure are kept and
        // returned along with the failure line.
        List<String> out = new ArrayList<>();
        try {
            out.add(tag(HEADER));
            out.add(tag(
                    "BuildPrint " + modVer("buildprint")
                            + " · Minecraft " + modVer("minecraft")
                            + " · " + Platform.loader() + " " + Platform.loaderVersion()));
            out.add(tag(
                    "debug tools: dirlog=" + onOff(DebugFlags.logDirectionalPlacement())
                            + " printlog=" + onOff(DebugFlags.logPrinter())
                            + " profiler=" + onOff(Profiler.ENABLED)
                            + " vanilla-fast-paths=" + onOff(DebugFlags.useVanillaFastPaths())));
            out.add(tag("config: " + configSummary()));
            out.add(tag("server policy: " + policySummary()));
            out.add(tag("printer reach: " + PrintReach.describe(Minecraft.getInstance())));

            // `mc.level` is null while no world is loaded, so the dimension falls back to "(no
            // world)" instead of throwing.
            Minecraft mc = Minecraft.getInstance();
            String dim = mc.level != null ? mc.level.dimension().identifier().toString() : "(no world)";
            out.add(tag("world: " + dim + " · schematics loaded: " + SchematicManager.count()));
            out.add(tag("ghost: draw calls so far=" + DrawCounters.ghost + " · shader pack=" + onOff(IrisShim.shadersActive())));
            out.add(tag(WorldFingerprints.diagnoseHere()));
            for (String l : PlacementPersistence.diagnosticLines()) out.add(tag(l));

            // Each schematic is reported through `schematicLines`, which catches its own errors,
            // so one bad schematic cannot stop the rest of the report.
            for (LoadedSchematic ls : SchematicManager.all()) out.addAll(schematicLines(ls));

            out.addAll(syncLines());

            out.add(tag(FOOTER));
        } catch (Throwable t) {
            // Reaching this catch skips every remaining section, including FOOTER, so a report
            // without the footer line was cut short here. Catching Throwable also turns Errors
            // into a report line.
            out.add(tag("report failed while building: " + t));
        }
        return out;
    }

    /**
     * Writes the report lines to the Minecraft log.
     *
     * @return the number of loaded schematics.
     */
    public static int writeToLog() {
        // The count is read before the report is built and separately from the "schematics loaded"
        // line, so the two reads are independent.
        int n = SchematicManager.count();
        for (String line : lines()) Buildprint.LOGGER.info(line);
        return n;
    }

    private static List<String> schematicLines(LoadedSchematic ls) {
        List<String> out = new ArrayList<>();
        try {
            Placement p = ls.placement();
            // Rotation, flip and origin come from the placement; `visible` and `dim` are printed
            // as their raw `%s` forms.
            out.add(
                    tag(String.format(
                            "  #%d \"%s\" · size=%dx%dx%d rot=%s° flip=%s origin=(%d,%d,%d) visible=%s dim=%s",
                            ls.id(),
                            ls.displayName(),
                            ls.schematic().width(),
                            ls.schematic().height(),
                            ls.schematic().length(),
                            p.rotation.degrees(),
                            onOff(p.flipped),
                            p.originX,
                            p.originY,
                            p.originZ,
                            ls.isVisible(),
                            ls.dimension())));
            out.add(tag(String.format(
                    "      world fingerprint: %s (setting %s, shown by user %s)",
                    WorldFingerprints.describe(ls), onOff(WorldFingerprints.enabled()), ls.isShownByUser())));
            out.add(tag("      world check: " + WorldFingerprints.diagnose(ls)));
            // Slice bounds are stored zero-based and shown one-based. For example, lo=0, hi=9 and
            // extent 64 print as "1–10 of 64" followed by the lowercased axis name; with slicing
            // off the whole field is "off".
            out.add(tag(String.format(
                    "      view: layers=%s · show=%s · focus=%s",
                    ls.sliceEnabled()
                            ? String.format(
                                    "%d–%d of %d (%s)",
                                    ls.visibleSliceLo() + 1,
                                    ls.visibleSliceHi() + 1,
                                    ls.sliceExtent(),
                                    ls.sliceAxis().name().toLowerCase(Locale.ROOT))
                            : "off",
                    ls.showFilter().name().toLowerCase(Locale.ROOT),
                    ls.materialFocus().describe())));
            // A negative plan version means no plan exists yet, so `survivalPlan()` is only read
            // when the version is zero or more. Without a plan, the field shows "pre-parsing…"
            // while the preprocessor is busy and "none" otherwise.
            out.add(tag(String.format(
                    "      survival: sanity=%s plan=%s",
                    onOff(SurvivalRules.enabled()),
                    ls.survivalPlanVersion() < 0
                            ? (SurvivalPreprocessor.busy() ? "pre-parsing…" : "none")
                            : ls.survivalPlan().substitutions() + " substitution(s)")));
            // The material list is built fresh from the cached diff each time the report runs; its
            // counters fill the diff line below.
            MaterialList diff = DiffCache.get(ls).buildMaterialList();
            out.add(
                    tag(String.format(
                            "      diff: required=%d placed=%d missing=%d wrongState=%d wrongBlock=%d extra=%d unknown=%d",
                            diff.requiredTotal(),
                            diff.placedTotal(),
                            diff.missing(),
                            diff.wrongState(),
                            diff.wrongBlock(),
                            diff.extra(),
                            diff.unknown())));
        } catch (Throwable t) {
            // Lines already added for this schematic before the failure stay in the list, and the
            // error is appended after them.
            out.add(tag("  #" + ls.id() + " unavailable (" + t + ")"));
        }
        return out;
    }

    private static List<String> syncLines() {
        List<String> out = new ArrayList<>();
        try {
            java.util.List<SyncManager.Connection> conns = SyncManager.connections();
            // The world key is classified by its form. Null gives "none", an "sp:" prefix gives
            // single-player, and anything else is multiplayer, with the host added in parentheses
            // when `SharedWorld.hostedBy` returns one.
            final String wk = CurrentWorld.key();
            final String worldClass = wk == null
                    ? "none"
                    : wk.startsWith("sp:")
                            ? "single-player"
                            : (SharedWorld.hostedBy(wk) != null ? "multiplayer (" + SharedWorld.hostedBy(wk) + ")" : "multiplayer");
            out.add(tag("sync: " + conns.size() + " session(s) · world key " + worldClass + " · signed in "
                    + MarketplaceApi.account().isSignedIn()
                    + (SyncManager.lastError() != null ? " · last error: " + SyncManager.lastError() : "")));
            for (SyncManager.Connection c : conns) {
                // A disconnected session shows role "-". When connected, owner is checked before
                // admin, so a connection reporting both prints "owner".
                String role = !c.connected() ? "-" : (c.isOwner() ? "owner" : c.isAdmin() ? "admin" : "member");
                out.add(tag(String.format(
                        "  session \"%s\" · %s · role=%s · files=%s · members=%d · builds=%d · own=%d · aliases=%d · not here=%d",
                        c.label(),
                        c.connected() ? "connected" : (c.statusKey == null ? "not connected" : c.statusKey),
                        role,
                        c.session == null ? "?" : (c.session.shareFiles ? "hosted" : "not hosted"),
                        c.members.size(),
                        c.entries.size(),
                        c.ownKeys.size(),
                        c.worldAliasesView().size(),
                        c.notHereView().size())));
                for (SyncManager.Entry e : c.entries.values()) {
                    // Entries without remote data have no name, world key or placement key to
                    // report, so they are skipped.
                    if (e.remote == null) continue;
                    String hosted = SharedWorld.hostedBy(e.remote.worldKey);
                    out.add(tag(String.format(
                            "      \"%s\" · state=%s · address=%s · dim=%s · loaded=%s · ours=%s",
                            e.remote.name,
                            SyncManager.state(c, e).name().toLowerCase(Locale.ROOT),
                            SharedWorld.compare(e.remote.worldKey, wk, c.worldAliasesView())
                                    + (hosted == null ? "" : " (" + hosted + ")"),
                            e.remote.dimension,
                            e.loadedId >= 0 ? "#" + e.loadedId : "no",
                            c.ownKeys.containsValue(e.remote.placementKey))));
                }
            }
        } catch (Throwable t) {
            out.add(tag("sync unavailable (" + t + ")"));
        }
        return out;
    }

    private static String configSummary() {
        // Switches are shown as on/off and the three printer speed and range settings as raw
        // numbers, all in one space-separated line.
        BuildprintConfig c = ConfigManager.get();
        return "buildAssist="
                + onOff(c.buildAssist)
                + " printer="
                + onOff(c.printerMode)
                + " excavator="
                + onOff(c.excavatorMode)
                + " autoRotate="
                + onOff(c.assistAutoRotate)
                + " printerFaceDirectional="
                + onOff(c.printerFaceDirectional)
                + " angelPlacement="
                + onOff(c.assistAngelPlacement)
                + " liquidPlacement="
                + onOff(c.assistLiquidPlacement)
                + " dragPlace="
                + onOff(c.assistDragPlace)
                + " destroyAssist="
                + onOff(c.destroyAssist)
                + " survivalSanity="
                + onOff(c.survivalSanity)
                + " lockCrafterSlots="
                + onOff(c.assistLockCrafterSlots)
                + " fillCrafters="
                + onOff(c.assistFillCrafters)
                + " containerContents="
                + onOff(c.containerContents)
                + " containerGlance="
                + onOff(c.containerGlance)
                + " containerStorageOrder="
                + onOff(c.containerStorageOrder)
                + " ignitePortals="
                + onOff(c.assistIgnitePortals)
                + " boneMeal="
                + onOff(c.assistUseBoneMeal)
                + " printerBlocksPerTick="
                + c.printerBlocksPerTick
                + " printerTicksPerBlock="
                + c.printerTicksPerBlock
                + " printerRange="
                + c.printerRange;
    }

    private static String policySummary() {
        // With no active policy the summary is just "none", and `current()` is never consulted.
        if (!PolicyRules.active()) return "none";
        ServerPolicy p = PolicyRules.current();
        return "blocked="
                + p.blocked()
                + " printerSpeedCap="
                + p.printerMaxBlocksPerTick()
                + " printerRangeCap="
                + p.printerMaxRange()
                + " note="
                + (p.hasMessage() ? "yes" : "no");
    }

    private static String modVer(String id) {
        // A mod whose version the platform cannot supply is shown as "?".
        return Platform.modVersion(id).orElse("?");
    }

    private static String tag(String s) {
        // The fixed prefix keeps report lines identifiable among other entries in the shared
        // Minecraft log.
        return "[buildprint] " + s;
    }

    private static String onOff(boolean b) {
        return b ? "on" : "off";
    }
}

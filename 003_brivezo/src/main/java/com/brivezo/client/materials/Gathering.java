package com.brivezo.client.materials;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.gui.InventoryTally;
import com.brivezo.client.gui.MaterialListScreen;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.RawMaterials;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.rules.Arrivals;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldSign;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;

/**
 * All state is static. One GatherList serves the single build being gathered, and this class
 * speaks what each pass finds.
 */
public final class Gathering {
    /** Ticks between passes. */
    private static final int EVERY_TICKS = 10;
    /** How often chest contents are recounted. */
    private static final long STORED_REFRESH_MS = 1000;

    private Gathering() {
    }

    private static final GatherList.Update EMPTY =
            new GatherList.Update(List.of(), null, List.of(), false, false, List.of(), Set.of());
    private static final GatherList LIST = new GatherList();

    private static GatherList.Update current = EMPTY;
    /** The build being gathered for, or {@code null} with nothing chosen. */
    private static LoadedSchematic build;
    private static int ticks;

    public static boolean isOn(LoadedSchematic l) {
        if (l == null) return false;
        // A build being gathered is matched by identity; otherwise by the
        // stored key and spot.
        if (build != null) return l == build;
        if (!MaterialChecks.keyFor(l).equals(MaterialChecks.gathering())) return false;
        String at = MaterialChecks.gatheringAt();
        return at == null || at.equals(spot(l));
    }

    /** Copies of a build are told apart by where they were placed. */
    private static String spot(LoadedSchematic l) {
        // Example: an origin of 10, 64, -3 gives the dimension followed by |10,64,-3.
        return l.dimension() + "|"
                + l.placement().originX + "," + l.placement().originY + "," + l.placement().originZ;
    }

    /** Starts gathering {@code l}. */
    public static void start(LoadedSchematic l) {
        // The key and spot are stored first, so loadedCopy() and isOn() find this copy on later
        // ticks.
        MaterialChecks.gatherFor(MaterialChecks.keyFor(l));
        MaterialChecks.gatherAt(MaterialChecks.keyFor(l), spot(l));
        com.telrario.common.ui.hud.HudPanel card = com.brivezo.client.render.GatherHud.PANEL;
        if (card.mode() == com.telrario.common.ui.hud.HudMode.HIDDEN) {
            card.setMode(card.defaultMode());
        }

        // Claims go back under the old build, and the list forgets its counts so the old build's
        // totals aren't read as pickups. A storedAt of 0 forces a chest recount in update().
        letGo(build);
        LIST.reset();
        storedAt = 0;
        current = EMPTY;
        tally = null;
        build = l;
        // The announcement reads current.rows(), so update() must run first.
        update(l);
        announcePending = true;

        announceWhenKnown();
    }

    private static boolean announcePending;

    /**
     * Says what started, once: the count of rows if there are any, or that
     * there's nothing to gather.
     */
    private static void announceWhenKnown() {
        if (!announcePending || tally == null) return;
        // The flag is cleared before speaking, so each start is announced once.
        announcePending = false;
        if (current.rows().isEmpty()) {
            // leftOut tells apart a list with nothing owed from one whose rows were all ticked off
            // or claimed by others.
            BuildprintClient.VOICE.bar(leftOut
                    ? "buildprint.gather.nothing_left_out"
                    : "buildprint.gather.nothing");
            return;
        }
        int n = current.rows().size();
        net.minecraft.network.chat.MutableComponent line = n == 1
                ? net.minecraft.network.chat.Component
                .translatable("buildprint.gather.started_one")
                : net.minecraft.network.chat.Component
                        .translatable("buildprint.gather.started", fmt(n));
        BuildprintClient.VOICE.bar(line);
    }

    /** Stops gathering and forgets where it got to. */
    public static void stop() {
        MaterialChecks.gatherFor(null);
        announcePending = false;
        // This must come before build is cleared, since letGo needs the build to release the
        // claims.
        letGo(build);
        LIST.reset();
        current = EMPTY;
        theirs = Map.of();
        build = null;
        tally = null;

    }

    /** Rows claimed by other players, by player name. */
    private static Map<String, List<String>> theirs = Map.of();

    /** Rows claimed by other players, by player name. */
    public static Map<String, List<String>> theirs() {
        return theirs;
    }

    /** Releases every claim held for {@code l}. */
    private static void letGo(LoadedSchematic l) {
        // With no build, claims are only dropped locally.
        if (l != null) {
            for (String id : claimed) {
                com.brivezo.sync.SyncManager.claim(l, id, false);
            }
        }
        claimed.clear();
    }

    /** Notes a login, for {@link GatherAway#decide}. */
    public static void onArrival(ClientHooks.LevelArrival a) {
        if (a.login()) loginSinceSeen = true;
    }

    public static LoadedSchematic build() {
        return build;
    }

    /** How much of {@code id} the inventory pass last found carried. */
    public static long carried(String id) {
        // This reads the last snapshot, which only update() refreshes.
        return inv.totalForBlock(id);
    }

    public static GatherList.Update current() {
        return current;
    }

    /** The player's inventory as last counted. */
    private static InventoryTally inv = InventoryTally.EMPTY;
    /** Which view the list was built for, so switching views starts the list
     *  over. */
    private static boolean asBuilt;
    /** Whether rows were left out as ticked off or claimed by others. */
    private static boolean leftOut;
    private static MaterialList tally;

    /** The world and server the build was last seen on. */
    private static String seenIn;
    private static String seenOn;
    /** The dimension's sign as last kept. */
    private static WorldSign seenSign;
    /** Whether a login happened since the build was last seen; see
     *  {@link GatherAway#decide}. */
    private static boolean loginSinceSeen;

    /**
     * Recounts what's carried every {@link #EVERY_TICKS} ticks, or at once
     * when the held item changes, and says what changed.
     */
    public static void tick(net.minecraft.client.Minecraft mc) {
        if (mc.player == null) return;

        net.minecraft.world.item.Item hand = mc.player.getMainHandItem().getItem();
        boolean handChanged = hand != lastHand;
        lastHand = hand;

        // A changed hand skips the wait and doesn't advance the counter. Otherwise a pass runs
        // every EVERY_TICKS-th tick.
        if (!handChanged && ++ticks < EVERY_TICKS) return;
        ticks = 0;

        String key = MaterialChecks.gathering();
        LoadedSchematic l = key == null ? null : loadedCopy(key);

        String world = CurrentWorld.key();
        String server = mc.getCurrentServer() == null ? null : mc.getCurrentServer().ip;

        // The gathered build has no loaded copy here: decide whether to stop,
        // keep it or hide the list for now.
        if (l == null && build != null && key != null) {
            // While placements are being restored the copy may not be loaded yet, so this pass
            // changes nothing.
            if (ConfigManager.get().persistPlacements
                    && PlacementPersistence.isRestoring()) {
                return;
            }
            boolean copyHere = false;
            for (LoadedSchematic it : SchematicManager.all()) {
                if (it.isInOtherWorld() && key.equals(MaterialChecks.keyFor(it))) copyHere = true;
            }
            String dim = CurrentWorld.dimension();
            WorldSign here = dim == null ? null : Arrivals.sign(dim);
            boolean sameWorld = world != null && world.equals(seenIn);
            switch (GatherAway.decide(sameWorld,
                    GatherAway.sameAddress(server, seenOn, sameWorld),
                    copyHere, loginSinceSeen, seenSign, here)) {
                case STOP -> {
                    stop();
                    return;
                }
                case HIDE -> {
                    // Keep the choice, show nothing in the meantime.
                    current = EMPTY;
                    theirs = Map.of();
                    return;
                }
                // The pass goes on with the unloaded build. update() then reuses the last tally
                // and sends no claims.
                case KEEP -> l = build;
            }
        }

        // Switching builds releases claims and resets the list, so pickups aren't measured against
        // the other build's counts.
        if (l != build) {
            letGo(build);
            LIST.reset();
        }
        build = l;
        if (l == null) {
            current = EMPTY;
            theirs = Map.of();
            tally = null;

            return;
        }
        // Only a loaded copy, outside a restore, marks where the build was
        // last seen.
        if (SchematicManager.get(l.id()) == l
                && (!ConfigManager.get().persistPlacements
                || !PlacementPersistence.isRestoring())) {
            seenIn = world;
            seenOn = server;
            // Keep the first sign read, then only signs with an age.
            String dim = CurrentWorld.dimension();
            WorldSign sign = dim == null ? null : Arrivals.sign(dim);
            // The first sign read is kept even without an age. After that, only signs with an age
            // replace it.
            if (sign != null && (seenSign == null || sign.age() > 0)) seenSign = sign;
            loginSinceSeen = false;
            // The stored spot follows the copy if it now sits elsewhere.
            if (!spot(l).equals(MaterialChecks.gatheringAt())) {
                MaterialChecks.gatherAt(key, spot(l));
            }
        }

        update(l);
        // On the pass after start, the start announcement replaces the per-item message.
        if (announcePending) {
            announceWhenKnown();
        } else {
            say(l, current);
        }
    }

    /**
     * The loaded copy to gather for: the current build while it is still
     * loaded here, else a copy at the stored spot. A copy at another spot is
     * only taken when nothing is being gathered yet.
     */
    private static LoadedSchematic loadedCopy(String key) {
        // The current build is kept while it is still registered under its id, in this world and
        // under the key.
        if (build != null && SchematicManager.get(build.id()) == build && !build.isInOtherWorld()
                && key.equals(MaterialChecks.keyFor(build))) {
            return build;
        }
        String at = MaterialChecks.gatheringAt();
        LoadedSchematic any = null;
        for (LoadedSchematic it : SchematicManager.all()) {
            if (key.equals(MaterialChecks.keyFor(it)) && !it.isInOtherWorld()) {
                // Copies at another spot are only remembered as a fallback.
                if (at != null && !at.equals(spot(it))) {
                    if (any == null) any = it;
                    continue;
                }
                return it;
            }
        }
        // While a build is set, no fallback is given, which leaves the choice to tick()'s away
        // handling.
        return build != null ? null : any;
    }

    /** Column and direction, as read off the screen. */
    static java.util.Comparator<GatherList.Row> order(String column, boolean ascending) {
        java.util.Comparator<GatherList.Row> by = switch (column) {
            case "name" -> java.util.Comparator.comparing(
                    r -> com.brivezo.client.RowItems.name(r.id()));
            // This is reversed before the direction is applied, so ascending puts the largest need
            // first.
            case "placed" -> java.util.Comparator.comparingLong(GatherList.Row::need).reversed();
            case "held" -> java.util.Comparator.comparingLong(GatherList.Row::have);
            case "chests" -> java.util.Comparator.comparingLong(GatherList.Row::stored);
            case "missing" -> java.util.Comparator.comparingLong(GatherList.Row::toPickUp);
            default -> java.util.Comparator.comparingLong(GatherList.Row::need);
        };
        return ascending ? by : by.reversed();
    }

    /** Refiles the rows under the current order on the next pass. */
    public static void resort() {
        LIST.resort();
    }

    private static void update(LoadedSchematic l) {
        MaterialChecks.Entry checks = MaterialChecks.of(MaterialChecks.keyFor(l));
        // Only a loaded copy refreshes the tally.
        boolean loaded = SchematicManager.get(l.id()) == l;
        if (loaded) tally = DiffCache.onScreen(l);
        if (tally == null) return;

        // Owed counts per block, leaving out extras, entities, blocks without
        // an item and rows ticked off.
        boolean out = false;
        java.util.Map<String, Integer> owed = new java.util.HashMap<>();
        for (com.brivezo.schematic.compare.MaterialList.Entry e : tally.allEntries()) {
            int n = tally.toGet(e);
            if (e.extra() || e.entity() || n <= 0) continue;
            // Blocks without an item are only dropped once icons are ready. Before that they stay
            // owed.
            if (BlockIcons.itemsReady()
                    && com.brivezo.client.RowItems.stack(e.blockId()).isEmpty()) continue;
            String row = MaterialChecks.row(e.blockId(), false);
            if (checks.done.contains(row) || checks.removed.contains(row)) {
                out = true;
                continue;
            }
            // Repeated block ids are summed.
            owed.merge(e.blockId(), n, Integer::sum);
        }

        inv = com.brivezo.client.gui.InventoryTally.ofPlayer();
        refreshStored(owed.keySet());

        boolean built = !MaterialListScreen.rawView();
        // Rows differ between views, so switching starts the counts over.
        if (built != asBuilt) LIST.reset();
        asBuilt = built;
        String col = MaterialListScreen.sortBy();
        boolean up = MaterialListScreen.sortAscending();
        // The direction is part of the key, so flipping it refiles the rows and repeating it
        // doesn't.
        LIST.sortBy(col + (up ? '+' : '-'), order(col, up));
        GatherList.Update u = LIST.update(owed, inv::totalForBlock,
                id -> stored.getOrDefault(id, 0),
                com.brivezo.client.materials.RawRecipes::of,
                built, Gathering::inHand);
        if (loaded) claim(l, u);
        Map<String, List<String>> others = loaded
                ? com.brivezo.sync.SyncManager.claimedByOthers(l)
                : Map.of();

        Map<String, List<String>> byName = new java.util.LinkedHashMap<>();
        java.util.List<GatherList.Row> rows = new ArrayList<>(u.rows().size());
        for (GatherList.Row r : u.rows()) {
            String row = MaterialChecks.row(r.id(), true);
            // In the raw view, rows ticked off are left out here too.
            if (!built && (checks.done.contains(row) || checks.removed.contains(row))) {
                out = true;
                continue;
            }
            List<String> who = others.get(r.id());
            // A row claimed by others moves to theirs under each claimant, unless this client
            // claims it too.
            if (who != null && !claimed.contains(r.id())) {
                for (String name : who) byName.computeIfAbsent(name, k -> new ArrayList<>()).add(r.id());
                out = true;
                continue;
            }
            rows.add(r);
        }
        theirs = byName;
        leftOut = out;

        // The held row is dropped if it's ticked off or claimed by someone else.
        GatherList.Row held = u.inHand();
        if (held != null) {
            String raw = MaterialChecks.row(held.id(), true);
            String asBuilt = MaterialChecks.row(held.id(), false);
            // Both keys are checked, since the held row may be a raw row or an owed item as it is.
            boolean off = checks.done.contains(raw) || checks.removed.contains(raw)
                    || checks.done.contains(asBuilt) || checks.removed.contains(asBuilt)
                    || others.containsKey(held.id()) && !claimed.contains(held.id());
            if (off) held = null;
        }

        // pickedUp and gathered come from the unfiltered list, so they may name a row that was
        // dropped above.
        current = new GatherList.Update(List.copyOf(rows), u.pickedUp(), u.gathered(),
                u.allGathered(), u.allCarried(), u.crafts(), u.wanted(), held);
    }

    private static Item lastHand;

    /** Whether the item for {@code id} is the one in the main hand. */
    private static boolean inHand(String id) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return false;
        net.minecraft.world.item.ItemStack hand = mc.player.getMainHandItem();
        if (hand.isEmpty()) return false;
        net.minecraft.world.item.ItemStack stack = com.brivezo.client.RowItems.stack(id);
        // Only the item is compared, not the stack's count or data.
        return !stack.isEmpty() && stack.getItem() == hand.getItem();
    }

    /** Row ids this client has claimed. */
    private static final java.util.Set<String> claimed = new java.util.LinkedHashSet<>();

    /**
     * Claims the picked-up row, releases rows no longer wanted, and claims
     * again anything the sync manager doesn't list as ours.
     */
    private static void claim(LoadedSchematic l, GatherList.Update u) {
        // add() is false for an id already held, so each row is claimed once.
        if (u.pickedUp() != null && claimed.add(u.pickedUp().id())) {
            com.brivezo.sync.SyncManager.claim(l, u.pickedUp().id(), true);
        }
        claimed.removeIf(id -> {
            // wanted includes covered rows, so finished rows stay claimed while they are still
            // listed.
            if (u.wanted().contains(id)) return false;
            com.brivezo.sync.SyncManager.claim(l, id, false);
            return true;
        });
        List<String> known = com.brivezo.sync.SyncManager.claimedByMe(l);
        // With no list from the sync manager, nothing is claimed again.
        if (known != null) {
            for (String id : claimed) {
                if (!known.contains(id)) {
                    com.brivezo.sync.SyncManager.claim(l, id, true);
                }
            }
        }
    }

    /** Chest totals as of {@link #refreshStored}. */
    private static java.util.Map<String, Integer> stored = java.util.Map.of();
    /** When {@link #stored} was last counted. */
    private static long storedAt;

    /**
     * Counts the owed items, and everything along their recipes, in the
     * indexed containers, at most once every {@link #STORED_REFRESH_MS}.
     */
    private static void refreshStored(java.util.Set<String> owed) {
        // Without the bridge or any indexed containers, chest totals are emptied on every pass.
        if (!com.brivezo.client.integration.SortedBridge.isAvailable()
                || com.brivezo.client.integration.SortedBridge.indexedContainers() == 0) {
            stored = java.util.Map.of();
            return;
        }
        long now = System.currentTimeMillis();
        // A storedAt of 0 forces a count; otherwise there is at most one recount per
        // STORED_REFRESH_MS.
        if (storedAt != 0 && now - storedAt < STORED_REFRESH_MS) return;
        storedAt = now;
        java.util.Set<String> ids = new java.util.LinkedHashSet<>(owed);
        // Ids along each recipe are counted too, so intermediates held in chests count as stock.
        for (String id : owed) ids.addAll(RawMaterials.along(id, com.brivezo.client.materials.RawRecipes::of));
        stored = com.brivezo.client.integration.SortedBridge.countAll(ids);
    }

    private static void say(LoadedSchematic l, GatherList.Update u) {
        // Per-item messages apply unless everything was gathered, or the whole build was carried
        // with no slice and no focus.
        if (!u.allGathered() && !(u.allCarried()
                && !l.sliceEnabled() && l.materialFocus().isAll())) {
            GatherList.Row cur = u.pickedUp();
            if (cur == null) return;
            if (cur.covered()) {
                BuildprintClient.VOICE.bar("buildprint.gather.enough", name(cur.id()));
                return;
            }
            BuildprintClient.VOICE.bar("buildprint.gather.picked",
                    name(cur.id()), fmt(cur.have()), fmt(cur.need()));
            return;
        }

        boolean over = false;
        net.minecraft.network.chat.MutableComponent line;
        if (l.sliceEnabled()) {
            // Name the visible layers.
            int lo = l.visibleSliceLo() + 1;
            int hi = l.visibleSliceHi() + 1;
            line = net.minecraft.network.chat.Component.translatable(
                    hi > lo ? "buildprint.gather.all_layers" : "buildprint.gather.all_layer",
                    hi > lo ? lo + "\u2013" + hi : Integer.toString(lo));
        } else if (!l.materialFocus().isAll()) {
            line = net.minecraft.network.chat.Component.translatable(
                    "buildprint.gather.all_focus", SchematicLibrary.displayName(l.displayName()));
        } else {
            line = net.minecraft.network.chat.Component.translatable(
                    "buildprint.gather.all_build", SchematicLibrary.displayName(l.displayName()));
            // Gathering ends only once the whole build is carried.
            over = u.allCarried();
        }

        // Open rows at this point are covered by the chests, which the suffix says.
        if (!u.rows().isEmpty()) {
            line.append(", ").append(net.minecraft.network.chat.Component
                    .translatable("buildprint.gather.rest_in_chests"));
        }

        BuildprintClient.VOICE.bar(line);
        // Stop comes after speaking, since it clears current.
        if (over) stop();
    }

    private static String name(String id) {
        return com.brivezo.client.RowItems.name(id);
    }

    private static String fmt(long n) {
        // Example: 12345 gives 12,345 in every locale.
        return String.format(Locale.ROOT, "%,d", n);
    }
}

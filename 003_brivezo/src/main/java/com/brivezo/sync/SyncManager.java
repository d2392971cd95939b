package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.WorldFingerprints;
import com.brivezo.client.gui.ShareLines;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.format.SchematicSniffer;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.swap.BlockSwapService;
import com.brivezo.schematic.swap.BlockSwaps;
import com.telrario.common.feedback.Line;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldKeys;
import com.telrario.common.world.WorldSign;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.thread.BlockableEventLoop;

public final class SyncManager {

    /** Downloaded builds are filed in this folder under the library root. */
    private static final String SHARED_FOLDER = "Shared";

    /** Ticks between progress and state reports. */
    private static final int PROGRESS_INTERVAL_TICKS = 60;

    /** Cap on the per-material entries in one progress report. */
    private static final int MAX_MATERIAL_ENTRIES = 120;

    /** A changed report goes at once; an unchanged one goes after this many intervals as a heartbeat. */
    private static final int PROGRESS_HEARTBEAT_INTERVALS = 20;

    /** Ticks between checks for moved builds, rebinding and world offers. */
    private static final int MOVE_CHECK_TICKS = 10;

    /** How many state sections may be sent per reporting interval. */
    private static final int STATE_SECTIONS_PER_INTERVAL = 192;

    /** How many sections go in one state message. */
    private static final int STATE_SECTIONS_PER_FRAME = 48;

    /** The local state of one placement in a session. */
    public static final class Entry {
        public SyncApi.RemotePlacement remote;
        /** The local schematic we resolved for this placement, or {@code -1}. */
        public int loadedId = -1;
        /** {@code true} once we failed to resolve it (so we stop retrying forever). */
        public boolean unresolved;
        /** Why, when {@link #unresolved} is set. */
        public SharedWorld.Missing missing;
        /** {@code true} while bytes are in flight. */
        public boolean fetching;
        /** Whether to warn the player if this build turns out not to be showable. */
        boolean tellIfMissing;
        /** {@code loaded.placement().version()} we last told the session about, to avoid echoing ourselves. */
        int syncedVersion = -1;
        /** The section generation last sent or merged, per section key. */
        final Map<Long, Long> stateSent = new HashMap<>();
        /** {@code true} once this build's baseline state has been sent. */
        boolean baselineDone;
        /** {@code true} once the relay's state for this build has been requested. */
        boolean statePulled;
        /** The last progress report sent, to avoid resending identical numbers. */
        String lastProgress;
        /** Intervals since the progress report last went out unchanged. */
        int progressQuiet;
    }

    /** Live session state. */
    public static final class Connection {
        /** The sync session code. */
        public final String code;
        /** The socket client of this connection. */
        SyncClient client;
        public SyncApi.Session session;
        public List<SyncApi.Member> members = List.of();
        /** Set if we couldn't (re)join - shown so dropping out isn't silent. */
        public String statusKey;
        /** Held for sessions we host so we can keep managing/closing them. */
        public String ownerSecret;
        /** {@code loaded schematic id -> its placement key} for builds this player shared. */
        public final Map<Integer, String> ownKeys = new LinkedHashMap<>();
        /** {@code placement key -> connection state} for everyone's builds (owned and foreign). */
        public final Map<String, Entry> entries = new LinkedHashMap<>();
        /** Loaded ids queued for sharing once the session has been joined. */
        final List<Integer> pendingShares = new ArrayList<>();
        /** The preview to upload alongside the next hosted file. */
        byte[] pendingPreview;
        /**
         * Own builds restored from the saved session, {@code placement key -> hash}, not yet matched
         * to a loaded build. An entry leaves this map when {@link #claimIfOurs} rebinds it.
         */
        final Map<String, String> restoredOwn = new LinkedHashMap<>();
        /** {@code placement key -> hash} for every build we shared. */
        final Map<String, String> ownHashes = new LinkedHashMap<>();
        /** {@code true} once the roster has been heard at least once since joining. */
        boolean rosterSeen;
        /** Players we already know about, so a rejoin does not announce everyone as new. */
        final Set<String> knownPlayers = new HashSet<>();
        /** Whether we were an admin when the roster last said so - to catch the promotion, once. */
        boolean wasAdmin;
        /** {@code true} when this connection was restored from a saved session. */
        boolean restored;
        /** {@code true} once the "connected" message has been shown. */
        boolean announced;
        /** {@code true} when this connection was opened by creating a session, not joining one. */
        boolean startedHere;
        /** {@code placement key -> version} for placements sent before their entry existed. */
        final Map<String, Integer> pendingVersions = new HashMap<>();
        /** {@code placement key -> swap signature} we believe the relay holds for it. */
        final Map<String, String> syncedSwaps = new HashMap<>();
        /** The world sign we last sent, as text, per placement. */
        final Map<String, String> sentSigns = new HashMap<>();
        /** Swap signatures sent but not yet echoed, per placement, oldest first. */
        final Map<String, ArrayDeque<String>> swapsInFlight = new HashMap<>();
        /** Bumped on every fresh connect; callbacks from an older client are ignored. */
        int generation;
        /** The signed-in token behind the connection we retried as a guest - one retry per sign-in, not a loop. */
        String guestRetryToken;
        /** {@code foreign place -> our place}: worlds this player agreed to treat as ours. */
        final Map<String, String> worldAliases = new LinkedHashMap<>();
        /** {@code foreign place -> our place}: places this player said are not this one. */
        final Set<String> boundPlaces = new LinkedHashSet<>();
        final Map<String, String> notHere = new LinkedHashMap<>();
        /** Place pairs we have already offered. */
        final Set<String> offeredElsewhere = new HashSet<>();
        /** Placement keys already judged by the ground in this world. */
        final Set<String> suggestedByGround = new HashSet<>();
        /** A read-only view of {@link #worldAliases}. */
        public Map<String, String> worldAliasesView() {
            return Collections.unmodifiableMap(worldAliases);
        }

        /** A read-only view of {@link #notHere}. */
        public Map<String, String> notHereView() {
            return Collections.unmodifiableMap(notHere);
        }

        /** Who this player is in the session, once joined. */
        public String memberId;

        Connection(String code) {
            this.code = code;
        }

        /** What to call this session: its name, or the code when it has none. */
        public String label() {
            if (session != null && session.name != null && !session.name.isBlank()) {
                return session.name;
            }
            return session != null && session.code != null ? session.code : code;
        }

        /** The short share code, once the relay has reported it. */
        public String shareCode() {
            return session != null && session.code != null ? session.code : code;
        }

        /** The share link, once the relay has reported it. */
        public String shareUrl() {
            return session != null ? session.joinUrl : null;
        }

        /** True once the server has accepted it. */
        public boolean connected() {
            return session != null;
        }

        public boolean isOwner() {
            return session != null && session.isOwner;
        }

        /** Whether this player may manage the session: its owner, or someone it has made admin. */
        public boolean isAdmin() {
            // Read from the live roster rather than a cached flag.
            if (isOwner() || ownerSecret != null) {
                return true;
            }
            for (var m : members) {
                if (m.memberId != null && m.memberId.equals(memberId)) {
                    return m.isAdmin;
                }
            }
            return false;
        }

        /** Whether this player may end the session itself: the owner, or one who holds its secret. */
        public boolean canEnd() {
            return isOwner() || ownerSecret != null;
        }
    }

    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<>();
    private static int progressTicks;

    /** The world we saw last tick - to notice travel. */
    private static String lastWorldKey;

    private static Runnable onChanged = () -> {};

    /** True once we've rejoined sessions saved from an earlier game - so it happens only once. */
    private static boolean restoredSaved;

    /** Ticks since the last move check. */
    private static int moveTicks;

    /** Ticks waited so far for the account to finish rotating before restoring saved sessions. */
    private static int restoreWaitTicks;

    /** Ticks since the current world appeared. */
    private static int worldTicks;

    /** Places of every entry in the Multiplayer list, or {@code null} before it is read. */
    private static Set<String> listedPlaces;

    /** How long after arriving before the player is told about builds found elsewhere. */
    private static final int OFFER_DELAY_TICKS = 100; // ~5 seconds

    /** How long to wait for the account to finish rotating before restoring saved sessions. */
    private static final int RESTORE_WAIT_TICKS = 200; // ~10 seconds

    /** The last sync error, shown beside the session rows. */
    private static String lastError;

    private SyncManager() {}

    /** True while any session is held. */
    public static boolean anyActive() {
        return !CONNECTIONS.isEmpty();
    }

    /** A snapshot of all live sessions. */
    public static List<Connection> connections() {
        return new ArrayList<>(CONNECTIONS.values());
    }

    /** The number of live sessions. */
    public static int sessionCount() {
        return CONNECTIONS.size();
    }

    /** Colors that mark builds per session, picked by session order. */
    private static final int[] SESSION_COLORS = {
            -11546136, -24512, -2068256, -6561702, -863409, -9462785, -38037, -12592736,
    };
    // Shown before the name of a shared build.
    public static final String MARK = "\u21c4 ";

    /** The session most recently created by this client. */
    private static Connection justStarted;

    /** Passed to the result callback when the server rejected our sign-in and we signed out. */
    public static final String SIGN_IN_REJECTED = "buildprint.sync.error.sign_in_rejected";

    /** The color a session marks its builds with: its position in {@link #connections()}. Never saved - order can change. */
    public static int colorOf(Connection c) {
        int i = 0;
        for (Connection x : CONNECTIONS.values()) {
            if (x == c) {
                break;
            }
            i++;
        }
        // The index is the session's position in insertion order, taken modulo 8, so a ninth
        // session reuses the first color. A connection not in the map takes the index equal to the
        // map size.
        return SESSION_COLORS[i % SESSION_COLORS.length];
    }

    /** The color of the session a build belongs to, or {@code null} if it is in none. */
    public static Integer colorFor(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        return c == null ? null : colorOf(c);
    }

    /** The session this build belongs to as its author, or {@code null} if it is not shared by us. */
    public static Connection sessionFor(LoadedSchematic loaded) {
        if (loaded == null) {
            return null;
        }
        for (Connection c : CONNECTIONS.values()) {
            if (c.ownKeys.containsKey(loaded.id())) {
                return c;
            }
        }
        return null;
    }

    /** The session a build is shared in, whether it authored the share or merely holds the file. */
    public static Connection sessionOwning(LoadedSchematic loaded) {
        if (loaded == null) {
            return null;
        }
        Connection own = sessionFor(loaded);
        if (own != null) {
            return own;
        }
        for (Connection c : CONNECTIONS.values()) {
            for (Entry e : c.entries.values()) {
                if (e.loadedId == loaded.id()) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The placement key within {@code c} that {@code loaded} is bound to. */
    private static String placementKeyOf(Connection c, LoadedSchematic loaded) {
        String own = c.ownKeys.get(loaded.id());
        if (own != null) {
            return own;
        }
        for (Entry e : c.entries.values()) {
            if (e.loadedId == loaded.id() && e.remote != null) {
                return e.remote.placementKey;
            }
        }
        return null;
    }

    /** Sends a claim, or its release, of a material on a build to its session. */
    public static void claim(LoadedSchematic loaded, String material, boolean claimed) {
        Connection c = sessionOwning(loaded);
        if (c == null || c.client == null) {
            return;
        }
        String key = placementKeyOf(c, loaded);
        if (key != null) {
            c.client.sendClaim(key, material, claimed);
        }
    }

    /**
     * What our player currently claims on a build.
     *
     * @return the member's claims, or {@code null} when the roster has not arrived for this build.
     */
    public static List<String> claimedByMe(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        if (c == null || c.memberId == null) {
            return null;
        }
        String key = placementKeyOf(c, loaded);
        if (key == null) {
            return null;
        }
        for (var m : c.members) {
            if (!c.memberId.equals(m.memberId)) {
                continue;
            }
            // A member with no claims map means the roster has not reported claims yet, so the
            // result is null. A map without this key means no claims, so the result is an empty
            // list.
            if (m.claims == null) {
                return null;
            }
            List<String> got = m.claims.get(key);
            return got == null ? List.of() : got;
        }
        return null;
    }

    /** What everyone else claims on a build, grouped by material. Empty when the roster has not told us yet. */
    public static Map<String, List<String>> claimedByOthers(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        if (c == null) {
            return Map.of();
        }
        String key = placementKeyOf(c, loaded);
        if (key == null) {
            return Map.of();
        }
        Map<String, List<String>> byMaterial = new LinkedHashMap<>();
        for (var m : c.members) {
            // Our own claims, members with no id, and members with no claims are left out.
            if (m.claims == null || m.memberId == null || m.memberId.equals(c.memberId)) {
                continue;
            }
            List<String> items = m.claims.get(key);
            if (items == null) {
                continue;
            }
            for (String item : items) {
                byMaterial.computeIfAbsent(item, k -> new ArrayList<>()).add(m.name);
            }
        }
        return byMaterial;
    }

    /** True while this player shares this build in a session. */
    public static boolean isShared(LoadedSchematic loaded) {
        return sessionFor(loaded) != null;
    }

    /** Set by the GUI to refresh an open screen plus the HUD when the sync state changes. */
    public static void setChangeListener(Runnable listener) {
        // A null listener is replaced by one that does nothing, so changed() never has to check.
        onChanged = listener != null ? listener : () -> {};
    }

    /** The last sync error, or {@code null}. */
    public static String lastError() {
        return lastError;
    }

    public static void clearLastError() {
        if (lastError == null) {
            return;
        }
        lastError = null;
        changed();
    }

    /** Records an error where the panel can still find it, and notifies the listener. */
    private static void setLastError(String message) {
        lastError = message;
        changed();
    }

    /** A failed sync round trip, as one line: the translated key combined with the failure's cause. */
    private static String errorMessage(String key, Throwable cause) {
        // The key is translated before it is combined with the cause, so the text is in the
        // player's language.
        return SyncErrors.combine(Component.translatable(key).getString(), cause);
    }

    /** Notifies the change listener; its failures are only logged. */
    private static void changed() {
        try {
            onChanged.run();
        } catch (Exception notifyError) {
            Buildprint.LOGGER.debug("BuildPrint: sync listener failed", notifyError);
        }
    }

    /** Creates a session that shares the given loaded builds. */
    public static void startSessionFor(List<LoadedSchematic> loadedList, String name, boolean shareFiles, byte[] preview, Consumer<String> onResult) {
        startSessionFor(loadedList, name, shareFiles, preview, false, onResult);
    }

    /** The session this client created most recently. */
    public static Connection justStarted() {
        return justStarted;
    }

    /** {@code asGuest} creates the session anonymously even for an account holder. */
    public static void startSessionFor(List<LoadedSchematic> loadedList, String name, boolean shareFiles, byte[] preview, boolean asGuest, Consumer<String> onResult) {
        // A build without a file cannot be shared - say so plainly rather than opening an empty session.
        List<LoadedSchematic> builds = loadedList == null ? List.of()
                : loadedList.stream().filter(l -> l != null && l.sourcePath() != null).toList();
        if (builds.isEmpty()) {
            report(onResult, errorMessage("buildprint.sync.error.no_file", null));
            return;
        }
        // With no usable name, the session takes the first build's display name.
        String sessionName = name != null && !name.isBlank() ? name.trim() : builds.get(0).displayName();
        // The reply is handled on the client thread through the game's executor, because it
        // touches the connection maps.
        SyncApi.createSession(sessionName, shareFiles, !asGuest).whenCompleteAsync((created, error) -> {
            if (error != null || created == null) {
                // A 401 signs the account out and passes SIGN_IN_REJECTED to the caller instead of
                // an error text. lastError is left untouched in this case.
                if (httpStatus(error) == 401) {
                    Buildprint.LOGGER.info("BuildPrint: the sync server did not accept our sign-in; signing out");
                    MarketplaceApi.account().onUnauthorized();
                    if (onResult != null) {
                        onResult.accept(SIGN_IN_REJECTED);
                    }
                    changed();
                    return;
                }
                Buildprint.LOGGER.warn("BuildPrint: could not start a sync session", error);
                report(onResult, errorMessage("buildprint.sync.error.create", error));
                changed();
                return;
            }
            // open returns null for a blank code, so the queued shares are skipped in that case.
            // justStarted then holds null.
            Connection c = open(created.code, created.ownerSecret);
            justStarted = c;
            if (c != null) {
                c.startedHere = true;
                // Each build is shared under its own placement key into the same session.
                for (LoadedSchematic loaded : builds) {
                    // Shares are queued by loaded id and sent from onJoined. Sending needs a
                    // joined session and a client.
                    c.pendingShares.add(loaded.id());
                }
                if (shareFiles) {
                    // Without file sharing the preview is dropped, since there is no hosted file
                    // to attach it to.
                    c.pendingPreview = preview;
                }
            }
            report(onResult, null);
        }, ((BlockableEventLoop) Minecraft.getInstance())::execute);
    }

    /** Adds builds to an existing session this player may manage. */
    public static void addToSession(Connection c, List<LoadedSchematic> loadedList) {
        if (c == null || !c.connected() || !c.isAdmin() || loadedList == null) {
            return;
        }
        for (LoadedSchematic loaded : loadedList) {
            if (isShareable(loaded)) {
                share(c, loaded);
            }
        }
    }

    /** The sessions a player may add builds to. */
    public static List<Connection> sessionsToAddTo() {
        List<Connection> out = new ArrayList<>();
        for (Connection c : CONNECTIONS.values()) {
            if (c.connected() && c.isAdmin()) {
                out.add(c);
            }
        }
        return out;
    }

    /** True when a build may be shared: it has a file, and it does not already belong to a session. */
    public static boolean isShareable(LoadedSchematic loaded) {
        return loaded != null && loaded.sourcePath() != null && sessionOwning(loaded) == null;
    }

    /** True when this build is the only one left in its session, own or foreign. */
    public static boolean isLastBuild(LoadedSchematic loaded) {
        Connection c = sessionFor(loaded);
        if (c == null) {
            return false;
        }
        // sessionFor found the build in ownKeys, so key is never null here. The loops fail as soon
        // as any other own key or any other entry exists.
        String key = c.ownKeys.get(loaded.id());
        for (String k : c.ownKeys.values()) {
            if (!k.equals(key)) {
                return false;
            }
        }
        for (String k : c.entries.keySet()) {
            if (!k.equals(key)) {
                return false;
            }
        }
        return true;
    }

    /** The HTTP status buried in an async failure's cause chain, or {@code 0}. */
    private static int httpStatus(Throwable error) {
        // Walks the cause chain to the first marketplace HTTP error. The self-cause check stops a
        // chain that points back to itself.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof MarketplaceApi.HttpException http) {
                return http.status;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return 0;
    }

    /** Reports an outcome (or clearance) to the caller - and to {@link #lastError} for failures. */
    private static void report(Consumer<String> onResult, String value) {
        if (onResult != null) {
            onResult.accept(value);
        }
        if (value != null) {
            setLastError(value);
        }
    }

    /** Joins an existing session by code. */
    public static void join(String codeOrUrl) {
        open(codeOrUrl, null);
        persist();
    }

    /** Rejoins the sessions saved last time, once. */
    private static void restoreSaved() {
        restoredSaved = true;
        List<SyncStore.Saved> saved = SyncStore.load();
        if (!saved.isEmpty()) {
            Buildprint.LOGGER.info("BuildPrint: rejoining {} sync session(s) from last time", saved.size());
        }
        for (SyncStore.Saved s : saved) {
            open(s.code, s.ownerSecret, s);
        }
        persist();
    }

    /** Writes the live sessions to disk, including our own builds and the player's world choices. */
    private static void persist() {
        List<SyncStore.Saved> all = new ArrayList<>();
        for (Connection c : CONNECTIONS.values()) {
            SyncStore.Saved s = new SyncStore.Saved();
            s.code = c.code;
            s.ownerSecret = c.ownerSecret;
            // Not yet confirmed: carry them forward untouched, so a mid-join close doesn't erase them.
            s.ownBuilds.putAll(c.restoredOwn);
            // Own builds without a recorded hash are not saved.
            for (String key : c.ownKeys.values()) {
                String hash = c.ownHashes.get(key);
                if (hash != null) {
                    s.ownBuilds.put(key, hash);
                }
            }
            s.worldAliases.putAll(c.worldAliases);
            s.notHere.putAll(c.notHere);
            s.boundPlaces.addAll(c.boundPlaces);
            s.asked.addAll(c.offeredElsewhere);
            s.knownPlayers.addAll(c.knownPlayers);
            all.add(s);
        }
        SyncStore.save(all);
    }

    /**
     * Opens a connection to {@code code}. A session code we're already in returns the existing
     * connection.
     */
    private static Connection open(String code, String ownerSecret) {
        return open(code, ownerSecret, null);
    }

    private static Connection open(String code, String ownerSecret, SyncStore.Saved saved) {
        // Connections are keyed by the trimmed code. A null or blank code opens nothing and
        // returns null.
        String normalized = code == null ? "" : code.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        // Opening a code already held returns that connection unchanged. The owner secret and any
        // saved state passed in are then ignored.
        Connection existing = CONNECTIONS.get(normalized);
        if (existing != null) {
            return existing;
        }
        // Cleared directly, without notifying. changed() below notifies once for the whole open.
        lastError = null;
        Connection c = new Connection(normalized);
        c.ownerSecret = ownerSecret;
        // Lift what was saved for this session last time.
        if (saved != null) {
            c.restored = true;
            c.restoredOwn.putAll(saved.ownBuilds);
            c.ownHashes.putAll(saved.ownBuilds);
            c.worldAliases.putAll(saved.worldAliases);
            c.notHere.putAll(saved.notHere);
            c.boundPlaces.addAll(saved.boundPlaces);
            c.offeredElsewhere.addAll(saved.asked);
            c.knownPlayers.addAll(saved.knownPlayers);
        }
        c.statusKey = "buildprint.sync.status.connecting";
        CONNECTIONS.put(normalized, c);
        connectFresh(c);
        // A restore is saved by its caller.
        if (saved == null) {
            persist();
        }
        changed();
        return c;
    }

    /** Replaces the connection's client with a new one; callbacks from the old one are ignored. */
    private static void connectFresh(Connection c) {
        SyncClient old = c.client;
        // The generation is bumped before the new client is built, so only the new Callbacks carry
        // the current value. Anything the old client still delivers is dropped by onClient.
        c.generation++;
        c.client = new SyncClient(c.code, memberName(), c.ownerSecret, new Callbacks(c, c.generation));
        // The old client is closed only after its replacement exists, so c.client is never null in
        // between.
        if (old != null) {
            old.close();
        }
        c.client.connect();
    }

    /** Reconnects a session joined as a guest once an account has signed in. */
    private static void rejoinIfSignedIn(Connection c) {
        if (c.client == null || c.session == null || c.memberId == null) {
            return;
        }
        // A rotating account's token is not used to reconnect. The check runs again at the next
        // move check.
        if (!MarketplaceApi.account().isSignedIn() || MarketplaceApi.account().isRotating()) {
            return;
        }
        SyncApi.Member me = null;
        for (SyncApi.Member m : c.members) {
            if (c.memberId.equals(m.memberId)) {
                // No break: if the roster lists our member id more than once, the last match wins.
                me = m;
            }
        }
        if (me == null || !me.isGuest()) {
            return;
        }
        // Once per sign-in token.
        String token = MarketplaceApi.account().bearerToken();
        // guestRetryToken allows one reconnect per sign-in token. If the relay still seats us as a
        // guest, the same token does not retry again.
        if (token == null || token.equals(c.guestRetryToken)) {
            return;
        }
        c.guestRetryToken = token;
        Buildprint.LOGGER.info("BuildPrint: joined sync session {} as a guest while signed in; joining again with the account",
                c.label());
        c.statusKey = "buildprint.sync.status.connecting";
        connectFresh(c);
        changed();
    }

    /** What other members call us: the signed-in name, else the in-game name. */
    private static String memberName() {
        if (MarketplaceApi.account().isSignedIn()) {
            String n = MarketplaceApi.account().displayName();
            if (n != null && !n.isBlank()) {
                return n;
            }
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            // Falls back to an empty name when no client user is available.
            return mc == null || mc.getUser() == null ? "" : mc.getUser().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /** Leaves one session and unloads that session's foreign builds. */
    public static void leave(String code) {
        Connection c = CONNECTIONS.remove(code);
        if (c == null) {
            return;
        }
        if (c.client != null) {
            c.client.close();
        }
        unloadForeign(c);
        // Own builds stay loaded.
        PlacementPersistence.saveCurrent();
        refreshLocks();
        persist();
        changed();
    }

    /** Removes the foreign builds one session added, leaving that session's own builds loaded. */
    private static void unloadForeign(Connection c) {
        for (Entry e : c.entries.values()) {
            if (e.loadedId >= 0 && e.remote != null && !c.ownKeys.containsValue(e.remote.placementKey)) {
                SchematicManager.remove(e.loadedId);
            }
        }
    }

    /** Leaves every session. */
    public static void leaveAll() {
        for (String code : new ArrayList<>(CONNECTIONS.keySet())) {
            leave(code);
        }
    }

    /** Called each client tick to service every live connection. */
    public static void tick() {
        if (!restoredSaved) {
            // Wait for a rotating account before reconnecting, but not forever.
            if (MarketplaceApi.account().isRotating() && ++restoreWaitTicks < RESTORE_WAIT_TICKS) {
                return;
            }
            restoreSaved();
        }
        if (CONNECTIONS.isEmpty()) {
            return;
        }
        // Iterate a snapshot - a tick can remove a dead connection mid-loop.
        for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
            if (c.client != null) {
                c.client.tick();
            }
        }

        // Every 10 ticks. rebind runs first, so bindings to unloaded builds are cleared before
        // sendMoves looks at versions.
        if (++moveTicks >= MOVE_CHECK_TICKS) {
            moveTicks = 0;
            for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
                rebind(c);
                rejoinIfSignedIn(c);
                sendMoves(c);
                suggestByGround(c);
                offerElsewhere(c);
            }
        }

        // Re-judge every session when the world changes.
        String world = CurrentWorld.key();
        worldTicks++;
        if (!Objects.equals(world, lastWorldKey)) {
            lastWorldKey = world;
            worldTicks = 0;
            // The Multiplayer list is read again from disk on the first use after a world change.
            listedPlaces = null;
            for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
                // The ground-based suggestion may be made again for each build in the new world.
                c.suggestedByGround.clear();
                reconcileWorld(c);
            }
        }

        // Every 60 ticks, both progress counts and diff state go out, each within its own limits.
        if (++progressTicks >= PROGRESS_INTERVAL_TICKS) {
            progressTicks = 0;
            for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
                sendProgressReports(c);
                sendStateSlices(c);
            }
        }
    }

    /** Shares a loaded build into an existing session (its file is hosted only if the session has file-sharing on). */
    public static void share(Connection c, LoadedSchematic loaded) {
        if (c == null || c.client == null || loaded == null) {
            return;
        }
        Path source = loaded.sourcePath();
        if (source == null) {
            return;
        }
        String hash = SchematicHash.of(source);
        if (!SchematicHash.isValid(hash)) {
            return; // can't hash it, so there is nothing to share it as
        }
        // One placement key per build, reused if the same build is shared again.
        String key = c.ownKeys.computeIfAbsent(loaded.id(), i -> "b" + UUID.randomUUID());
        c.ownHashes.put(key, hash);
        // Sent before the entry lookup. On a first share the entry usually does not exist yet, and
        // the version waits in pendingVersions.
        sendPlacement(c, loaded, key, hash, CurrentWorld.key());
        var entry = c.entries.get(key);
        if (entry != null) {
            entry.loadedId = loaded.id();
        }
        if (c.session != null && c.session.shareFiles) {
            uploadIfHosted(c, source, hash);
        }
        persist();
        changed();
    }

    private static void sendPlacement(Connection c, LoadedSchematic loaded, String key, String hash, String worldKey) {
        Placement p = loaded.placement();
        BlockSwaps swaps = loaded.blockSwaps();
        c.client.sendPlacement(key, hash, loaded.displayName(), worldKey, loaded.dimension(), p.originX, p.originY,
                p.originZ, p.rotation.name(), p.flipped, sizeOf(loaded), requiredMaterials(loaded), swaps.asMap(),
                sourceMaterials(loaded), loaded.worldFingerprint(), shareableSign(loaded));
        // String.valueOf records a null sign as the text "null". signBehind compares against that
        // same text.
        c.sentSigns.put(key, String.valueOf(shareableSign(loaded)));
        // Remember what we told the relay, so its echo can be told apart from a new change.
        String topBar = swaps.signature();
        c.syncedSwaps.put(key, topBar);
        // Each send queues its swap signature. applyRemoteSwaps uses the queue to recognize the
        // relay's echoes.
        c.swapsInFlight.computeIfAbsent(key, k -> new ArrayDeque<>()).addLast(topBar);
        Entry entry = c.entries.get(key);
        if (entry != null) {
            entry.syncedVersion = p.version();
        } else {
            // No entry yet: keep the version for when the relay's echo creates it.
            c.pendingVersions.put(key, p.version());
        }
    }

    /** The sign to send: without its seed unless the player confirmed it. */
    private static WorldSign shareableSign(LoadedSchematic loaded) {
        WorldSign sign = loaded.worldSign();
        // Without the player's confirmation, the seed is stripped from the sign before it is sent.
        return sign == null || loaded.worldSignConfirmed() ? sign : sign.withoutSeed();
    }

    /** True when the sign we hold differs from the relay's and has not been sent yet. */
    private static boolean signBehind(Connection c, LoadedSchematic loaded, String key, Entry entry) {
        WorldSign sign = shareableSign(loaded);
        if (sign == null || entry.remote == null) {
            return false;
        }
        if (sign.equals(entry.remote.worldSign())) {
            return false;
        }
        // Never for a build in another dimension than the player's.
        if (loaded.dimension() != null && !loaded.dimension().equals(CurrentWorld.dimension())) {
            return false;
        }
        // Compares against the last text sent rather than the relay's copy. A sign already sent is
        // not resent at every move check while its echo is on the way.
        return !String.valueOf(sign).equals(c.sentSigns.get(key));
    }

    /** Sends builds whose local placement, swaps or sign changed since they were last synced. */
    private static void sendMoves(Connection c) {
        if (c.client == null || c.session == null) {
            return;
        }
        for (Map.Entry<Integer, String> e : c.ownKeys.entrySet()) {
            LoadedSchematic loaded = SchematicManager.get(e.getKey());
            String key = e.getValue();
            Entry entry = c.entries.get(key);
            // Sent when any one of three things changed: the placement version, the swaps since
            // the last send, or a sign the relay lacks.
            if (loaded != null && entry != null
                    && (loaded.placement().version() != entry.syncedVersion
                    || swapsChanged(c, key, loaded)
                    || signBehind(c, loaded, key, entry))) {
                // The file hash is unchanged by a move; prefer our own map, fall back to the entry's.
                String hash = c.ownHashes.get(key);
                // After a restore, ownHashes can lack the key. The relay's recorded hash then
                // stands in, and without either nothing is sent.
                if (hash == null && entry.remote != null) {
                    hash = entry.remote.schematicHash;
                }
                if (hash != null) {
                    sendPlacement(c, loaded, key, hash, CurrentWorld.key());
                }
            }
        }

        // Admins also send changes they made to other players' builds.
        if (!c.isAdmin()) {
            return;
        }
        for (Entry entry : c.entries.values()) {
            // Skips builds that are unbound, not yet adopted (syncedVersion -1), or our own, which
            // the loop above covers.
            if (entry.loadedId < 0 || entry.remote == null || entry.syncedVersion < 0
                    || c.ownKeys.containsValue(entry.remote.placementKey)) {
                continue;
            }
            LoadedSchematic loaded = SchematicManager.get(entry.loadedId);
            if (loaded == null || (loaded.placement().version() == entry.syncedVersion
                    && !swapsChanged(c, entry.remote.placementKey, loaded))) {
                continue;
            }
            // Sent with the build's original world key, so an admin's edit does not move another
            // player's build into the admin's world.
            sendPlacement(c, loaded, entry.remote.placementKey, entry.remote.schematicHash, entry.remote.worldKey);
        }
    }

    private static Map<String, Integer> requiredMaterials(LoadedSchematic loaded) {
        try {
            Map<String, Integer> materials = new LinkedHashMap<>();
            for (MaterialList.Entry item : DiffCache.materials(loaded).allEntries()) {
                // Blocks marked extra and materials with no required count are left out.
                if (!item.extra() && item.required() > 0) {
                    materials.put(item.blockId(), item.required());
                }
            }
            return materials;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The materials of the schematic before any swap, computed once per source schematic. */
    private static Map<String, Integer> sourceMaterials(LoadedSchematic loaded) {
        try {
            Schematic original = loaded.originalSchematic();
            if (original == null) {
                return null;
            }
            // The synchronized wrapper makes computeIfAbsent run under its lock. Two threads then
            // compute the list of one schematic only once.
            return SOURCE_MATERIALS.computeIfAbsent(original, s -> {
                Map<String, Integer> out = new LinkedHashMap<>();
                for (var e : MaterialList.fromSchematic(s).allEntries()) {
                    if (!e.extra() && e.required() > 0) {
                        out.put(e.blockId(), e.required());
                    }
                }
                return out;
            });
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Weak keys let an entry go once its schematic is no longer referenced elsewhere. The map is
     * wrapped because WeakHashMap is not thread-safe.
     */
    private static final Map<Schematic, Map<String, Integer>> SOURCE_MATERIALS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** True when this build's swaps differ from the ones last told to the relay. */
    private static boolean swapsChanged(Connection c, String key, LoadedSchematic loaded) {
        String synced = c.syncedSwaps.get(key);
        return synced != null && !synced.equals(loaded.blockSwaps().signature());
    }

    /** Applies the relay's swaps to a build, unless they are our own echo or a local edit is pending. */
    private static void applyRemoteSwaps(Connection c, Entry entry, LoadedSchematic loaded) {
        if (entry.remote == null || loaded == null) {
            return;
        }
        String key = entry.remote.placementKey;
        String ours = loaded.blockSwaps().signature();
        if (entry.remote.swaps == null) {
            // The relay holds no swaps for this build. Our current swaps become the baseline
            // unless one is already recorded, and nothing is in flight.
            c.syncedSwaps.putIfAbsent(key, ours);
            c.swapsInFlight.remove(key);
            return;
        }
        BlockSwaps remote = BlockSwaps.of(entry.remote.swaps);
        String signature = remote.signature();
        // An echo of something we sent: drop it and everything sent before it.
        ArrayDeque<String> pending = c.swapsInFlight.get(key);
        if (pending != null && pending.contains(signature)) {
            // Polls oldest first until the matching signature has been removed. Everything sent
            // before it counts as answered. Example: in flight [A, B, C] and the echo is B, so the
            // queue becomes [C].
            while (!pending.isEmpty() && !pending.pollFirst().equals(signature)) {
            }
            if (pending.isEmpty()) {
                c.swapsInFlight.remove(key);
            }
            return;
        }
        // While any of our sends is still waiting for its echo, a differing remote value is
        // ignored. Taking it now could be overwritten by the echo of our own later send.
        if (pending != null && !pending.isEmpty()) {
            return; // our own sends are still unanswered
        }
        // syncedSwaps is what we believe the relay holds. If the build's swaps differ from it, the
        // player edited them locally and sendMoves will send them. The remote value must not
        // overwrite that edit.
        String synced = c.syncedSwaps.get(key);
        if (synced != null && !synced.equals(ours)) {
            return; // a local edit not yet sent - keep it
        }
        // Recorded before the equality check, so a matching remote value still counts as synced.
        c.syncedSwaps.put(key, signature);
        if (remote.equals(loaded.blockSwaps())) {
            return;
        }
        BlockSwapService.apply(loaded, remote);
        // The state sent so far no longer fits the swapped build, so start over.
        entry.stateSent.clear();
        entry.baselineDone = false;
        entry.statePulled = false;
        entry.lastProgress = null;
    }

    /** Block count and box size of a build, or {@code null}. */
    private static long[] sizeOf(LoadedSchematic loaded) {
        try {
            Schematic src = loaded.schematic();
            if (src == null) {
                return null;
            }
            SchematicBlocks grid = src.blocks();
            // Order: block count, then width, height and length.
            return new long[]{src.blockCount(), grid.width, grid.height, grid.length};
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes a build from its session. Removing its last build ends the session when this player
     * can end it, and leaves it either way.
     */
    public static void unshare(LoadedSchematic loaded) {
        Connection c = sessionFor(loaded);
        if (c == null) {
            return;
        }
        // Decide before the build leaves.
        boolean last = isLastBuild(loaded);
        String key = c.ownKeys.remove(loaded.id());
        if (key != null && c.client != null) {
            c.client.sendRemove(key);
        }
        if (key != null) {
            c.entries.remove(key);
            c.ownHashes.remove(key);
        }
        if (last && c.canEnd()) {
            String code = c.shareCode();
            String secret = c.ownerSecret;
            // The relay deletion runs on its own. Its failure only sets lastError, since the
            // connection is already gone locally by then.
            SyncApi.deleteSession(code, secret).whenCompleteAsync((ok, ex) -> {
                if (ex != null) {
                    Buildprint.LOGGER.warn("BuildPrint: could not end sync session {}", code, ex);
                    setLastError(errorMessage("buildprint.sync.error.end", ex));
                }
            }, ((BlockableEventLoop) Minecraft.getInstance())::execute);
            // The code and secret were captured above, because leave removes the connection.
            leave(c.code); // forget it locally at once
            return;
        }
        // This player cannot end the session, but nothing of it is left here, so it is only left.
        if (c.ownKeys.isEmpty() && c.entries.isEmpty()) {
            leave(c.code);
            return;
        }
        persist();
        changed();
    }

    /** Whether this build can be removed for everyone: we shared it, or we are an admin of its session. */
    public static boolean canRemoveForEveryone(LoadedSchematic loaded) {
        if (sessionFor(loaded) != null) {
            return true;
        }
        Connection c = sessionOwning(loaded);
        return c != null && c.connected() && c.client != null && c.isAdmin();
    }

    /**
     * Removes a session build for everyone.
     *
     * @param keepLoaded keep the build loaded locally.
     */
    public static void removeForEveryone(LoadedSchematic loaded, boolean keepLoaded) {
        if (loaded == null || !canRemoveForEveryone(loaded)) {
            return;
        }
        if (sessionFor(loaded) != null) {
            unshare(loaded);
        } else {
            Connection c = sessionOwning(loaded);
            String key = null;
            for (var e : c.entries.entrySet()) {
                if (e.getValue().loadedId == loaded.id()) {
                    // No break: if several entries are bound to this build, the last one found is
                    // removed.
                    key = e.getKey();
                }
            }
            if (key == null) {
                return;
            }
            c.entries.remove(key);
            c.syncedSwaps.remove(key);
            c.swapsInFlight.remove(key);
            c.client.sendRemove(key);
        }
        if (!keepLoaded) {
            SchematicManager.remove(loaded.id());
            PlacementPersistence.saveCurrent();
        }
        refreshLocks();
        persist();
        changed();
    }

    /** Uploads the build's file, then the pending preview if there is one. */
    private static void uploadIfHosted(Connection c, Path source, String hash) {
        // The preview is taken once. A later upload in this session goes without it.
        byte[] preview = c.pendingPreview;
        c.pendingPreview = null;
        try {
            byte[] bytes = Files.readAllBytes(source);
            // The file is read whole into memory before upload. A read failure only logs and
            // uploads nothing.
            SyncApi.uploadSchematic(hash, source.getFileName().toString(), bytes, c.code)
                    .whenComplete((ok, ex) -> {
                        if (ex != null) {
                            Buildprint.LOGGER.warn("BuildPrint: could not host {} for sync", hash, ex);
                        } else if (preview != null) {
                            // The preview is uploaded only after the file upload succeeded.
                            uploadPreview(c, hash, preview);
                        }
                    });
        } catch (Exception ioe) {
            Buildprint.LOGGER.warn("BuildPrint: could not read {} to host it", source, ioe);
        }
    }

    /** Uploads the preview for a hosted file - best effort. */
    private static void uploadPreview(Connection c, String hash, byte[] png) {
        SyncApi.uploadPreview(hash, png, c.code)
                .whenComplete((ok, ex) -> {
                    if (ex != null) {
                        Buildprint.LOGGER.debug("BuildPrint: could not upload the sync preview for {}", hash, ex);
                    }
                });
    }

    /** Whether this build should be loaded into the current world right now. */
    public static boolean belongsHere(Connection c, SyncApi.RemotePlacement remote) {
        if (remote == null) {
            return false;
        }
        // The world verdict comes first. Even a build shown by choice needs a HERE verdict, which
        // the aliases provide.
        if (verdict(c, remote) != SharedWorld.Verdict.HERE) {
            return false;
        }
        // A copy shown here by the player's choice skips the ground check.
        return shownByChoice(c, remote) || !otherWorld(remote);
    }

    /** Whether the player chose to show this build's place in our world. */
    private static boolean shownByChoice(Connection c, SyncApi.RemotePlacement remote) {
        return c != null && SharedWorld.aliased(remote.worldKey, CurrentWorld.key(), c.worldAliases);
    }

    /** Whether the current ground matches the build's recorded fingerprint. */
    public static boolean groundMatches(SyncApi.RemotePlacement remote) {
        return WorldFingerprints.judgeNow(remote.worldFingerprint())
                == WorldFingerprint.State.MATCH;
    }

    /** What nearby content says about this build's place. */
    private static WorldFingerprint.State worldState(SyncApi.RemotePlacement remote) {
        return WorldFingerprints.judgeShared(remote.worldFingerprint(), remote.worldSign(), remote.dimension);
    }

    /** Where this build belongs relative to the current world, given the player's aliases. */
    public static SharedWorld.Verdict verdict(Connection c, SyncApi.RemotePlacement remote) {
        return SharedWorld.judge(remote.worldKey, CurrentWorld.key(),
                c == null ? null : c.worldAliases);
    }

    /** Whether the content says this build is from another world. */
    private static boolean otherWorld(SyncApi.RemotePlacement remote) {
        return worldState(remote)
                == WorldFingerprint.State.OTHER_WORLD;
    }

    /** Where this build is - or why it is not on this client. */
    public static SharedWorld.State state(Connection c, Entry e) {
        if (e.remote == null) {
            return SharedWorld.State.WAITING;
        }
        LoadedSchematic loaded = e.loadedId >= 0 ? SchematicManager.get(e.loadedId) : null;
        // Other world if either the shared record or the loaded build says so, unless shown by choice.
        boolean bedrock = !shownByChoice(c, e.remote) && (otherWorld(e.remote)
                || loaded != null && loaded.worldState() == WorldFingerprint.State.OTHER_WORLD);
        return SharedWorld.state(loaded != null, e.fetching, e.unresolved ? e.missing : null,
                verdict(c, e.remote), bedrock);
    }

    /** The foreign builds of this session that belong in a world other than this one. */
    public static List<Entry> elsewhere(Connection c) {
        List<Entry> out = new ArrayList<>();
        // Nothing to judge against before a world is known.
        if (CurrentWorld.key() == null) {
            return out;
        }
        for (Entry e : c.entries.values()) {
            if (e.remote != null && !c.ownKeys.containsValue(e.remote.placementKey)
                    && verdict(c, e.remote) == SharedWorld.Verdict.ELSEWHERE) {
                out.add(e);
            }
        }
        return out;
    }

    /** Whether an elsewhere build is worth asking the player about now. */
    private static boolean worthAsking(Connection c, Entry e) {
        return SharedWorld.worthAsking(e.remote.worldKey, CurrentWorld.key(),
                c.notHere, knownPlaces(c), worldState(e.remote));
    }

    /** Whether no elsewhere build of this session is left worth asking about. */
    public static boolean elsewhereSettled(Connection c) {
        return elsewhere(c).stream().noneMatch(e -> worthAsking(c, e));
    }

    /**
     * Places this player is known to use: every server in the multiplayer list, bound places, and
     * the places of our own builds.
     */
    private static Set<String> knownPlaces(Connection c) {
        // A copy, so adding bound places and our own places does not change the cached Multiplayer
        // list.
        Set<String> places = new HashSet<>(listedPlaces());
        places.addAll(c.boundPlaces);
        // Only our own builds count; foreign builds' places come from other players.
        for (Entry e : c.entries.values()) {
            if (e.remote == null) {
                continue;
            }
            String key = e.remote.placementKey;
            // Own builds restored but not yet rebound still count as our places.
            if (c.ownKeys.containsValue(key) || c.restoredOwn.containsKey(key)) {
                String p = WorldKeys.place(e.remote.worldKey);
                if (p != null) {
                    places.add(p);
                }
            }
        }
        return places;
    }

    private static Set<String> listedPlaces() {
        if (listedPlaces != null) {
            return listedPlaces;
        }
        // Read once per world, since the field is cleared on world change. Each listed address is
        // reduced to its place.
        listedPlaces = new HashSet<>();
        var list = new ServerList(Minecraft.getInstance());
        list.load();
        for (int i = 0; i < list.size(); i++) {
            listedPlaces.add(WorldKeys.place(WorldKeys.server(list.get(i).ip, "")));
        }
        return listedPlaces;
    }

    /** Records {@code ours} as a bound place when a build of this session names it. */
    private static void handleBoundPlace(Connection c, String ours) {
        for (Entry e : c.entries.values()) {
            if (e.remote == null || !ours.equals(WorldKeys.place(e.remote.worldKey))) {
                continue;
            }
            // add returns true only the first time, so the place is persisted once.
            if (c.boundPlaces.add(ours)) {
                persist();
            }
            return;
        }
    }

    /** Shows this session's elsewhere builds in the current place. */
    public static void showHere(Connection c) {
        // Never key the alias on null.
        String mine = WorldKeys.place(CurrentWorld.key());
        if (c == null || mine == null) {
            return;
        }
        for (Entry e : elsewhere(c)) {
            String theirs = WorldKeys.place(e.remote.worldKey);
            if (theirs == null) {
                continue;
            }
            c.worldAliases.put(theirs, mine);
            // The two-argument remove clears the "not here" mark only if it pointed at this same
            // place.
            c.notHere.remove(theirs, mine);
            e.tellIfMissing = true;
            // Look for it again now that it belongs here.
            e.unresolved = false;
        }
        Buildprint.LOGGER.info("BuildPrint: showing builds from another address in this world for sync session {}", c.label());
        persist();
        reconcileWorld(c);
    }

    /** Remembers that this session's elsewhere builds are not from the current place. */
    public static void notHere(Connection c) {
        String mine = WorldKeys.place(CurrentWorld.key());
        if (c == null || mine == null) {
            return;
        }
        for (Entry e : elsewhere(c)) {
            String theirs = WorldKeys.place(e.remote.worldKey);
            if (theirs != null) {
                c.notHere.put(theirs, mine);
            }
        }
        persist();
        changed();
    }

    /** Whether the player said this build's place is not the current one. */
    public static boolean saidNotHere(Connection c, Entry e) {
        String mine = WorldKeys.place(CurrentWorld.key());
        // True only when the mark points at the current place. A "not here" said in another world
        // does not count here.
        return c != null && e.remote != null && mine != null
                && mine.equals(c.notHere.get(WorldKeys.place(e.remote.worldKey)));
    }

    /** How many builds of this session are not shown and worth telling the player about. */
    public static int notShown(Connection c) {
        int n = 0;
        for (Entry e : c.entries.values()) {
            // ELSEWHERE builds count only if worth asking about. The named failure and other-world
            // states always count. Loaded, loading and waiting builds never do.
            switch (state(c, e)) {
                case ELSEWHERE -> {
                    if (worthAsking(c, e)) {
                        n++;
                    }
                }
                case NOT_SHARED, DOWNLOAD_FAILED, LOAD_FAILED, OTHER_WORLD -> n++;
                default -> {
                }
            }
        }
        return n;
    }

    /** {@link #notShown} summed across every session. */
    public static int notShownTotal() {
        int n = 0;
        for (Connection c : CONNECTIONS.values()) {
            n += notShown(c);
        }
        return n;
    }

    /** Whether this session shows builds from another place in the current one. */
    public static boolean showsFromElsewhere(Connection c) {
        String mine = WorldKeys.place(CurrentWorld.key());
        return c != null && mine != null && c.worldAliases.containsValue(mine);
    }

    /** Stops showing builds from other places here, the inverse of {@link #showHere}. */
    public static void stopShowingHere(Connection c) {
        String mine = WorldKeys.place(CurrentWorld.key());
        if (c == null || mine == null) {
            return;
        }
        var it = c.worldAliases.entrySet().iterator();
        while (it.hasNext()) {
            var alias = it.next();
            // Only aliases onto the current place are turned off. Each one is remembered as "not
            // here" so it is not offered again.
            if (!mine.equals(alias.getValue())) {
                continue;
            }
            c.notHere.put(alias.getKey(), mine);
            it.remove();
        }
        Buildprint.LOGGER.info("BuildPrint: no longer showing builds from another address for sync session {}", c.label());
        persist();
        reconcileWorld(c);
    }

    /** Shows one foreign place's builds in our place. */
    private static void showPlaceHere(Connection c, String theirs, String mine) {
        if (theirs == null || mine == null) {
            return;
        }
        c.worldAliases.put(theirs, mine);
        c.notHere.remove(theirs, mine);
        for (Entry e : c.entries.values()) {
            if (e.remote != null && theirs.equals(WorldKeys.place(e.remote.worldKey))) {
                e.tellIfMissing = true;
                e.unresolved = false;
            }
        }
        Buildprint.LOGGER.info("BuildPrint: the ground matches; showing builds from another address in this world for sync session {}", c.label());
        persist();
        reconcileWorld(c);
    }

    /** Undoes {@link #showPlaceHere} for one place and remembers it as not here. */
    private static void stopShowingPlace(Connection c, String theirs, String mine) {
        // Only this place's binding turns off.
        if (!mine.equals(c.worldAliases.get(theirs))) {
            return;
        }
        c.worldAliases.remove(theirs);
        c.notHere.put(theirs, mine);
        Buildprint.LOGGER.info("BuildPrint: no longer showing builds from another address for sync session {}", c.label());
        persist();
        reconcileWorld(c);
    }

    /**
     * For an elsewhere build whose ground matches this world: shows it here when the ground
     * recognizes the place, otherwise offers the choice - once per build and place.
     */
    private static void suggestByGround(Connection c) {
        Minecraft mc = Minecraft.getInstance();
        String mine = CurrentWorld.key();
        String place = WorldKeys.place(mine);
        // No suggestion without a player, a known place, or while placements are still being
        // restored.
        if (mc == null || mc.player == null || place == null
                || PlacementPersistence.isRestoring()) {
            return;
        }
        for (Entry e : elsewhere(c)) {
            if (!SharedWorld.mayRecognize(e.remote.worldKey, mine, c.notHere)) {
                continue;
            }
            // Each build is judged once per world, and only when the ground says MATCH.
            if (c.suggestedByGround.contains(e.remote.placementKey)
                    || worldState(e.remote) != WorldFingerprint.State.MATCH) {
                continue;
            }
            // Judged once per build in this world.
            c.suggestedByGround.add(e.remote.placementKey);
            // The notice wording follows which test matched.
            boolean recorded = groundMatches(e.remote);
            boolean byBlocks = SharedWorld.recognizeByGround(e.remote.worldKey, mine, c.notHere);
            if (byBlocks) {
                String theirs = WorldKeys.place(e.remote.worldKey);
                showPlaceHere(c, theirs, place);
                // The place pair is recorded, so offerElsewhere does not offer it again.
                c.offeredElsewhere.add(theirs + " -> " + place);
                BuildprintClient.VOICE.info(recorded
                                        ? "buildprint.sync.notify.ground_shown"
                                        : "buildprint.sync.notify.same_world_shown",
                                c.label(), buildName(e))
                        .button("buildprint.sync.not_this_world", "buildprint.sync.not_this_world.tip", () -> stopShowingPlace(c, theirs, place))
                        .send();
                // At most one notice per move check, so several matching builds do not flood chat
                // at once.
                return; // one at a time
            }
            String key = WorldKeys.place(e.remote.worldKey) + " -> " + place;
            // The plain pair is recorded whether or not the notice below goes out, which keeps
            // offerElsewhere from repeating the offer.
            c.offeredElsewhere.add(key);
            // One notice per place pair.
            if (!c.offeredElsewhere.add("match: " + key)) {
                continue;
            }
            persist();
            BuildprintClient.VOICE.info(recorded
                                    ? "buildprint.sync.notify.ground_match"
                                    : "buildprint.sync.notify.same_world",
                            c.label(), buildName(e))
                    .button("buildprint.sync.show_here", "buildprint.sync.show_here.tip", () -> showHere(c))
                    .button("buildprint.sync.not_here", "buildprint.sync.not_here.tip", () -> notHere(c))
                    .send();
            return;
        }
    }

    /** The name of a build in a notice, or {@code "?"}. */
    private static String buildName(Entry e) {
        return e.remote.name != null && !e.remote.name.isBlank() ? e.remote.name : "?";
    }

    /** Warns the player, once, that a build they asked to see cannot be shown, and why. */
    private static void sendMissingNotice(Entry entry) {
        if (!entry.tellIfMissing || entry.missing == null) {
            return;
        }
        entry.tellIfMissing = false;
        // The warning key is built from the missing reason's name in lower case, using ROOT so the
        // result does not depend on the player's locale.
        BuildprintClient.VOICE.warn("buildprint.sync.cant_show." + entry.missing.name().toLowerCase(Locale.ROOT),
                buildName(entry)).send();
    }

    /** Offers to show builds from elsewhere, once the player has been in the world a while and once per place pair. */
    private static void offerElsewhere(Connection c) {
        Minecraft mc = Minecraft.getInstance();
        // Waits until 100 ticks after arriving, and needs a player.
        if (mc == null || mc.player == null || worldTicks < OFFER_DELAY_TICKS) {
            return;
        }
        String mine = WorldKeys.place(CurrentWorld.key());
        if (mine == null) {
            return;
        }
        handleBoundPlace(c, mine);
        List<Entry> now = new ArrayList<>(elsewhere(c));
        now.removeIf(e -> !worthAsking(c, e));
        int total = now.size();
        int fresh = 0;
        for (Entry e : now) {
            // Counts only pairs not offered before. The message below still covers every build
            // worth asking about, so total can be larger than fresh.
            if (c.offeredElsewhere.add(WorldKeys.place(e.remote.worldKey) + " -> " + mine)) {
                fresh++;
            }
        }
        if (fresh == 0) {
            return; // nothing new to offer
        }
        persist();
        // A single build is named with its origin. Several builds only get a count.
        Line message = now.size() == 1
                ? BuildprintClient.VOICE.info("buildprint.sync.notify.elsewhere_at",
                c.label(), buildName(now.get(0)),
                now.get(0).remote.originX, now.get(0).remote.originY, now.get(0).remote.originZ)
                : BuildprintClient.VOICE.info("buildprint.sync.notify.elsewhere",
                c.label(), total);
        message.button("buildprint.sync.show_here", "buildprint.sync.show_here.tip", () -> showHere(c))
                .button("buildprint.sync.not_here", "buildprint.sync.not_here.tip", () -> notHere(c))
                .send();
    }

    /** Resends an own build's placement after its fingerprint changed. */
    public static void onFingerprintChanged(LoadedSchematic loaded) {
        Connection c = sessionFor(loaded);
        if (c == null || c.client == null || c.session == null) {
            return;
        }
        String key = c.ownKeys.get(loaded.id());
        String hash = key == null ? null : c.ownHashes.get(key);
        if (key != null && hash != null) {
            sendPlacement(c, loaded, key, hash, CurrentWorld.key());
        }
    }

    /**
     * Reconciles the sync state with the loaded builds: drops bindings to builds no longer loaded,
     * and binds or loads the placements that belong here.
     */
    private static void rebind(Connection c) {
        boolean changed = false;
        var it = c.ownKeys.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Own bindings whose build has been unloaded are dropped here.
            if (SchematicManager.get(e.getKey()) != null) {
                continue;
            }
            String key = e.getValue();
            it.remove();
            // Keep the hash so the build can be claimed again when it returns.
            String held = c.ownHashes.get(key);
            if (held != null) {
                // The hash moves to restoredOwn. If the same file is bound again, claimIfOurs
                // makes it ours once more.
                c.restoredOwn.put(key, held);
            }
            var entry = c.entries.get(key);
            if (entry != null) {
                entry.loadedId = -1;
                // -1 makes the next adoption take the host's version afresh.
                entry.syncedVersion = -1;
            }
            changed = true;
        }
        for (Entry e : c.entries.values()) {
            if (e.loadedId >= 0 && SchematicManager.get(e.loadedId) == null) {
                e.loadedId = -1;
                e.syncedVersion = -1;
                e.unresolved = false;
                changed = true;
            }
        }
        // Binding waits until the session is joined and a world is known, and not while placements
        // are being restored.
        if (c.session != null && CurrentWorld.key() != null
                && !PlacementPersistence.isRestoring()) {
            List<Entry> ungoverned = new ArrayList<>();
            for (Entry e : c.entries.values()) {
                // Only entries that are unbound, not loading, not given up, and judged to belong
                // here.
                if (e.loadedId < 0 && !e.fetching && !e.unresolved && belongsHere(c, e.remote)) {
                    ungoverned.add(e);
                }
            }
            // Exact matches first, so a build already here is adopted rather than loaded again.
            for (Entry e : ungoverned) {
                // A build already standing exactly where the host placed it is adopted before
                // anything is loaded. This keeps a second copy from being loaded on top of it.
                LoadedSchematic found = findLoadedMatch(e.remote, true);
                if (found != null) {
                    adopt(c, e, found);
                    changed = true;
                }
            }
            for (Entry e : ungoverned) {
                if (e.loadedId < 0) {
                    // adopt may have bound it in the pass above, so only the ones still unbound
                    // are resolved.
                    resolve(c, e);
                }
            }
        }
        if (changed) {
            refreshLocks();
            persist();
            changed();
        }
    }

    /** Re-judges foreign builds against the current world, loading or unloading them. */
    private static void reconcileWorld(Connection c) {
        for (Entry e : c.entries.values()) {
            // Own builds and entries without a relay record are not touched here.
            if (e.remote == null || c.ownKeys.containsValue(e.remote.placementKey)) {
                continue;
            }
            if (belongsHere(c, e.remote)) {
                if (e.loadedId < 0) {
                    resolve(c, e);
                }
                continue;
            }
            // It no longer belongs here.
            if (e.loadedId >= 0) {
                // The loaded copy is removed when the world no longer fits. It can be resolved
                // again on return.
                SchematicManager.remove(e.loadedId);
                e.loadedId = -1;
                e.syncedVersion = -1;
                e.unresolved = false;
            }
        }
        offerElsewhere(c);
        changed();
    }

    /**
     * Brings this player's copy to the host's placement. Prefers a matching build already loaded,
     * then a local copy by hash, then the hosted file (if any).
     */
    private static void resolve(Connection c, Entry entry) {
        // An entry is never resolved twice: not once bound, and not while a download or load is
        // running.
        if (entry.loadedId >= 0 || entry.fetching) {
            return;
        }
        if (!belongsHere(c, entry.remote)) {
            return;
        }
        // Not while placements are still being restored.
        if (PlacementPersistence.isRestoring()) {
            return;
        }
        String hash = entry.remote.schematicHash;
        // Only a hash SchematicHash accepts is auto-loaded. Otherwise the entry stays
        // unresolved-but-retryable.
        if (!SchematicHash.isValid(hash)) {
            return; // never auto-load what we can't identify
        }
        // An exact placement match first, then the same file anywhere in the same or an unknown
        // dimension.
        LoadedSchematic match = findLoadedMatch(entry.remote, true);
        if (match == null) {
            match = findLoadedMatch(entry.remote, false); // same file, same or unknown dimension
        }
        if (match != null) {
            adopt(c, entry, match);
            return;
        }
        // Next comes any library file with the same content hash, before the network is used.
        Path local = findLocalByHash(hash);
        if (local != null) {
            loadInto(c, entry, local);
            return;
        }
        if (c.session != null && c.session.shareFiles) {
            entry.fetching = true;
            changed();
            SyncApi.downloadSchematic(hash).whenCompleteAsync((bytes, ex) -> {
                // Cleared first on every outcome, so the entry can be resolved again later.
                entry.fetching = false;
                // The player may have moved on while it downloaded.
                if (!stillWanted(c, entry)) {
                    return;
                }
                if (ex == null && bytes != null) {
                    // The bytes must hash to what the host named before they reach the disk.
                    if (!hash.equals(SchematicHash.of(bytes))) {
                        Buildprint.LOGGER.warn("BuildPrint: hosted schematic {} did not match its hash", hash);
                        entry.unresolved = true;
                        entry.missing = SharedWorld.Missing.DOWNLOAD_FAILED;
                        sendMissingNotice(entry);
                        changed();
                        return;
                    }
                    Path written = writeShared(entry.remote, bytes);
                    if (written == null) {
                        entry.unresolved = true; // couldn't save it - don't retry forever
                        entry.missing = SharedWorld.Missing.LOAD_FAILED;
                        sendMissingNotice(entry);
                        changed();
                        return;
                    }
                    loadInto(c, entry, written);
                } else {
                    entry.unresolved = true;
                    // A 404 means the relay holds no file for this hash. Any other failure counts
                    // as a failed download.
                    entry.missing = httpStatus(ex) == 404
                            ? SharedWorld.Missing.NOT_SHARED : SharedWorld.Missing.DOWNLOAD_FAILED;
                    Buildprint.LOGGER.warn("BuildPrint: could not download \"{}\" for sync session {}: {}",
                            entry.remote.name, c.label(), SyncErrors.detail(ex));
                    sendMissingNotice(entry);
                    changed();
                }
            }, ((BlockableEventLoop) Minecraft.getInstance())::execute);
            return;
        }
        // Nothing on hand and no hosted copy.
        entry.unresolved = true;
        entry.missing = SharedWorld.Missing.NOT_SHARED;
        Buildprint.LOGGER.info("BuildPrint: \"{}\" in sync session {} is not hosted, and no file in the library matches it",
                entry.remote.name, c.label());
        sendMissingNotice(entry);
        changed();
    }

    /**
     * Returns a loaded build with this placement's file that no session has bound yet, or
     * {@code null}. {@code strict} also requires the same origin, rotation and flip; otherwise
     * only a known, differing dimension rules a build out.
     */
    private static LoadedSchematic findLoadedMatch(SyncApi.RemotePlacement remote, boolean strict) {
        // Builds bound by any session, own or foreign, are never offered as a match. One loaded
        // build then never serves two placements.
        Set<Integer> taken = new HashSet<>();
        for (Connection other : CONNECTIONS.values()) {
            taken.addAll(other.ownKeys.keySet());
            for (Entry e : other.entries.values()) {
                if (e.loadedId >= 0) {
                    taken.add(e.loadedId);
                }
            }
        }
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (taken.contains(loaded.id()) || loaded.sourcePath() == null) {
                continue;
            }
            Placement p = loaded.placement();
            // Strict mode needs the same origin, rotation and flip. Loose mode rules a build out
            // only when both dimensions are known and differ.
            if (strict
                    ? (p.originX != remote.originX || p.originY != remote.originY
                    || p.originZ != remote.originZ
                    || !p.rotation.name().equals(remote.rotation) || p.flipped != remote.flipped)
                    : (remote.dimension != null && loaded.dimension() != null
                    && !remote.dimension.equals(loaded.dimension()))) {
                continue; // placement mismatch
            }
            // Each candidate's file is hashed, and the first one with the placement's hash wins.
            if (remote.schematicHash.equals(SchematicHash.of(loaded.sourcePath()))) {
                return loaded;
            }
        }
        return null;
    }

    /** Binds an already-loaded matching build to the placement and applies the host's transform. */
    private static void adopt(Connection c, Entry entry, LoadedSchematic loaded) {
        applyTransform(c, loaded, entry.remote);
        applyRemoteSwaps(c, entry, loaded);
        entry.loadedId = loaded.id();
        entry.syncedVersion = loaded.placement().version();
        entry.unresolved = false;
        entry.tellIfMissing = false;
        claimIfOurs(c, entry, loaded);
        refreshLocks();
        changed();
    }

    /** Makes a restored own build ours again once it is bound. */
    private static void claimIfOurs(Connection c, Entry entry, LoadedSchematic loaded) {
        String key = entry.remote.placementKey;
        // remove returns null when this key was not a restored own build, and that is the normal
        // case for foreign builds.
        if (c.restoredOwn.remove(key) == null) {
            return;
        }
        // A reclaimed own build no longer treats its fingerprint as coming from the session.
        loaded.setFingerprintFromSession(false);
        c.ownKeys.put(loaded.id(), key);
        c.ownHashes.put(key, entry.remote.schematicHash);
        persist();
    }

    /** Finds an existing local file whose content hash matches, anywhere under the library root. */
    private static Path findLocalByHash(String hash) {
        try {
            Path root = SchematicLibrary.rootDir();
            if (!Files.isDirectory(root)) {
                return null;
            }
            // Scans at most six levels below the root. Every file with a known schematic extension
            // is hashed until the first match.
            try (Stream<Path> stream = Files.walk(root, 6)) { // bounded depth keeps the scan cheap
                return stream
                        .filter(Files::isRegularFile)
                        .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                        .filter(p -> hash.equals(SchematicHash.of(p)))
                        .findFirst()
                        .orElse(null);
            }
        } catch (Exception e) {
            Buildprint.LOGGER.debug("BuildPrint: library scan failed", e);
            return null;
        }
    }

    /** Saves downloaded bytes in the library's shared folder under a free, sanitized name. */
    private static Path writeShared(SyncApi.RemotePlacement remote, byte[] bytes) {
        try {
            Path dir = SchematicLibrary.rootDir().resolve(SHARED_FOLDER);
            Files.createDirectories(dir);
            String base = remote.name != null && !remote.name.isBlank()
                    ? remote.name : remote.schematicHash.substring(0, 12);
            // Any character other than letters, digits, space, dot, underscore or dash becomes
            // "_". Example: "My/Build:1" becomes "My_Build_1".
            String safe = base.replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
            // The extension comes from the content, not from the name.
            String sniffed = SchematicSniffer.extensionOf(bytes);
            // If the content's format is not recognized, the file is saved as .litematic.
            String ext = "." + (sniffed == null ? "litematic" : sniffed);
            Path out = dir.resolve((safe.isEmpty() ? "shared" : safe) + ext);
            int n = 1;
            // An existing file is never overwritten. Example: "Tower.litematic" exists, so "Tower
            // (1).litematic", then "Tower (2).litematic" are tried.
            while (Files.exists(out)) {
                out = dir.resolve(safe + " (" + (n++) + ")" + ext);
            }
            Files.write(out, bytes);
            return out;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("BuildPrint: could not save a shared schematic", e);
            return null;
        }
    }

    /** Loads the given file at the host's origin and binds it to the placement. */
    private static void loadInto(Connection c, Entry entry, Path file) {
        entry.fetching = true;
        BlockPos origin = new BlockPos(entry.remote.originX, entry.remote.originY, entry.remote.originZ);
        SchematicLoader.loadIntoWorld(file, origin, loaded -> {
            entry.fetching = false;
            // The entry may have been dropped while loading. The fresh copy is then removed at
            // once, and the saved placements are written again.
            if (!stillWanted(c, entry)) {
                // No longer wanted: unload it again.
                SchematicManager.remove(loaded.id());
                PlacementPersistence.saveCurrent();
                return;
            }
            applyTransform(c, loaded, entry.remote);
            applyRemoteSwaps(c, entry, loaded);
            entry.loadedId = loaded.id();
            entry.syncedVersion = loaded.placement().version();
            entry.unresolved = false;
            entry.tellIfMissing = false;
            claimIfOurs(c, entry, loaded);
            refreshLocks();
            changed();
        }, error -> {
            entry.fetching = false;
            // A failed load is not retried automatically.
            entry.unresolved = true;
            entry.missing = SharedWorld.Missing.LOAD_FAILED;
            Buildprint.LOGGER.warn("BuildPrint: could not load \"{}\" from sync session {}: {}", entry.remote.name, c.label(), error);
            sendMissingNotice(entry);
            changed();
        }, true);
    }

    /** Whether this entry is still the live one of a live session. */
    private static boolean stillWanted(Connection c, Entry entry) {
        // Compared by identity: the connection must still be the live one for its code, and the
        // entry still the one held for its key.
        return CONNECTIONS.get(c.code) == c && entry.remote != null
                && c.entries.get(entry.remote.placementKey) == entry;
    }

    /** Sets a loaded build's placement, dimension, name, fingerprint and sign from the host's values. */
    private static void applyTransform(Connection c, LoadedSchematic loaded, SyncApi.RemotePlacement remote) {
        // An unknown or null rotation name keeps the build's current rotation instead of failing.
        Placement.Rotation rotation = loaded.placement().rotation;
        try {
            rotation = Placement.Rotation.valueOf(remote.rotation);
        } catch (Exception ignored) {
        }
        loaded.placement().applyAuthoritative(remote.originX, remote.originY, remote.originZ,
                rotation, remote.flipped);
        if (remote.dimension != null) {
            loaded.setDimension(remote.dimension);
        }
        // The host's name, not our file's.
        if (remote.name != null && !remote.name.isBlank()) {
            loaded.setDisplayName(remote.name);
        }
        // A build shown here by the player's choice carries no fingerprint or sign.
        boolean hereByConsent = shownByChoice(c, remote);
        var fingerprint = hereByConsent ? null : remote.worldFingerprint();
        // Set again whenever it differs, or when the build's current fingerprint did not come from
        // the session.
        if (!Objects.equals(fingerprint, loaded.worldFingerprint()) || !loaded.fingerprintFromSession()) {
            loaded.setWorldFingerprint(fingerprint, true);
        }
        var sign = hereByConsent ? null : remote.worldSign();
        // A build shown by choice has its sign cleared. Otherwise only a non-null host sign
        // replaces ours.
        if ((hereByConsent || sign != null) && !Objects.equals(sign, loaded.worldSign())) {
            loaded.setWorldSign(sign, true, -1L);
        }
    }

    /** Recomputes which builds are locked: every build bound in a session where this player is not an admin. */
    private static void refreshLocks() {
        // Every bound build of a non-admin session is locked. Every other loaded build is
        // unlocked, including ones locked earlier.
        Set<Integer> locked = new HashSet<>();
        for (Connection c : CONNECTIONS.values()) {
            if (c.isAdmin()) {
                continue;
            }
            for (Entry e : c.entries.values()) {
                if (e.loadedId >= 0) {
                    locked.add(e.loadedId);
                }
            }
        }
        for (LoadedSchematic loaded : SchematicManager.all()) {
            loaded.placement().setLocked(locked.contains(loaded.id()));
        }
    }

    /** Whether a build's placement is locked. */
    public static boolean isPlacementLocked(LoadedSchematic loaded) {
        return loaded != null && loaded.placement().isLocked();
    }

    /** Lets the diff cache use material lists reported by other session members. */
    public static void installMaterialSource() {
        DiffCache.setRemoteSource(SyncManager::reportedMaterials);
    }

    private static MaterialList reportedMaterials(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        if (c == null) {
            return null;
        }
        // Our own full scan wins over a report in a hosting session.
        if (c.session != null && c.session.shareFiles && DiffCache.materials(loaded).fullyScanned()) {
            return null;
        }
        for (Entry e : c.entries.values()) {
            if (e.loadedId != loaded.id() || e.remote == null) {
                continue;
            }
            SyncApi.Progress p = e.remote.progress;
            // A report with no required count is not used.
            if (p == null || p.required <= 0) {
                return null;
            }
            try {
                return MaterialList.fromReport(DiffCache.materials(loaded),
                        p.materials, p.required, p.placed, p.missing, p.wrongBlock, p.wrongState, p.extra);
            } catch (Exception ex) {
                Buildprint.LOGGER.debug("BuildPrint: could not use a reported material list", ex);
                return null;
            }
        }
        return null;
    }

    /** Who reported a build's progress, or {@code null}. */
    public static String reporterFor(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        if (c == null) {
            return null;
        }
        for (Entry e : c.entries.values()) {
            if (e.loadedId == loaded.id() && e.remote != null) {
                return e.remote.progressBy;
            }
        }
        return null;
    }

    /** Asks the session to grant or revoke a member's admin role. */
    public static void promote(Connection c, String memberId, boolean admin) {
        if (c == null || c.client == null || memberId == null) {
            return;
        }
        c.client.sendRole(memberId, admin);
    }

    /** Reports progress counts for every bound build - on change, plus a slow heartbeat. */
    private static void sendProgressReports(Connection c) {
        if (c.client == null) {
            return;
        }
        for (Entry e : c.entries.values()) {
            if (e.loadedId < 0) {
                continue;
            }
            LoadedSchematic loaded = SchematicManager.get(e.loadedId);
            if (loaded == null) {
                continue;
            }
            MaterialList m = materialsOf(loaded);
            // Only complete scans of a build we can see now are reported.
            if (m == null || !m.fullyScanned() || !DiffService.seesNow(loaded)) {
                continue;
            }
            SyncApi.Progress progress = new SyncApi.Progress();
            progress.required = m.requiredTotal();
            progress.placed = m.placedTotal();
            progress.missing = m.missing();
            progress.wrongBlock = m.wrongBlock();
            progress.wrongState = m.wrongState();
            progress.extra = m.extra();
            // The per-material list, capped.
            Map<String, Integer> owed = new LinkedHashMap<>();
            for (MaterialList.Entry item : m.owedEntries()) {
                // Keeps at most 120 owed materials, in the order owedEntries() gives them. The
                // rest are left out of this report.
                if (owed.size() >= MAX_MATERIAL_ENTRIES) {
                    break;
                }
                owed.put(item.blockId(), item.owed());
            }
            progress.materials = owed;
            // A text key over every count plus the hash of the per-material map. An identical key
            // means nothing worth reporting changed.
            String fp = progress.required + "/" + progress.placed + "/" + progress.missing + "/"
                    + progress.wrongBlock + "/" + progress.wrongState + "/" + progress.extra
                    + "/" + owed.hashCode();
            // The counter grows only on unchanged intervals, because the first test short-circuits
            // on a change. An unchanged report still goes after 20 quiet intervals, which is 20 ×
            // 60 = 1200 ticks.
            if (!fp.equals(e.lastProgress) || ++e.progressQuiet >= PROGRESS_HEARTBEAT_INTERVALS) {
                e.lastProgress = fp;
                e.progressQuiet = 0;
                c.client.sendProgress(e.remote.placementKey, progress);
            }
        }
    }

    /**
     * Sends the diff sections that changed since they were last sent, for builds in a hosting
     * session, within a per-interval budget; the first complete pass of a build is its baseline.
     */
    private static void sendStateSlices(Connection c) {
        if (c.client == null || c.session == null || !c.session.shareFiles) {
            return;
        }
        int budget = STATE_SECTIONS_PER_INTERVAL;
        for (Entry e : c.entries.values()) {
            if (budget <= 0) {
                break;
            }
            if (e.loadedId < 0 || e.remote == null) {
                continue;
            }
            LoadedSchematic loaded = SchematicManager.get(e.loadedId);
            if (loaded == null) {
                continue;
            }
            SchematicDiff diff;
            try {
                diff = DiffCache.get(loaded);
            } catch (Throwable t) {
                continue;
            }
            if (!e.statePulled) {
                // Asked once per build. statePulled is reset on join or when remote swaps are
                // applied, which asks the relay again.
                pullState(c, e);
            }
            List<Map<String, Object>> sections = new ArrayList<>();
            List<long[]> sent = new ArrayList<>();
            int[] left = {budget};
            boolean[] capped = {false};
            diff.forEachSection((sx, sy, sz, st) -> {
                long key = sectionKey(sx, sy, sz);
                long gen = diff.sectionGeneration(sx, sy, sz);
                // A section never sent defaults to -1, so any generation of 0 or more goes out. A
                // section is resent only when its generation has grown past the one last sent or
                // merged.
                if (gen <= e.stateSent.getOrDefault(key, -1L)) {
                    return;
                }
                // Only sections we can see now.
                if (!DiffService.seesNow(loaded, sx, sz)) {
                    return;
                }
                // Once the budget is spent, further sections are skipped without updating
                // stateSent. They go out in a later interval. capped keeps this pass from being
                // taken as the complete baseline.
                if (left[0] <= 0) {
                    capped[0] = true;
                    return;
                }
                left[0]--;
                Map<String, Object> sec = new LinkedHashMap<>();
                sec.put("x", sx);
                sec.put("y", sy);
                sec.put("z", sz);
                sec.put("d", deflate(st));
                sections.add(sec);
                sent.add(new long[]{key, gen});
            });
            // The budget is shared by every build in this interval. A build late in the map may
            // get nothing until earlier builds settle.
            budget = left[0];
            // No section needs sending, so the baseline counts as done even if nothing was ever
            // sent for this build.
            if (sections.isEmpty()) {
                e.baselineDone = true;
                continue;
            }
            // Every frame of this pass carries the same baseline flag. It stays true across capped
            // passes until one pass finishes within the budget.
            boolean baseline = !e.baselineDone;
            // Splits a pass into frames of 48. Example: 130 sections go as 48, 48 and 34. The 192
            // budget allows at most four full frames per interval.
            for (int off = 0; off < sections.size(); off += STATE_SECTIONS_PER_FRAME) {
                c.client.sendState(e.remote.placementKey,
                        sections.subList(off, Math.min(sections.size(), off + STATE_SECTIONS_PER_FRAME)), baseline);
            }
            // Generations are recorded only after sending, so a section is not skipped on a later
            // pass before it has gone out.
            for (long[] s : sent) {
                e.stateSent.put(s[0], s[1]);
            }
            // Only an uncapped pass covered every visible changed section, so only then does the
            // baseline end.
            if (!capped[0]) {
                e.baselineDone = true;
            }
        }
    }

    /** Asks the relay, once, for the state it holds for this build. */
    private static void pullState(Connection c, Entry e) {
        e.statePulled = true;
        String key = e.remote.placementKey;
        int gen = c.generation;
        SyncApi.getState(c.code, key).thenAccept(reply -> {
            // Applied on the client thread.
            Minecraft mc = Minecraft.getInstance();
            Runnable apply = () -> {
                // The generation captured at request time must still be current. A reply meant for
                // a replaced client is dropped.
                if (c.generation != gen || reply == null || reply.sections == null) {
                    return; // the client we asked has been replaced
                }
                takeState(c, key, reply.sections);
            };
            if (mc != null) {
                mc.execute(apply);
            } else {
                apply.run();
            }
        }).exceptionally(ex -> {
            Buildprint.LOGGER.debug("BuildPrint: could not fetch the sync state for {}", key, ex);
            // Ask again at a later interval, unless the client has been replaced meanwhile.
            Minecraft mc = Minecraft.getInstance();
            Runnable retry = () -> {
                if (c.generation == gen) {
                    e.statePulled = false;
                }
            };
            if (mc != null) {
                mc.execute(retry);
            } else {
                retry.run();
            }
            return null;
        });
    }

    /** Merges relayed state sections into the build's diff, skipping sections we can see ourselves. */
    static void takeState(Connection c, String key, List<SyncApi.Section> sections) {
        if (c.session == null || !c.session.shareFiles) {
            return;
        }
        Entry e = c.entries.get(key);
        if (e == null || e.loadedId < 0) {
            return;
        }
        LoadedSchematic loaded = SchematicManager.get(e.loadedId);
        // State is not merged into a build judged to be in another world.
        if (loaded == null || loaded.isInOtherWorld()) {
            return;
        }
        SchematicDiff diff;
        try {
            diff = DiffCache.get(loaded);
        } catch (Throwable t) {
            return;
        }
        boolean any = false;
        for (SyncApi.Section sec : sections) {
            if (sec == null || sec.d == null) {
                continue;
            }
            // Our own view wins for sections we can see.
            if (DiffService.seesNow(loaded, sec.x, sec.z)) {
                continue;
            }
            byte[] states = inflate(sec.d);
            if (states == null) {
                continue;
            }
            if (diff.mergeSection(sec.x, sec.y, sec.z, states)) {
                any = true;
            }
            // Mark it as held so it is not sent back.
            e.stateSent.put(sectionKey(sec.x, sec.y, sec.z), diff.sectionGeneration(sec.x, sec.y, sec.z));
        }
        if (any) {
            changed();
        }
    }

    /** Inflates a section's state bytes, or {@code null} if they are corrupt. */
    static byte[] inflate(String b64) {
        // The decompressed state of a section must be exactly 4096 bytes. Anything shorter is
        // treated as corrupt. The Inflater is always ended in the finally block, so its native
        // memory is released on every path.
        Inflater in = new Inflater();
        try {
            in.setInput(Base64.getDecoder().decode(b64));
            byte[] out = new byte[4096];
            int at = 0;
            // Stops once 4096 bytes are filled, even if the stream holds more.
            while (at < out.length && !in.finished()) {
                int n = in.inflate(out, at, out.length - at);
                // Zero means the inflater needs more input or a dictionary. Without this break a
                // truncated stream would loop forever.
                if (n == 0) {
                    break;
                }
                at += n;
            }
            // A short stream, for example one that stops at 4000 bytes, comes back as null.
            return at == out.length ? out : null;
        } catch (Exception corrupt) {
            return null;
        } finally {
            in.end();
        }
    }

    private static long sectionKey(int sx, int sy, int sz) {
        // Packs three section coordinates into one key, 21 bits each: x in bits 42 to 62, y in
        // bits 21 to 41, z in bits 0 to 20. The mask keeps negatives as 21-bit two's complement,
        // so -1 becomes 0x1FFFFF. Each axis stays distinct from -1048576 to 1048575. Bit 63 is
        // never set, so keys are never negative. Example: (1, 2, 3) gives 4398046511104 + 4194304
        // + 3 = 4398050705411.
        return ((long) (sx & 0x1FFFFF) << 42) | ((long) (sy & 0x1FFFFF) << 21) | (sz & 0x1FFFFF);
    }

    /** Compresses a section's state bytes for the wire, at the fastest level. */
    private static String deflate(byte[] states) {
        // BEST_SPEED trades size for time, since this runs for up to 192 sections every reporting
        // interval.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(states);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(64);
            byte[] buf = new byte[1024];
            // finish() was called above, so deflate() drains the whole stream into the buffer 1024
            // bytes at a time until finished() turns true.
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } finally {
            deflater.end();
        }
    }

    /** The material tally behind a build, or {@code null} when none can be computed. */
    private static MaterialList materialsOf(LoadedSchematic loaded) {
        try {
            return DiffCache.materials(loaded);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Reverse-looks-up the loaded id behind one of our own placements. */
    private static Integer ownIdFor(Connection c, String placementKey) {
        for (var e : c.ownKeys.entrySet()) {
            if (e.getValue().equals(placementKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Puts one line in this player's chat, when a player is present. */
    private static void notice(String key, Object... args) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        BuildprintClient.VOICE.info(key, args).send();
    }

    /**
     * Routes client callbacks back onto this connection, on the client thread. Callbacks from a
     * client that has since been replaced are dropped.
     */
    private record Callbacks(Connection c, int gen) implements SyncClient.Listener {

        private void onClient(Runnable r) {
            Minecraft mc = Minecraft.getInstance();
            // Work arriving from a client that connectFresh has since replaced is dropped here, on
            // the client thread. This makes it safe against a reconnect that happens in between.
            Runnable guarded = () -> {
                if (c.generation != gen) {
                    return; // from a replaced client
                }
                r.run();
            };
            // Without a game instance the work runs on the calling thread.
            if (mc != null) {
                mc.execute(guarded);
            } else {
                guarded.run();
            }
        }

        @Override
        public void onJoined(String memberId, SyncApi.Session session,
                             List<SyncApi.RemotePlacement> initialPlacements) {
            onClient(() -> {
                c.memberId = memberId;
                c.session = session;
                c.members = session.members == null ? List.of() : session.members;
                c.statusKey = null;
                Map<String, Entry> reconciled = new LinkedHashMap<>();
                for (var remote : initialPlacements) {
                    // Existing entries are reused, so their bindings and versions survive a
                    // rejoin. Entries the relay no longer lists are dropped.
                    Entry existing = c.entries.get(remote.placementKey);
                    Entry entry = existing != null ? existing : new Entry();
                    entry.remote = remote;
                    reconciled.put(remote.placementKey, entry);
                }
                c.entries.clear();
                c.entries.putAll(reconciled);
                // Forget restored builds the session no longer holds.
                c.restoredOwn.keySet().retainAll(c.entries.keySet());
                // Sends from before this join will not be echoed to this client.
                c.swapsInFlight.clear();
                for (Entry e : c.entries.values()) {
                    // State and progress start over, so the relay gets a fresh baseline from this
                    // client.
                    e.stateSent.clear();
                    e.baselineDone = false;
                    e.statePulled = false;
                    e.lastProgress = null;
                    String key = e.remote.placementKey;
                    Integer own = ownIdFor(c, key);
                    if (own != null) {
                        e.loadedId = own;
                        // Own builds take the relay's swaps. applyRemoteSwaps tolerates a null
                        // build.
                        applyRemoteSwaps(c, e, SchematicManager.get(own));
                    } else if (e.loadedId >= 0) {
                        LoadedSchematic loaded = SchematicManager.get(e.loadedId);
                        if (loaded != null) {
                            applyRemoteSwaps(c, e, loaded);
                        }
                    }
                }
                // Bindings are settled first, then the queued shares are sent against the joined
                // session.
                rebind(c);
                // Share the builds queued while the session was being created.
                List<Integer> toShare = new ArrayList<>(c.pendingShares);
                // The queue is emptied before sharing, so a share that fails is not retried on the
                // next join.
                c.pendingShares.clear();
                for (int id : toShare) {
                    LoadedSchematic loaded = SchematicManager.get(id);
                    if (loaded != null) {
                        share(c, loaded);
                    }
                }
                refreshLocks();
                persist();
                // The first roster after joining is not news.
                c.rosterSeen = false;
                // Set from the join, so being an admin at join time is not announced as a
                // promotion.
                c.wasAdmin = c.isAdmin();
                Buildprint.LOGGER.info("BuildPrint: joined sync session {} ({} build(s), as {})",
                        c.label(), c.entries.size(), c.isOwner() ? "owner" : c.isAdmin() ? "admin" : "member");
                if (!c.announced) {
                    c.announced = true;
                    // A session we started gets the shareable summary instead.
                    if (c.startedHere) {
                        ShareLines.session(c);
                    } else {
                        notice(c.restored ? "buildprint.sync.notify.rejoined" : "buildprint.sync.notify.joined",
                                c.label(), c.entries.size());
                    }
                }
                offerElsewhere(c);
                changed();
            });
        }

        @Override
        public void onRefused(String code, String reason, String offered) {
            onClient(() -> {
                // The refused request will never be echoed.
                if (offered != null) {
                    c.swapsInFlight.remove(offered);
                }
                setLastError(reason);
                notice("buildprint.sync.notify.refused", c.label(), reason);
            });
        }

        @Override
        public void onPlacement(SyncApi.RemotePlacement remote) {
            onClient(() -> {
                var entry = c.entries.computeIfAbsent(remote.placementKey, k -> new Entry());
                // A file counts as changed only when an earlier record exists and its hash
                // differs. The first record never counts.
                boolean fileChanged = entry.remote != null
                        && !Objects.equals(entry.remote.schematicHash, remote.schematicHash);
                entry.remote = remote;
                // Our own build keeps its local transform. Only the binding, the version we sent
                // and the swaps are taken from the echo.
                Integer loadedId = ownIdFor(c, remote.placementKey);
                if (loadedId != null) {
                    // Our own build: record the binding and take only the swaps, not the transform.
                    entry.loadedId = loadedId;
                    // A version queued by sendPlacement before the entry existed is applied here.
                    Integer sent = c.pendingVersions.remove(remote.placementKey);
                    if (sent != null) {
                        entry.syncedVersion = sent;
                    }
                    applyRemoteSwaps(c, entry, SchematicManager.get(loadedId));
                    changed();
                    return;
                }
                // A different file replaces the loaded copy.
                if (fileChanged) {
                    // A new file means the loaded copy is removed and the entry resolves again
                    // from scratch.
                    if (entry.loadedId >= 0) {
                        SchematicManager.remove(entry.loadedId);
                    }
                    entry.loadedId = -1;
                    entry.unresolved = false;
                }
                if (entry.loadedId >= 0) {
                    LoadedSchematic loaded = SchematicManager.get(entry.loadedId);
                    if (loaded != null) {
                        applyTransform(c, loaded, remote);
                        applyRemoteSwaps(c, entry, loaded);
                        // The version after the host's transform is recorded, so sendMoves does
                        // not send the host's own move back.
                        entry.syncedVersion = loaded.placement().version();
                    } else {
                        entry.loadedId = -1; // it was removed locally - allow a fresh load
                    }
                }
                if (entry.loadedId < 0) {
                    resolve(c, entry);
                }
                offerElsewhere(c);
                changed();
            });
        }

        @Override
        public void onPlacementRemoved(String key, String removedByName) {
            onClient(() -> {
                var entry = c.entries.remove(key);
                c.syncedSwaps.remove(key);
                c.swapsInFlight.remove(key);
                // Our own build stays loaded and only stops being shared. A foreign build is
                // unloaded.
                Integer own = ownIdFor(c, key);
                if (own != null) {
                    c.ownKeys.remove(own);
                    c.ownHashes.remove(key);
                    c.restoredOwn.remove(key);
                    LoadedSchematic loaded = SchematicManager.get(own);
                    persist();
                    refreshLocks();
                    notice("buildprint.sync.notify.removed",
                            loaded != null ? loaded.displayName() : key, c.label());
                } else if (entry != null) {
                    LoadedSchematic loaded = entry.loadedId >= 0 ? SchematicManager.get(entry.loadedId) : null;
                    String name = loaded != null ? loaded.displayName()
                            : (entry.remote != null && entry.remote.name != null ? entry.remote.name : key);
                    if (entry.loadedId >= 0) {
                        SchematicManager.remove(entry.loadedId);
                    }
                    // Name who removed it when the relay says.
                    if (removedByName != null && !removedByName.isBlank()) {
                        notice("buildprint.sync.notify.removed_by", removedByName, name, c.label());
                    } else {
                        notice("buildprint.sync.notify.removed_foreign", name, c.label());
                    }
                }
                changed();
            });
        }

        @Override
        public void onProgress(String key, SyncApi.Progress progress, String progressBy) {
            onClient(() -> {
                Entry e = c.entries.get(key);
                if (e != null && e.remote != null) {
                    e.remote.progress = progress;
                    e.remote.progressBy = progressBy;
                    changed();
                }
            });
        }

        @Override
        public void onState(String key, List<SyncApi.Section> sections) {
            onClient(() -> takeState(c, key, sections));
        }

        @Override
        public void onMembers(List<SyncApi.Member> members) {
            onClient(() -> {
                // Compare against the players already known, so a rejoin does not announce everyone.
                int before = c.knownPlayers.size();
                if (c.rosterSeen) {
                    // Newcomers are announced only after the first roster, and only those not in
                    // knownPlayers.
                    for (var m : RosterNews.newcomers(members, c.memberId, c.knownPlayers)) {
                        notice("buildprint.sync.notify.member_joined", m.name, c.label());
                    }
                } else {
                    // The first roster is remembered, not announced.
                    RosterNews.rememberAll(members, c.knownPlayers);
                }
                if (c.knownPlayers.size() != before) {
                    persist();
                }
                c.rosterSeen = true;
                c.members = members;
                boolean admin = c.isAdmin();
                // Promotions only.
                if (admin && !c.wasAdmin) {
                    notice("buildprint.sync.notify.promoted", c.label());
                }
                c.wasAdmin = admin;
                // Locks follow admin rights, and those can change with every roster.
                refreshLocks();
                changed();
            });
        }

        @Override
        public void onSessionUpdated(SyncApi.Session session) {
            onClient(() -> {
                c.session = session;
                changed();
            });
        }

        @Override
        public void onClosed(String messageKey, boolean retrying) {
            onClient(() -> {
                c.statusKey = retrying ? "buildprint.sync.status.reconnecting" : messageKey;
                // While retrying, the connection and its builds are kept and only the status
                // changes.
                if (!retrying) {
                    // Give up on this session and surface the reason.
                    CONNECTIONS.remove(c.code);
                    // Foreign builds are unloaded and own builds stay, the same as leaving by
                    // choice.
                    unloadForeign(c);
                    refreshLocks();
                    persist(); // a session that no longer exists must not be restored next launch
                    // A missing session names its code in the error text. Other reasons show their
                    // translated message.
                    setLastError("buildprint.sync.error.no_session".equals(messageKey)
                            ? Component.translatable("buildprint.sync.error.no_session_code", c.code).getString()
                            : Component.translatable(messageKey).getString());
                    notice("buildprint.sync.notify.closed", c.label(), Component.translatable(messageKey));
                }
                changed();
            });
        }
    }
}

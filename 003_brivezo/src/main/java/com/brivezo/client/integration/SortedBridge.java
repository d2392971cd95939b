package com.brivezo.client.integration;

import com.telrario.common.api.SoftApi;
import com.telrario.common.config.Links;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/** Reads the Sorted mod's index and uses its request API. Every call goes through
 *  {@link SoftApi}: the mod is optional. */
public final class SortedBridge {
    private SortedBridge() {}

    /** Lookup scope passed to Sorted. */
    private static final String SCOPE = "WORLD";

    private static final SoftApi SORTED = SoftApi.of("sorted", "com.sorted.api.SortedLookup");
    private static final Method IS_AVAILABLE = SORTED.method("isAvailable");
    private static final Method IS_TRUSTWORTHY = SORTED.method("isTrustworthy");
    private static final Method INDEXED_CONTAINERS = SORTED.method("indexedContainers");
    private static final Method COUNT_ALL = SORTED.method("countAll", Collection.class, String.class);
    private static final Method LOCATE = SORTED.method("locate", String.class, String.class);
    private static final Method CONTENTS_AT = SORTED.method("contentsAt", String.class, long.class);
    private static final Method LAST_SEEN_AT = SORTED.method("lastSeenAt", String.class, long.class);
    private static final Method CLAIM_GLANCE = SORTED.method("claimGlance", String.class, String.class, Collection.class);

    /** Config toggles gating each kind of read. */
    private static final Links.Link COUNTS = link("chest_counts");
    private static final Links.Link LIGHTS = link("light_chests");
    private static final Links.Link CONTAINERS = link("containers");

    /**
     * Runs while the fields above are initialised, before the OWNER line is reached; it sees
     * "buildprint" only because OWNER is a compile-time constant. Computing OWNER at runtime would
     * make it null here. Ids come out as e.g. "sorted_chest_counts", with the key
     * "buildprint.config.option.sorted_chest_counts.desc".
     */
    private static Links.Link link(String id) {
        return Links.declare(OWNER, "sorted", "sorted_" + id, "buildprint.config.option.sorted_" + id, "buildprint.config.option.sorted_" + id + ".desc", true);
    }

    /**
     * Empty on purpose: calling it initialises the class, which declares the three links.
     */
    public static void declareLinks() {}

    private static boolean counts() {
        return COUNTS.on();
    }

    private static boolean lights() {
        return LIGHTS.on();
    }

    private static boolean containers() {
        return CONTAINERS.on();
    }

    public static boolean isAvailable() {
        return SORTED.call(IS_AVAILABLE, false);
    }

    public static boolean isTrustworthy() {
        return SORTED.call(IS_TRUSTWORTHY, false);
    }

    /** How many containers the index covers; zero when chest counts are off. */
    public static int indexedContainers() {
        if (!counts()) return 0;
        return (int) SORTED.call(INDEXED_CONTAINERS, 0);
    }

    /** Every indexed quantity at once, as item id → count; absent means none.
     *  Empty when chest counts are off. */
    public static Map<String, Integer> countAll(Collection<String> itemIds) {
        // Null or empty ids return without calling Sorted at all.
        if (itemIds == null || itemIds.isEmpty() || !counts()) return Map.of();
        Map<String, Integer> result = asCounts(SORTED.call(COUNT_ALL, null, itemIds, SCOPE));
        return result == null ? Map.of() : result;
    }

    /** What Sorted answers for where the item is, 0 if none. */
    public static int locate(String itemId) {
        if (itemId == null || !lights()) return 0;
        // The fallback 0 and Sorted's answer are unboxed through Integer, so the answer has to be
        // an Integer.
        return (int) SORTED.call(LOCATE, 0, itemId, SCOPE);
    }

    /** Sorted's slot protection API. */
    private static final SoftApi PROTECTION = SoftApi.of("sorted", "com.sorted.api.SortedProtection");
    private static final Method KEEPS = PROTECTION.method("keeps", int.class);

    /** Whether Sorted protects {@code inventorySlot}; false when it cannot be asked. */
    public static boolean keeps(int inventorySlot) {
        return PROTECTION.call(KEEPS, false, inventorySlot);
    }

    public static boolean isInstalled() {
        return SORTED.installed();
    }

    /** Whether the installed Sorted offers {@code claimGlance}. */
    public static boolean canClaimGlance() {
        return CLAIM_GLANCE != null;
    }

    /** Tells Sorted about container positions we looked at. */
    public static void claimGlance(String dimension, Collection<Long> positions) {
        SORTED.run(CLAIM_GLANCE, OWNER, dimension, positions);
    }

    /** The contents Sorted last saw at {@code pos}, item id → count, or {@code null}
     *  when it has none or the containers link is off. How old it is is
     *  {@link #lastSeenAt}. */
    public static Map<String, Integer> contentsAt(String dimension, long pos) {
        if (!containers()) return null;
        // Anything that is not a map, including the fallback null, comes back as null.
        return asCounts(SORTED.call(CONTENTS_AT, null, dimension, pos));
    }

    /** When those contents were last seen, 0 for none. */
    public static long lastSeenAt(String dimension, long pos) {
        if (!containers()) return 0L;
        // Unboxed through Long, so Sorted's answer and the fallback both have to be longs.
        return (long) SORTED.call(LAST_SEEN_AT, 0L, dimension, pos);
    }

    // ---- Request queue -------------------------------------------------

    private static final SoftApi REQUESTS = SoftApi.of("sorted", "com.sorted.api.SortedRequests");
    private static final Method REQ_AVAILABLE = REQUESTS.method("isAvailable");
    private static final Method REQ_PROBLEM = REQUESTS.method("problem", String.class);
    private static final Method REQ_TAKE = REQUESTS.method("take", String.class, Map.class);
    private static final Method REQ_PUT_AWAY = REQUESTS.method("putAway", String.class, Map.class);
    private static final Method REQ_RUNNING = REQUESTS.method("isRunning", String.class);
    private static final Method REQ_STOP = REQUESTS.method("stop", String.class);
    private static final Method REQ_MOVED = REQUESTS.method("moved", String.class);
    private static final Method REQ_RESULT = REQUESTS.method("result", String.class);

    /** Owner name sent with every request. */
    private static final String OWNER = "buildprint";

    /** Both take and put-away exist and the request service is available. */
    public static boolean canRequest() {
        // Availability is only asked once both request methods have been found.
        return REQ_TAKE != null && REQ_PUT_AWAY != null && REQUESTS.call(REQ_AVAILABLE, false);
    }

    /** Why a request of {@code kind} cannot run now, or {@code null}. */
    public static String requestProblem(String kind) {
        return (String) REQUESTS.call(REQ_PROBLEM, null, kind);
    }

    /** Asks Sorted to fetch the items; false when it refused or cannot be asked. */
    public static boolean take(Map<String, Integer> amounts) {
        // Our owner name ties this request to the later running, stop, moved and result calls,
        // which all ask with the same name.
        return REQUESTS.call(REQ_TAKE, false, OWNER, amounts);
    }

    /** Asks Sorted to store the items; false when it refused or cannot be asked. */
    public static boolean putAway(Map<String, Integer> amounts) {
        return REQUESTS.call(REQ_PUT_AWAY, false, OWNER, amounts);
    }

    public static boolean requestRunning() {
        return REQUESTS.call(REQ_RUNNING, false, OWNER);
    }

    public static boolean stopRequest() {
        return REQUESTS.call(REQ_STOP, false, OWNER);
    }

    /** Item id → quantity moved by our request; empty when unknown. */
    public static Map<String, Integer> moved() {
        Map<String, Integer> result = asCounts(REQUESTS.call(REQ_MOVED, null, OWNER));
        // A missing answer becomes an empty map, so callers never get null here.
        return result == null ? Map.of() : result;
    }

    /** How the last request ended, in Sorted's own words, or {@code null}. */
    public static String requestResult() {
        return (String) REQUESTS.call(REQ_RESULT, null, OWNER);
    }

    /** Anything other than a map is answered as nothing. */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> asCounts(Object result) {
        // Only the outer type is checked; keys and values are not, so a map of other types fails
        // only when an entry is read.
        return result instanceof Map<?, ?> map ? (Map<String, Integer>) map : null;
    }
}

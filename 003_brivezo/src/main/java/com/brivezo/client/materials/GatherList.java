package com.brivezo.client.materials;

import com.brivezo.schematic.compare.RawMaterials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state behind "what are we collecting": the open rows in order, the item
 * just picked up, the rows that were just covered, and what could be crafted.
 * None of this needs Minecraft.
 *
 * Rows keep the place they were first filed under, so the list doesn't
 * reshuffle as items are picked up. New rows are filed under the current
 * order, {@link #MOST_TO_PICK_UP} unless changed.
 */
public final class GatherList {

    /** One item to collect. */
    public record Row(
            /** What to pick up. */
            String id,
            /** How many the player is carrying already, up to {@code need}. */
            long have,
            /** How many the connected chests already hold. */
            long stored,
            /** The whole amount needed. */
            long need
    ) {
        /** Nothing more to pick up. */
        public boolean covered() {
            // have never exceeds need here, because update() clamps it to the owed count. So this
            // is true exactly when have equals need, and a row with need 0 is covered at once.
            return have >= need;
        }

        /** How many are neither carried nor in the chests. */
        public long left() {
            // Floored at zero, so full chests give no negative. Example: need 64, have 20, stored
            // 30 gives 14.
            return Math.max(0, need - have - stored);
        }

        /** How many still need picking up, whether from a chest or elsewhere. */
        public long toPickUp() {
            // Example: need 64, have 20 gives 44. Chest counts don't lower it.
            return Math.max(0, need - have);
        }

        /** How many of those can come from the connected chests. */
        public long fromChests() {
            // Example: stored 30 and 44 to pick up gives 30. Stored 100 gives 44.
            return Math.min(stored, toPickUp());
        }

        /** Not covered, but the chests hold all that is still missing. */
        public boolean inChests() {
            return !covered() && left() == 0;
        }
    }

    /**
     * What one pass over the inventory found.
     *
     * @param pickedUp    the row whose carried count grew the most since the
     *                    last pass while it was still short, or {@code null}
     * @param gathered    rows that became covered on this pass
     * @param allGathered true on the pass where no open row is missing
     *                    anything outside the chests any more, after something
     *                    came in
     * @param allCarried  true on the pass where the last open row became
     *                    covered
     * @param crafts      crafting steps from {@link RawMaterials#breakdown}
     * @param wanted      every item id counted toward a row on this pass
     * @param inHand      the row for the item in the player's hand, or
     *                    {@code null}
     */
    public record Update(List<Row> rows, Row pickedUp, List<Row> gathered, boolean allGathered,
                         boolean allCarried, List<RawMaterials.Craft> crafts,
                         Set<String> wanted, Row inHand) {

        /** Without a row for the held item. */
        public Update(List<Row> rows, Row pickedUp, List<Row> gathered, boolean allGathered,
                      boolean allCarried, List<RawMaterials.Craft> crafts,
                      Set<String> wanted) {
            // The held-item row is null.
            this(rows, pickedUp, gathered, allGathered, allCarried, crafts, wanted, null);
        }
    }

    /**
     * How much of one row's bar each colour should take, out of {@code width}
     * cells: what is carried, and what the chests add on top of that.
     */
    public static int[] bar(long have, long stored, long need, int width) {
        // A zero or negative need would divide by zero, and a non-positive width has no cells to
        // fill.
        if (need <= 0 || width <= 0) return new int[]{0, 0};
        // Both fractions are capped at 1.0 and negative counts are taken as 0. Example: width 10,
        // have 3, stored 4, need 8 gives round(3.75) = 4 here and round(8.75) = 9 below.
        int of = (int) Math.round(width * Math.min(1.0, (double) Math.max(0, have) / need));
        int and = (int) Math.round(width * Math.min(1.0, (double) (Math.max(0, have) + Math.max(0, stored)) / need));
        // The second cell count is the difference, so the two never add up past width. In the
        // example above they are 4 and 5.
        return new int[]{of, and - of};
    }

    /** The starting order: most still to pick up first. */
    public static final java.util.Comparator<Row> MOST_TO_PICK_UP =
            java.util.Comparator.comparingLong(Row::toPickUp).reversed();

    /** How new rows are ordered, from {@link #sortBy}. */
    private java.util.Comparator<Row> sort = MOST_TO_PICK_UP;
    /** What {@link #sort} was keyed to, so passing the same key again doesn't
     *  refile the rows. */
    private String sortKey = "";

    /** Where each row was filed; rows keep it until the filing is cleared. */
    private final java.util.Map<String, Integer> place = new java.util.HashMap<>();

    /** Last pass's inventory totals, for spotting what just grew. */
    private final java.util.Map<String, Long> lastHave = new java.util.HashMap<>();
    /** Last pass's chest totals, for spotting what just came in. */
    private final java.util.Map<String, Long> lastStored = new java.util.HashMap<>();
    /** Open rows still missing something outside the chests after the last pass. */
    private int lastOut;
    /** Open rows after the last pass. */
    private int lastOpen;

    /**
     * Counts what's carried and decides what to say about it.
     *
     * @param raw     how many of each item are still owed
     * @param carried how many of an id the player is carrying
     * @param chests  how many of an id the connected chests hold
     * @param native_ the recipe step that makes an id
     */
    public Update update(Map<String, ? extends Number> raw,
                          java.util.function.ToLongFunction<String> carried,
                          java.util.function.ToLongFunction<String> chests,
                          java.util.function.Function<String, RawMaterials.Step> native_) {
        return update(raw, carried, chests, native_, false);
    }

    /**
     * Counts what's carried and decides what to say about it.
     *
     * @param asBuilt list the owed items as they are rather than broken down
     */
    public Update update(Map<String, ? extends Number> raw,
                          java.util.function.ToLongFunction<String> carried,
                          java.util.function.ToLongFunction<String> chests,
                          java.util.function.Function<String, RawMaterials.Step> native_,
                          boolean asBuilt) {
        return update(raw, carried, chests, native_, asBuilt, id -> false);
    }

    /**
     * Counts what's carried and decides what to say about it.
     *
     * @param asBuilt list the owed items as they are rather than broken down
     * @param inHand  whether an id is the item in the player's hand
     */
    public Update update(Map<String, ? extends Number> raw,
                          java.util.function.ToLongFunction<String> carried,
                          java.util.function.ToLongFunction<String> chests,
                          java.util.function.Function<String, RawMaterials.Step> native_,
                          boolean asBuilt, java.util.function.Predicate<String> inHand) {
        // Break the owed items down into raw materials, collecting the crafts
        // on the way and what gets taken from stock.
        java.util.List<RawMaterials.Craft> crafts = new ArrayList<>();
        // Insertion order keeps the stock rows in the order breakdown reports them. That decides
        // ties for pickedUp and which row held() finds first.
        Map<String, Long> usage = new java.util.LinkedHashMap<>();
        List<RawMaterials.Raw> raws = RawMaterials.breakdown(
                raw,
                native_,
                id -> Math.max(0, carried.applyAsLong(id))
                        + Math.max(0, chests.applyAsLong(id)),
                crafts::add,
                RawMaterials.usage(raw, native_),
                usage::put);

        // As built, the owed items are listed as they are. Otherwise the
        // stock taken that isn't all carried yet, then the raw materials.
        List<RawMaterials.Raw> work = new ArrayList<>();
        if (asBuilt) {
            for (Map.Entry<String, ? extends Number> e : raw.entrySet()) {
                work.add(new RawMaterials.Raw(e.getKey(), e.getValue().longValue(), Map.of(), false));
            }
        } else {
            for (Map.Entry<String, Long> e : usage.entrySet()) {
                // Stock taken stays listed only while more is used than is carried. Example: 12
                // used and 12 carried drops the row.
                if (e.getValue() > Math.max(0, carried.applyAsLong(e.getKey()))) {
                    work.add(new RawMaterials.Raw(e.getKey(), e.getValue(), Map.of(), false));
                }
            }
            work.addAll(raws);
        }

        List<Row> open = new ArrayList<>();
        List<Row> gathered = new ArrayList<>();
        Map<String, Long> haveNow = new java.util.HashMap<>();
        Map<String, Long> storedNow = new java.util.HashMap<>();
        Row picked = null;
        long pickedGain = 0;
        List<Row> every = new ArrayList<>();
        boolean cameIn = false;

        for (RawMaterials.Raw r : work) {
            long have = Math.max(0, carried.applyAsLong(r.id()));
            // The row's have is clamped to the count, but haveNow keeps the full carried amount,
            // so gains are measured on real totals.
            Row row = new Row(r.id(), Math.min(have, r.count()),
                    Math.max(0, chests.applyAsLong(r.id())), r.count());
            haveNow.put(r.id(), have);
            storedNow.put(r.id(), row.stored());

            // Chest counts that grew count as something coming in.
            Long prevStored = lastStored.get(r.id());
            // An id with no earlier count never counts as coming in. The first pass after reset()
            // therefore reports nothing.
            if (prevStored != null && row.stored() > prevStored) cameIn = true;

            Long prev = lastHave.get(r.id());
            long gain = prev == null ? 0 : have - prev;
            // A gain counts as news only if the row was still short before it. Example: need 64
            // and 70 already carried gives no news.
            boolean news = gain > 0 && prev < r.count();
            if (gain > 0) {
                cameIn = true;
                // Strictly greater, so on equal gains the earlier row in work order stays picked.
                if (news && gain > pickedGain) {
                    picked = row;
                    pickedGain = gain;
                }
            }

            every.add(row);
            if (row.covered()) {
                // Only rows made covered by a gain on this pass are reported. Rows covered from
                // the start are not.
                if (news) gathered.add(row);
            } else {
                open.add(row);
            }
        }
        // Ids missing from this pass are forgotten, so if one returns its first pass shows no
        // gain.
        lastHave.clear();
        lastHave.putAll(haveNow);
        lastStored.clear();
        lastStored.putAll(storedNow);

        // New rows are filed once under the current order; filed rows keep
        // their place.
        List<Row> fresh = new ArrayList<>();
        for (Row row : open) {
            // Only open rows are filed. A row that closes keeps its entry, so if it reopens it
            // goes back to its old place.
            if (!place.containsKey(row.id())) fresh.add(row);
        }
        // The id tiebreak makes the filing independent of work order.
        fresh.sort(sort.thenComparing(Row::id));
        // Each put adds a new key, so the size is the next free place. Example: with 3 filed, the
        // next row gets 3.
        for (Row row : fresh) place.put(row.id(), place.size());
        open.sort(java.util.Comparator.comparingInt(row -> place.get(row.id())));

        int out = 0;
        for (Row row : open) if (row.left() > 0) out++;
        // This fires only on the change: the last pass had rows missing something, none do now,
        // and something came in. After reset() lastOut is 0, so it can't fire on the first pass.
        boolean all = out == 0 && cameIn && lastOut > 0;
        // This fires only on the pass where the last open rows closed through a gain.
        boolean carriedAll = open.isEmpty() && !gathered.isEmpty() && lastOpen > 0;
        lastOut = out;
        lastOpen = open.size();

        // wanted holds every id in work, covered rows included.
        return new Update(List.copyOf(open), picked, List.copyOf(gathered), all, carriedAll,
                List.copyOf(crafts), Set.copyOf(haveNow.keySet()),
                held(raw, carried, chests, native_, every, inHand));
    }

    /**
     * The row for the item in the player's hand: an owed item held as it is,
     * else a row for the held item, else a row whose recipe path contains it,
     * else the first row on the path of an owed item that contains it; or
     * {@code null}.
     */
    private static Row held(Map<String, ? extends Number> raw,
                            java.util.function.ToLongFunction<String> carried,
                            java.util.function.ToLongFunction<String> chests,
                            java.util.function.Function<String, RawMaterials.Step> native_,
                            List<Row> rows,
                            java.util.function.Predicate<String> inHand) {
        // An owed item held as it is wins even when the list shows it broken down. Owed counts of
        // zero or less are skipped.
        for (Map.Entry<String, ? extends Number> e : raw.entrySet()) {
            long n = e.getValue().longValue();
            if (n <= 0 || !inHand.test(e.getKey())) continue;
            return new Row(e.getKey(),
                    Math.min(Math.max(0, carried.applyAsLong(e.getKey())), n),
                    Math.max(0, chests.applyAsLong(e.getKey())), n);
        }

        // rows is every row in work order, covered ones included.
        for (Row r : rows) {
            if (inHand.test(r.id())) return r;
        }

        for (Row r : rows) {
            for (String on : RawMaterials.along(r.id(), native_)) {
                if (inHand.test(on)) return r;
            }
        }

        for (String product : raw.keySet()) {
            Set<String> way = RawMaterials.along(product, native_);
            if (way.stream().noneMatch(inHand)) continue;
            for (Row r : rows) {
                if (way.contains(r.id())) return r;
            }
        }
        return null;
    }

    /**
     * A craft the player can do with what they carry.
     *
     * @param make how many of {@code product} it makes
     * @param from the item to put in
     * @param uses how much of it that needs (item total, not batches)
     * @param also other ingredients it uses up, as item totals
     */
    public record Hint(String product, long make, String from, long uses,
                       List<RawMaterials.Part> also) {
        /** Without other ingredients. */
        public Hint(String product, long make, String from, long uses) {
            this(product, make, from, uses, List.of());
        }
    }

    /** Which of the crafts made through {@code via} can be done with what's carried. */
    public static List<Hint> hints(List<RawMaterials.Craft> crafts,
                                   java.util.function.ToLongFunction<String> carried,
                                   java.util.Set<RawMaterials.Via> via) {
        List<Hint> res = new ArrayList<>();
        for (RawMaterials.Craft c : crafts) {
            RawMaterials.Step step = c.step();
            if (!via.contains(step.via())) continue;
            long batches = c.batches();
            // Only as many batches as the carried ingredients allow.
            for (RawMaterials.Part p : step.ingredients()) {
                // Integer division floors. Example: 4 per batch with 10 carried allows 2 batches.
                batches = Math.min(batches, Math.max(0, carried.applyAsLong(p.id())) / p.count());
            }
            if (batches == 0) continue;
            // Other ingredients, scaled to the same batches.
            List<RawMaterials.Part> also = new ArrayList<>();
            for (RawMaterials.Part p : step.also()) {
                // The count is capped at Integer.MAX_VALUE before the int cast. Example: 3 batches
                // of 2 gives 6.
                also.add(new RawMaterials.Part(p.id(), (int) Math.min(Integer.MAX_VALUE, batches * p.count())));
            }
            // Output is capped at what the craft is for. Example: 4 per batch times 3 batches is
            // 12, but a craft count of 10 gives 10.
            res.add(new Hint(c.product(), Math.min(c.count(), batches * step.out()),
                    step.from(), batches * step.in(), List.copyOf(also)));
        }
        return res;
    }

    /**
     * Sets the order new rows are filed under. A new key refiles every row;
     * the same key again changes nothing.
     */
    public void sortBy(String id, java.util.Comparator<Row> by) {
        // This returns before clearing place, so the filing stays put.
        if (id.equals(sortKey)) return;
        sortKey = id;
        sort = by;
        // With place empty, every open row is filed again under the new order on the next pass.
        place.clear();
    }

    /** Refiles every row under the current order on the next pass. */
    public void resort() {
        place.clear();
    }

    /** Forgets the filing and the last counts, so the next pass can't see
     *  anything as picked up. */
    public void reset() {
        // With the last counts gone, the next pass sees no gains. With lastOut and lastOpen at 0,
        // neither all-flag can fire on it.
        place.clear();
        lastHave.clear();
        lastStored.clear();
        lastOut = 0;
        lastOpen = 0;
    }
}

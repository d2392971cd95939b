package com.brivezo.schematic.compare;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.ObjLongConsumer;
import java.util.function.ToLongFunction;

/**
 * Crafting backwards: from the items needed down to the raw materials they
 * are made from.
 *
 * Every recipe is an edge {@code from -> product} with an amount
 * {@code in -> out}. Ratios are kept as reduced fractions, and crafts are
 * counted in whole batches: an order for N items needs ceil(N/out) batches
 * of {@code in} units each.
 */
public final class RawMaterials {
    private RawMaterials() {
    }

    /**
     * One product's recipe: {@code out} items need {@code in} units of
     * {@code from}. {@code also} holds further ingredients, each
     * {@code count} units per craft. {@code fromAny} makes {@code from}
     * itself a pick: any of those items works.
     */
    public record Step(String from, int in, int out, boolean estimate, Via via, String source, List<Part> also,
                       List<String> fromAny) {
        public Step {
            if (in <= 0 || out <= 0) {
                throw new IllegalArgumentException("in and out must be positive");
            }
            // Only this canonical constructor takes estimate and via separately. The other
            // constructors derive estimate from via.
            via = via != null ? via : (estimate ? Via.ESTIMATE : Via.CRAFTING);
            also = also == null ? List.of() : List.copyOf(also);
            fromAny = fromAny == null ? List.of() : List.copyOf(fromAny);
        }

        /** A plain crafting step with a single ingredient. */
        public Step(String from, int in, int out) {
            this(from, in, out, false, Via.CRAFTING, null, List.of(), List.of());
        }

        /** A crafting step, optionally marked as an estimate. */
        public Step(String from, int in, int out, boolean estimate) {
            this(from, in, out, estimate, estimate ? Via.ESTIMATE : Via.CRAFTING, null, List.of(), List.of());
        }

        /** No extra ingredients. */
        public Step(String from, int in, int out, Via via, String source) {
            this(from, in, out, via == Via.ESTIMATE, via, source, List.of(), List.of());
        }

        /** Everything but alternative inputs. */
        public Step(String from, int in, int out, Via via, String source, List<Part> also) {
            this(from, in, out, via == Via.ESTIMATE, via, source, also, List.of());
        }

        /** Everything, with the estimate flag taken from {@code via}. */
        public Step(String from, int in, int out, Via via, String source, List<Part> also, List<String> fromAny) {
            this(from, in, out, via == Via.ESTIMATE, via, source, also, fromAny);
        }

        /** Input units per unit of the product. */
        public double ratio() {
            // For example, in 9 and out 4 give 2.25.
            return (double) in / out;
        }

        /**
         * All ingredients: the main input first, then the extra ones.
         */
        public List<Part> ingredients() {
            if (also.isEmpty()) return List.of(new Part(from, in, fromAny));
            List<Part> all = new ArrayList<>(also.size() + 1);
            all.add(new Part(from, in, fromAny));
            all.addAll(also);
            return all;
        }

        /** Whether any input slot holds a pick of itemIds instead of one id. */
        public boolean anyOf() {
            if (!fromAny.isEmpty()) return true;
            for (Part p : also) if (p.any()) return true;
            return false;
        }

        /**
         * A closed step: every pick replaced by the item of its option set
         * with the highest total use.
         */
        public Step resolve(Map<String, Long> use) {
            if (!anyOf()) return this;
            List<Part> resolved = new ArrayList<>(also.size());
            for (Part p : also) resolved.add(new Part(p.pick(use), p.count()));
            String base = new Part(from, in, fromAny).pick(use);
            // The resolved step has no picks left, so pick slots in its ingredients are single ids
            // from here on.
            return new Step(base, in, out, estimate, via, source, resolved, List.of());
        }
    }

    /**
     * How a product is made. {@code ESTIMATE} marks a recipe whose ratio is
     * only a guess.
     */
    public enum Via {
        STONECUTTER, CRAFTING, ESTIMATE, SMELTING, LOOM
    }

    /**
     * One input slot: {@code count} units of {@code id}, or of the member of
     * {@code anyOf} with the highest total use when any item of the set
     * works.
     */
    public record Part(String id, int count, List<String> anyOf) {
        public Part {
            if (count <= 0) throw new IllegalArgumentException("count must be positive");
            anyOf = anyOf == null ? List.of() : List.copyOf(anyOf);
        }

        public Part(String id, int count) {
            this(id, count, List.of());
        }

        public boolean any() {
            return !anyOf.isEmpty();
        }

        /** The concrete item to count: most-used member of anyOf, else id. */
        public String pick(Map<String, Long> use) {
            String best = id;
            long top = 0;
            for (String m : anyOf) {
                long n = use.getOrDefault(m, 0L);
                // A member replaces id only with strictly more use, so ties go to the earlier
                // member. When no member has any use, id itself is kept.
                if (n > top) {
                    best = m;
                    top = n;
                }
            }
            return best;
        }

        /** Every id the part may stand for: anyOf, or just its own id. */
        public List<String> options() {
            return anyOf.isEmpty() ? List.of(id) : anyOf;
        }
    }

    /**
     * Per item, the demand summed through all recipes, rounded up.
     * {@code recipes} answers a product with its step, or null for items
     * that count as raw.
     */
    public static Map<String, Long> usage(Map<String, ? extends Number> required,
                                          Function<String, Step> recipes) {
        Map<String, Double> use = new HashMap<>();
        for (var e : required.entrySet()) {
            double n = e.getValue().doubleValue();
            if (n > 0) use(e.getKey(), n, recipes, use, 0);
        }
        Map<String, Long> out = new HashMap<>();
        // Rounding up happens once per item, over its whole summed demand.
        use.forEach((k, v) -> out.put(k, (long) Math.ceil(v)));
        return out;
    }

    private static void use(String id, double n, Function<String, Step> recipes,
                            Map<String, Double> use, int depth) {
        use.merge(id, n, Double::sum);
        // Past depth 16 an item still collects demand, but its recipe is not followed. This bounds
        // cycles.
        Step s = depth > 16 ? null : recipes.apply(id);
        // Pick slots and ingredients that are the product itself are not
        // followed further.
        if (s == null) return;
        for (Part p : s.ingredients()) {
            if (p.any() || p.id().equals(id)) continue;
            // The demand stays fractional, with no rounding to batches. For example, 3 items made
            // 4 per 1 input give 0.75, and the rounding up happens once at the end.
            use(p.id(), n * p.count() / s.out(), recipes, use, depth + 1);
        }
    }

    /** How a product turns into a raw material. */
    public record Chain(String raw, double perItem, List<Step> steps, long in, long out) {
        /** Raw units needed for {@code count} items, rounded up. */
        public long rawFor(long count) {
            // The small tolerance stops a product that lands a hair above a whole number, such as
            // 3 × (1/3), from rounding up one too many.
            return (long) Math.ceil(count * perItem - 1e-9);
        }
    }

    /**
     * Follow a single product down to the end of the chain by its main
     * input, with the per-item ratio multiplied along the way. The ratio
     * stays the reduced fraction {@code in/out} of all steps, so rounding
     * happens once, over the real total.
     */
    public static Chain chain(String product, Function<String, Step> recipes) {
        List<Step> steps = new ArrayList<>();
        String id = product;
        long in = 1, out = 1;
        // The graph can contain cycles; stop on whatever is reached twice.
        Set<String> seen = new HashSet<>();
        Step s;
        // The loop stops on a missing recipe, on a step made from its own product, or on an id
        // reached a second time. The id it stops at is reported as the raw material.
        while ((s = recipes.apply(id)) != null && !s.from().equals(id) && seen.add(id)) {
            steps.add(s);
            // The fraction is reduced after every step. For example, a step using 1 B per 4 A and
            // then 9 C per 1 B gives 9/4. rawFor(10) is then ceil(22.5) = 23.
            long[] f = reduce(in * s.in(), out * s.out());
            in = f[0];
            out = f[1];
            id = s.from();
        }
        return new Chain(id, (double) in / out, List.copyOf(steps), in, out);
    }

    /**
     * The amount of {@code raw} per product, summed over every ingredient
     * that leads down to it. Steps come back root first.
     */
    public static Chain chain(String product, String raw,
                              Function<String, Step> recipes) {
        List<Step> steps = new ArrayList<>();
        long[] f = amount(product, raw, recipes, steps, new HashSet<>());
        // A product that never reaches raw gets amount 0/1, which keeps the ratio free of division
        // by zero.
        if (f == null) return new Chain(raw, 0, List.of(), 0, 1);
        return new Chain(raw, (double) f[0] / f[1], List.copyOf(steps), f[0], f[1]);
    }

    private static long[] amount(String id, String raw, Function<String, Step> recipes,
                                 List<Step> steps, Set<String> path) {
        if (id.equals(raw)) return new long[]{1, 1};
        Step s = path.size() > 16 ? null : recipes.apply(id);
        // Returns null when the id has no recipe or is already on the current path.
        if (s == null || !path.add(id)) return null;
        // Slots with several options contribute the first option that
        // reaches down to raw.
        long[] sum = null;
        for (Part p : s.ingredients()) {
            long[] a = null;
            for (String option : p.options()) {
                a = amount(option, raw, recipes, steps, path);
                if (a != null) break;
            }
            if (a != null) {
                // This term is raw units per one product: the option's own fraction times count,
                // over out.
                long[] term = reduce(a[0] * p.count(), a[1] * s.out());
                sum = sum == null ? term
                        : reduce(sum[0] * term[1] + term[0] * sum[1], sum[1] * term[1]);
            }
        }
        // The id is removed from the path once it is done, so sibling branches can still pass
        // through it. Only a cycle on the current path is cut.
        path.remove(id);
        // The step is added after its ingredients, but at the front, so parents come before the
        // steps below them.
        if (sum != null && !steps.contains(s)) steps.add(0, s);
        return sum;
    }

    private static long[] reduce(long in, long out) {
        long g = BigInteger.valueOf(in).gcd(BigInteger.valueOf(out)).longValue();
        // gcd(0, 0) is 0, so a zero pair is returned unreduced rather than divided by zero.
        return g <= 1 ? new long[]{in, out} : new long[]{in / g, out / g};
    }

    /**
     * Every item reachable from {@code product} through its recipes, the
     * product first. Bounded in size.
     */
    public static Set<String> along(String product, Function<String, Step> recipes) {
        Set<String> seen = new LinkedHashSet<>();
        ArrayDeque<String> todo = new ArrayDeque<>(List.of(product));
        // Pop takes from the head and addAll appends to the tail, so this is breadth-first. It
        // stops once 256 items have been seen.
        while (!todo.isEmpty() && seen.size() < 256) {
            String id = todo.pop();
            if (!seen.add(id)) continue;
            Step s = recipes.apply(id);
            if (s == null) continue;
            // Every option of a pick slot counts as reachable.
            for (Part p : s.ingredients()) todo.addAll(p.options());
        }
        return seen;
    }

    public record Raw(String id, long count, Map<String, Long> madeInto, boolean estimate) {
    }

    /**
     * Break the required items down to raw materials, with nothing on hand.
     */
    public static List<Raw> breakdown(Map<String, ? extends Number> required,
                                      Function<String, Step> recipes) {
        return breakdown(required, recipes, id -> 0, c -> {});
    }

    /**
     * One craft to perform: which product, how many items, the step that
     * makes it, and how many input units it uses.
     */
    public record Craft(String product, long count, Step step, long uses) {
        public String from() {
            return step.from();
        }

        public long batches() {
            // This is ceiling division. For example, count 10 with out 4 gives 3 batches.
            return (count + step.out() - 1) / step.out();
        }
    }

    /**
     * Like {@link #breakdown(Map, Function)}, but intermediate products on
     * hand are taken instead of crafted, and every craft is reported to
     * {@code crafts}. Picks are resolved by the total usage of the
     * required items.
     */
    public static List<Raw> breakdown(Map<String, ? extends Number> required,
                                      Function<String, Step> recipes,
                                      ToLongFunction<String> onHand,
                                      Consumer<Craft> crafts) {
        return breakdown(required, recipes, onHand, crafts, usage(required, recipes));
    }

    /**
     * As {@link #breakdown(Map, Function, ToLongFunction, Consumer)}, but
     * with a caller-supplied usage for resolving picks.
     */
    public static List<Raw> breakdown(Map<String, ? extends Number> required,
                                      Function<String, Step> recipes,
                                      ToLongFunction<String> onHand,
                                      Consumer<Craft> crafts,
                                      Map<String, Long> use) {
        return breakdown(required, recipes, onHand, crafts, use, (id, n) -> {});
    }

    /**
     * As {@link #breakdown(Map, Function, ToLongFunction, Consumer, Map)},
     * and {@code took} is told how much of each product was taken from
     * {@code onHand}.
     */
    public static List<Raw> breakdown(Map<String, ? extends Number> required,
                                      Function<String, Step> unresolved,
                                      ToLongFunction<String> onHand,
                                      Consumer<Craft> crafts,
                                      Map<String, Long> use,
                                      ObjLongConsumer<String> took) {
        // Resolve every pick once so the walks below see single ingredients.
        Map<String, Optional<Step>> settled = new HashMap<>();
        // The Optional lets a missing recipe be cached as well, because computeIfAbsent stores
        // nothing for a null result. Each product is therefore resolved once, against the same
        // usage.
        Function<String, Step> recipes = id -> settled.computeIfAbsent(
                id, k -> Optional.ofNullable(unresolved.apply(k)).map(s -> s.resolve(use))).orElse(null);

        // Depth: raw items are 0, a product is one more than its deepest
        // ingredient. Processing deepest first collects all demand on an
        // item before it is crafted.
        Map<String, Integer> depth = new HashMap<>();
        Map<String, Long> demand = new LinkedHashMap<>();
        // Which required items each demand ends up in, for "made into".
        Map<String, Map<String, Long>> into = new HashMap<>();
        // Ingredients of an estimated step are estimates too.
        Map<String, Boolean> estimated = new HashMap<>();
        for (var e : required.entrySet()) {
            // Fractional amounts are truncated, and amounts of zero or less are ignored.
            long n = e.getValue().longValue();
            if (n <= 0) continue;
            demand.merge(e.getKey(), n, Long::sum);
            into.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).merge(e.getKey(), n, Long::sum);
        }
        for (String id : new ArrayList<>(demand.keySet())) depthOf(id, recipes, depth, 0);
        List<String> order = new ArrayList<>(depth.keySet());
        // An item depends only on items of lower depth, so items of equal depth can be processed
        // in any order.
        order.sort((a, b) -> Integer.compare(depth.get(b), depth.get(a)));

        for (String id : order) {
            Step s = recipes.apply(id);
            Long d = demand.get(id);
            // Depth 0 means no recipe was followed, which includes items cut off by the depth
            // guard. Such items stay as raw demand.
            if (s == null || d == null || d <= 0 || depth.get(id) == 0) continue;
            // Take what is on hand; the rest gets crafted.
            long have = Math.min(d, Math.max(0, onHand.applyAsLong(id)));
            if (have > 0) took.accept(id, have);
            if ((d -= have) == 0) {
                demand.remove(id);
                into.remove(id);
                continue;
            }
            // Ingredients are charged in whole batches. For example, 10 items with out 4 and in 1
            // give 3 batches and 3 uses.
            long batches = (d + s.out() - 1) / s.out();
            long uses = batches * s.in();
            crafts.accept(new Craft(id, d, s, uses));
            demand.remove(id);
            Map<String, Long> carried = into.remove(id);
            boolean est = s.estimate() || estimated.getOrDefault(id, false);
            for (Part p : s.ingredients()) {
                demand.merge(p.id(), batches * p.count(), Long::sum);
                Map<String, Long> target = into.computeIfAbsent(p.id(), k -> new LinkedHashMap<>());
                // Each ingredient inherits the required items and counts that led to its product.
                // The counts are the original required amounts, not scaled by the recipe.
                if (carried != null) carried.forEach((k, v) -> target.merge(k, v, Long::sum));
                if (est) estimated.put(p.id(), true);
            }
        }
        List<Raw> out = new ArrayList<>();
        for (var e : demand.entrySet()) {
            if (e.getValue() <= 0) continue;
            out.add(new Raw(e.getKey(), e.getValue(), into.getOrDefault(e.getKey(), Map.of()),
                    estimated.getOrDefault(e.getKey(), false)));
        }
        // List.sort is stable, so equal counts keep the order in which the demand was first added.
        out.sort((a, b) -> Long.compare(b.count(), a.count()));
        return out;
    }

    public record Line(String id, long required, long placed, long owed, Map<String, Long> madeInto, boolean estimate) {
    }

    /**
     * Per raw material: the total required, the part covered by placed
     * blocks, and how much of the rest is owed.
     */
    public static List<Line> lines(Map<String, ? extends Number> required,
                                   Map<String, ? extends Number> placed,
                                   Map<String, ? extends Number> owed,
                                   Function<String, Step> recipes) {
        Map<String, Long> notPlaced = new HashMap<>();
        for (var e : required.entrySet()) {
            Number p = placed.get(e.getKey());
            // Placed blocks count only up to the required amount. Items placed beyond it add
            // nothing.
            long n = e.getValue().longValue() - (p == null ? 0 : p.longValue());
            if (n > 0) notPlaced.put(e.getKey(), n);
        }
        Map<String, Long> owedRaw = new HashMap<>();
        Map<String, Long> notPlacedRaw = new HashMap<>();
        // All breakdowns share one usage, so picks resolve the same way.
        Map<String, Long> use = usage(required, recipes);
        for (Raw r : breakdown(owed, recipes, id -> 0, c -> {}, use)) owedRaw.put(r.id(), r.count());
        for (Raw r : breakdown(notPlaced, recipes, id -> 0, c -> {}, use)) notPlacedRaw.put(r.id(), r.count());
        List<Line> out = new ArrayList<>();
        for (Raw r : breakdown(required, recipes, id -> 0, c -> {}, use)) {
            long req = r.count();
            // For example, 64 required with 40 still unplaced gives placed 24. An owed amount of
            // 50 is then clamped to the 40 left.
            long left = Math.min(req, notPlacedRaw.getOrDefault(r.id(), 0L));
            long o = Math.min(left, owedRaw.getOrDefault(r.id(), 0L));
            out.add(new Line(r.id(), req, req - left, o, r.madeInto(), r.estimate()));
        }
        return out;
    }

    /**
     * What the products on hand cover: per raw material, the difference
     * between the breakdowns without and with {@code onHand}. Only positive
     * differences are listed.
     */
    public static Map<String, Long> coveredByMade(Map<String, ? extends Number> owed,
                                                  Function<String, Step> recipes,
                                                  ToLongFunction<String> onHand,
                                                  Map<String, Long> use) {
        Map<String, Long> with = new HashMap<>();
        for (Raw r : breakdown(owed, recipes, onHand, c -> {}, use)) with.put(r.id(), r.count());
        Map<String, Long> out = new HashMap<>();
        for (Raw r : breakdown(owed, recipes, id -> 0, c -> {}, use)) {
            // Raw materials that appear only with onHand, or that do not go down, are left out.
            long covered = r.count() - with.getOrDefault(r.id(), 0L);
            if (covered > 0) out.put(r.id(), covered);
        }
        return out;
    }

    private static int depthOf(String id, Function<String, Step> recipes,
                               Map<String, Integer> depth, int guard) {
        Integer known = depth.get(id);
        if (known != null) return known;
        // Past guard 16, or when depth is reached again through a cycle before it was stored, the
        // item counts as raw with depth 0.
        Step s = guard > 16 ? null : recipes.apply(id);
        int d = 0;
        if (s != null) {
            // After resolve there are no picks, so p.id() is the concrete ingredient. A
            // self-ingredient would add nothing but recursion.
            for (Part p : s.ingredients()) if (!p.id().equals(id)) {
                d = Math.max(d, 1 + depthOf(p.id(), recipes, depth, guard + 1));
            }
        }
        depth.put(id, d);
        return d;
    }

    /** How amounts are displayed. */
    public enum Unit {
        ITEMS, STACKS, BOXES
    }

    /**
     * An amount as shulker boxes, stacks and leftover items, depending on
     * {@code unit}. The given functions word boxes and stacks; the leftovers
     * stay plain numbers.
     */
    public static String amount(long count, int maxStack, Unit unit,
                                LongFunction<String> boxes,
                                LongFunction<String> stacks) {
        long[] s = split(count, maxStack, unit);
        List<String> parts = new ArrayList<>(3);
        if (s[0] > 0) parts.add(boxes.apply(s[0]));
        if (s[1] > 0) parts.add(stacks.apply(s[1]));
        // A zero amount still shows as a number.
        if (s[2] > 0 || parts.isEmpty()) parts.add(String.format(Locale.ROOT, "%,d", s[2]));
        return String.join(" + ", parts);
    }

    /** Splits count into boxes, stacks and leftover items. */
    public static long[] split(long count, int maxStack, Unit unit) {
        // A maxStack below 1 is treated as 1, so the divisions below never divide by zero.
        int max = Math.max(1, maxStack);
        return switch (unit) {
            case ITEMS -> new long[]{0, 0, count};
            case STACKS -> new long[]{0, count / max, count % max};
            case BOXES -> {
                // One box holds 27 stacks. For example, 1000 items with stacks of 64 give 0 boxes,
                // 15 stacks and 40 items.
                long perBox = 27L * max;
                long boxes = count / perBox;
                long rest = count % perBox;
                yield new long[]{boxes, rest / max, rest % max};
            }
        };
    }
}

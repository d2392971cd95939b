package com.brivezo.schematic.compare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks, per product, the cheapest of its possible recipes and merges the
 * result with the built-in steps.
 */
public final class RecipeRatios {
    private RecipeRatios() {
    }

    /**
     * One possible recipe for {@code product}. {@code items} marks item-only
     * recipes; a product that has one without extra ingredients takes only
     * item-only recipes.
     */
    public record Option(String product, String from, int in, int out,
                         RawMaterials.Via via, String source, List<RawMaterials.Part> also,
                         boolean items, List<String> fromAny) {
        public Option {
            if (in <= 0 || out <= 0) throw new IllegalArgumentException("in and out must be positive");
            also = also == null ? List.of() : List.copyOf(also);
            fromAny = fromAny == null ? List.of() : List.copyOf(fromAny);
        }

        /** An option without alternative inputs. */
        public Option(String product, String from, int in, int out,
                      RawMaterials.Via via, String source, List<RawMaterials.Part> also, boolean items) {
            this(product, from, in, out, via, source, also, items, List.of());
        }

        /** A single-ingredient option. */
        public Option(String product, String from, int in, int out,
                      RawMaterials.Via via, String source) {
            this(product, from, in, out, via, source, List.of(), false, List.of());
        }

        RawMaterials.Step step() {
            return new RawMaterials.Step(from, in, out, via, source, also, fromAny);
        }

        /**
         * Input units per product, including the extra ingredients.
         */
        double cost() {
            // For example, in 3 plus extra counts 1 and 2, with out 4, gives a cost of 1.5. A pick
            // slot counts by its count, whichever item fills it.
            int sum = in;
            for (RawMaterials.Part p : also) sum += p.count();
            return (double) sum / out;
        }

        List<RawMaterials.Part> parts() {
            return step().ingredients();
        }

        boolean uses(String id) {
            for (RawMaterials.Part p : parts()) if (p.options().contains(id)) return true;
            return false;
        }

        /** Whether there are extra ingredients or pick slots. */
        boolean mixed() {
            return !also.isEmpty() || step().anyOf();
        }

        /**
         * Whether the options of a pick slot share the end of the product's
         * name (at least three characters), so that the step only changes
         * the colour, e.g. any wool into red wool.
         */
        boolean recolors() {
            String own = path(product);
            for (RawMaterials.Part p : parts()) if (p.any()) {
                String end = own;
                // For example, red_wool against white_wool and black_wool gives "_wool". The
                // trimming below cuts it to "wool", which starts after an underscore and is long
                // enough to count.
                for (String m : p.anyOf()) end = commonEnd(end, path(m));
                // The common end must start at a word boundary of the
                // product's name.
                while (!end.isEmpty() && end.length() < own.length()
                        && own.charAt(own.length() - end.length() - 1) != '_') {
                    end = end.substring(1);
                }
                if (end.length() >= 3) return true;
            }
            return false;
        }

        private static String path(String id) {
            // Without a colon, indexOf gives -1 and the whole id is kept.
            return id.substring(id.indexOf(':') + 1);
        }

        private static String commonEnd(String a, String b) {
            int n = 0;
            while (n < a.length() && n < b.length()
                    && a.charAt(a.length() - 1 - n) == b.charAt(b.length() - 1 - n)) n++;
            return a.substring(a.length() - n);
        }
    }

    /**
     * Merge the builtins with the options: per product the cheapest option
     * that does not loop wins. Ties go to the stonecutter, then crafting,
     * then the builtin's own input, then the input id.
     */
    public static Map<String, RawMaterials.Step> cheapest(List<Option> options,
                                                          Map<String, RawMaterials.Step> builtins) {
        // Items that builtin steps are made from.
        Set<String> froms = new HashSet<>();
        for (RawMaterials.Step s : builtins.values()) froms.add(s.from());
        // Single-ingredient pairs, to spot conversions that go both ways.
        Set<String> unmixed = new HashSet<>();
        // The key is product<from, which lets the reverse pair be looked up by swapping the two
        // sides.
        for (Option o : options) if (!o.mixed()) unmixed.add(o.product() + "<" + o.from());
        // Products with a plain item-only option.
        Set<String> weak = new HashSet<>();
        for (Option o : options) if (o.items() && !o.mixed()) weak.add(o.product());
        Map<String, List<Option>> by = new HashMap<>();
        for (Option c : options) {
            // Options that use their own product or only recolour never count.
            if (c.uses(c.product()) || c.recolors()) continue;
            // A product with a plain item-only option ignores all of its other kinds of options.
            if (weak.contains(c.product()) && !c.items()) continue;
            // Items that builtins are made from, without a builtin of their
            // own, only take item-only or smelting options.
            if (froms.contains(c.product()) && !builtins.containsKey(c.product()) && !c.items()
                    && c.via() != RawMaterials.Via.SMELTING) continue;
            // A product with a builtin only takes single-ingredient options with no picks.
            if (builtins.containsKey(c.product()) && c.mixed()) continue;
            // Of a conversion that goes both ways, the direction that yields
            // more than it takes is dropped.
            if (!c.mixed() && c.in() < c.out() && unmixed.contains(c.from() + "<" + c.product())) continue;
            by.computeIfAbsent(c.product(), k -> new ArrayList<>()).add(c);
        }
        Map<String, RawMaterials.Step> out = new HashMap<>(builtins);
        // Products are handled in id order, so the result does not depend
        // on map order.
        List<String> order = new ArrayList<>(by.keySet());
        order.sort(null);
        for (String id : order) {
            RawMaterials.Step builtin = builtins.get(id);
            String natural = builtin == null ? null : builtin.from();
            List<Option> candidates = by.get(id);
            // The first three comparators map to small integers, so a lower value is preferred at
            // each level.
            candidates.sort(Comparator
                    .comparingDouble(Option::cost)
                    .thenComparing(c -> c.via() == RawMaterials.Via.STONECUTTER ? 0
                            : c.via() == RawMaterials.Via.CRAFTING ? 1 : 2)
                    .thenComparing(c -> c.from().equals(natural) ? 0 : 1)
                    .thenComparing(RecipeRatios.Option::from));
            for (Option o : candidates) {
                // Earlier products' winners are already in out, so the loop check sees them. If
                // every candidate loops, the builtin or nothing stays.
                if (!loops(out, id, o)) {
                    out.put(id, o.step());
                    break;
                }
            }
        }
        return out;
    }

    /** Whether the candidate's ingredients lead back to the product. */
    private static boolean loops(Map<String, RawMaterials.Step> out, String product, Option candidate) {
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> todo = new ArrayDeque<>();
        for (RawMaterials.Part p : candidate.parts()) todo.addAll(p.options());
        while (!todo.isEmpty()) {
            String id = todo.pop();
            if (id.equals(product)) return true;
            if (!seen.add(id)) continue;
            // Too large a search counts as a loop.
            if (seen.size() > 256) return true;
            RawMaterials.Step known = out.get(id);
            if (known != null) for (RawMaterials.Part p : known.ingredients()) todo.addAll(p.options());
        }
        return false;
    }
}

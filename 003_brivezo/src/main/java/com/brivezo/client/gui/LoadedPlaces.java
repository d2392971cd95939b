/*
 * Splits a list of items into rows for display. Items whose place is null stay first, in their
 * input order. All other items are grouped under a header row for each place. Headers are sorted
 * by a fixed rank and then by name, and a group's items follow its header only when the open
 * predicate accepts that place.
 */
package com.brivezo.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

final class LoadedPlaces {

    /**
     * Place key for items from another world; its rank puts it after every dimension.
     */
    static final String OTHER_WORLD = "other_world";

    /**
     * Place key that rank sorts before all others.
     */
    static final String MISSING = "missing";

    private LoadedPlaces() {
    }

    /**
     * A null item marks a section header; count is only set on headers, as the number of items in
     * that place.
     */
    record Row<T>(T item, String place, int count) {
        boolean section() {
            return item == null;
        }
    }

    static String placeOf(boolean otherWorld, String dimension, String currentDimension) {
        // otherWorld wins over any dimension. A null dimension on either side, or a match, returns
        // null and the item stays among the ungrouped rows.
        if (otherWorld) {
            return OTHER_WORLD;
        }
        return dimension != null && currentDimension != null && !dimension.equals(currentDimension)
                ? dimension : null;
    }

    /**
     * The LinkedHashMap keeps items within each place in their input order.
     */
    static <T> List<Row<T>> arrange(List<T> items, Function<T, String> placeOf, Predicate<String> open) {
        List<Row<T>> rows = new ArrayList<>();
        Map<String, List<T>> elsewhere = new LinkedHashMap<>();
        for (T item : items) {
            String place = placeOf.apply(item);
            if (place == null) {
                rows.add(new Row<>(item, null, 0));
            } else {
                elsewhere.computeIfAbsent(place, p -> new ArrayList<>()).add(item);
            }
        }
        elsewhere.keySet().stream()
                .sorted(Comparator.comparingInt(LoadedPlaces::rank).thenComparing(p -> p))
                .forEach(place -> {
                    List<T> builds = elsewhere.get(place);
                    rows.add(new Row<>(null, place, builds.size()));
                    // A collapsed group still gets its header with the count, but none of its item
                    // rows.
                    if (open.test(place)) {
                        for (T item : builds) {
                            rows.add(new Row<>(item, place, 0));
                        }
                    }
                });
        return rows;
    }

    private static int rank(String place) {
        return switch (place) {
            case "minecraft:overworld" -> 0;
            case "minecraft:the_nether" -> 1;
            case "minecraft:the_end" -> 2;
            case MISSING -> -1;
            case OTHER_WORLD -> 4;
            default -> 3;
        };
    }

    /**
     * Example: "example:worlds/deep_dark-caves" drops the namespace and the path, giving
     * "deep_dark-caves", which splits into "Deep Dark Caves".
     */
    static String readableName(String dimension) {
        String path = dimension.substring(dimension.lastIndexOf(':') + 1);
        path = path.substring(path.lastIndexOf('/') + 1); // keep only the last path segment
        StringBuilder name = new StringBuilder();
        for (String word : path.split("[_-]+")) {
            // A leading separator makes split return an empty first word, which is skipped here.
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // When nothing readable is left, such as for "ns:" or "___", the raw id is returned.
        return name.isEmpty() ? dimension : name.toString();
    }
}

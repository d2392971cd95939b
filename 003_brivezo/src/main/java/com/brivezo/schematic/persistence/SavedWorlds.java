package com.brivezo.schematic.persistence;

import com.telrario.common.world.WorldKeys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The "saved worlds" lines of the world screen: the file of the displayed world, the files of
 * its other dimensions, and the files of other worlds that hold builds.
 *
 * <p>For connection ({@code mp_}) stems, the "place" is the stem minus its trailing
 * {@code _<dimension-file>}.
 *
 * <p>Pure: the caller hands in the displayed world key, the dimension ids, and a read of the
 * save dir. {@link #lines} returns the ready-to-draw rows.
 */
public final class SavedWorlds {

    private SavedWorlds() {}

    /** A file in the save dir: its stem, its build count ({@code -1} = unreadable), its mtime. */
    public record Saved(String stem, int builds, long modifiedMillis) {}

    private static final List<String> VANILLA = List.of(
            "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    /** At most this many files are named on the "other worlds" row; the row still prints the
     *  total count. */
    static final int MAX_OTHERS = 5;

    /** Build the rows. Vanilla's three dimension ids are always added to {@code dimensions}. */
    public static List<String> lines(String hereKey, List<String> dimensions,
                                     List<Saved> files) {
        List<String> out = new ArrayList<>();
        // A copy, so the caller's list is never changed; vanilla ids go after the caller's, so the
        // caller's ids are tried first in placeStem.
        List<String> dims = new ArrayList<>(dimensions);
        for (String vanillaId : VANILLA) if (!dims.contains(vanillaId)) dims.add(vanillaId);
        // With no world key both stay null: no stem equals null, so every file lands in others and
        // none is flagged as this address.
        String hereStem  = hereKey == null ? null : WorldKeys.fileStem(hereKey);
        String herePlace = hereKey == null ? null : placeStem(hereStem, dims);

        // Split the files into this world's own, this place's other dimensions, and the rest.
        Saved        hereFile   = null;
        List<Saved>  sameAddr   = new ArrayList<>();   // other dimensions of this place
        List<Saved>  others     = new ArrayList<>();
        for (Saved f : files) {
            // If two files share this stem, the later one in the list is the one shown.
            if (f.stem().equals(hereStem))                      hereFile = f;
            else if (herePlace != null && placeStem(f.stem(), dims).equals(herePlace))
                                                                sameAddr.add(f);
            else                                                others.add(f);
        }

        out.add("saved here: key " + (hereKey == null ? "(no world)" : label(hereStem, dims)) + " \u00b7 "
                + (hereFile == null ? "no file" : toBuildCount(hereFile.builds()) + ", saved " + toDay(hereFile.modifiedMillis())));
        if (!sameAddr.isEmpty()) {
            StringBuilder sb = new StringBuilder("saved for its other dimensions:");
            // Sorted by stem, so the row does not depend on the order the save dir was read in.
            sameAddr.sort(Comparator.comparing(Saved::stem));
            for (Saved f : sameAddr)
                sb.append(' ').append(computeDimension(f.stem(), dims))
                  .append(' ').append(f.builds()).append(',');
            // Drop the trailing comma.
            out.add(sb.substring(0, sb.length() - 1));
        }
        // Other worlds with builds, newest first; only the first MAX_OTHERS are named.
        others.removeIf(o -> o.builds() == 0);
        // Zero-build files were dropped just above, but unreadable ones (-1) stay in the count and
        // the list.
        others.sort(Comparator.comparingLong(Saved::modifiedMillis).reversed());
        String hereLoose = herePlace == null ? null : loose(herePlace);
        // The count covers every remaining file, including those past MAX_OTHERS.
        StringBuilder line = new StringBuilder("saved for other worlds: " + others.size() + " with builds");
        for (int i = 0; i < others.size() && i < MAX_OTHERS; i++) {
            Saved o = others.get(i);
            String place = placeStem(o.stem(), dims);
            line.append(i == 0 ? " \u00b7 newest: " : ", ")
                .append(label(o.stem(), dims)).append(' ').append(toBuildCount(o.builds()))
                .append(' ').append(toDay(o.modifiedMillis()));
            // Flags a file whose place differs from this one only by the default port or trailing
            // dots; exact matches already went to sameAddr.
            if (hereLoose != null && loose(place).equals(hereLoose))
                line.append(" (this address, spelt differently)");
        }
        // Count the ones past the cap.
        if (others.size() > MAX_OTHERS) line.append(" (+").append(others.size() - MAX_OTHERS).append(" more)");
        out.add(line.toString());
        return out;
    }

    /** A redacted place name like {@code sp·a1b2c3|overworld}: the kind, a short hash of the
     *  place stem, and the dimension suffix when there is one. */
    static String label(String stem, List<String> dims) {
        String place = placeStem(stem, dims);
        String kind = stem.startsWith("sp_") ? "sp" : stem.startsWith("mp_") ? "mp" : "other";
        // A shorter place means a suffix was stripped, and the +1 skips its underscore. Non-mp
        // stems never lose a suffix, so they get no dimension part.
        String dim = place.length() < stem.length() ? stem.substring(place.length() + 1) : null;
        return kind + "\u00b7" + hash(place) + (dim == null ? "" : "|" + dim);
    }

    /** Strip a trailing {@code _<dim-suffix>} so a connection stem yields its place stem.
     *  Only {@code mp_} stems carry a dimension suffix; any other stem passes through whole. */
    static String placeStem(String stem, List<String> dims) {
        if (!stem.startsWith("mp_")) return stem;
        // The first dimension in list order whose suffix matches wins.
        for (String dim : dims) {
            String suffix = "_" + WorldKeys.fileStem(dim);
            if (stem.endsWith(suffix) && stem.length() > suffix.length())
                return stem.substring(0, stem.length() - suffix.length());
        }
        return stem;
    }

    /** The place stem with the default-port suffix and any trailing dots removed, so two
     *  spellings of one address compare equal. */
    private static final String DEFAULT_PORT = "_25565";
    static String loose(String placeStem) {
        String s = placeStem;
        // The port is cut before the dots: "mp_host._25565" becomes "mp_host", but
        // "mp_host_25565." only loses the dot.
        if (s.endsWith(DEFAULT_PORT)) s = s.substring(0, s.length() - DEFAULT_PORT.length());
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** A short, stable tag for a place stem: the first three SHA-256 bytes in hex. Falls back to
     *  the hex {@code hashCode} if SHA-256 is absent. */
    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            // Six hex characters, so unrelated places can share a tag; the fallback gives up to
            // eight characters instead.
            return String.format("%02x%02x%02x", d[0], d[1], d[2]);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    private static String computeDimension(String stem, List<String> dims) {
        String place = placeStem(stem, dims);
        // "?" when the stem carries no dimension suffix.
        return place.length() < stem.length() ? stem.substring(place.length() + 1) : "?";
    }

    private static String toBuildCount(int n) {
        return n < 0 ? "unreadable" : n + (n == 1 ? " build" : " builds");
    }

    private static String toDay(long epochMillis) {
        // Zero or negative times print "?". The day is taken in UTC, so it may differ from the
        // local date.
        return epochMillis <= 0 ? "?"
                : Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC)
                        .toLocalDate().toString();
    }
}

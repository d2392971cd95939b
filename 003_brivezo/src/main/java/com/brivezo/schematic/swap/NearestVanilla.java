package com.brivezo.schematic.swap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The nearest vanilla block for modded IDs. Built from the given vanilla IDs
 * rather than kept as a table.
 * <p>
 * How it decides depends on whose ID it is:
 * <ul>
 *   <li>Most mods name a block by what it is: the last non-colour word must
 *       match a candidate's last word, and all the candidate's words must
 *       appear in the name. See {@link #closestByHead}.</li>
 *   <li>Variant mods name a pattern: a candidate's words must appear together,
 *       in order, in one part of the path. See {@link #closestVariant}.</li>
 * </ul>
 */
public final class NearestVanilla {

    /** The mods whose IDs name a pattern rather than a block. Matched exactly. */
    static final Set<String> VARIANT_MODS =
            Set.of("chisel", "chipped", "rechiseled", "rechiseledcreate",
                    "chiselsandbits", "stoneworks");

    /** Words that decorate a block rather than name one. */
    private static final Set<String> COLOURS = Set.of("white", "orange", "magenta",
            "light", "blue", "yellow", "lime", "pink", "gray", "grey", "cyan",
            "purple", "brown", "green", "red", "black");

    /** Vanilla paths that are never offered as a match. */
    private static final Set<String> NEVER = Set.of("air", "cave_air", "void_air",
            "water", "lava", "structure_void", "barrier", "light", "bubble_column",
            "moving_piston", "piston_head", "fire", "soul_fire", "nether_portal",
            "end_portal", "end_gateway", "frosted_ice", "jigsaw", "structure_block",
            "command_block", "chain_command_block", "repeating_command_block",
            "test_block", "test_instance_block");

    private record Candidate(String id, List<String> words, String head) {}

    private final List<Candidate> candidates = new ArrayList<>();

    /**
     * @param vanillaIds block IDs; those in the {@code minecraft} namespace
     *                   become candidates.
     */
    public NearestVanilla(Collection<String> vanillaIds) {
        Set<String> present = new HashSet<>();
        for (String id : vanillaIds) {
            if (!id.startsWith("minecraft:")) continue;
            String path = id.substring("minecraft:".length());
            if (NEVER.contains(path)) continue;
            if (path.startsWith("potted_")) continue;
            // Skip wall-mounted variants, but keep walls themselves.
            if (path.contains("wall_") && !path.endsWith("_wall")) continue;
            // present only records paths for the alias check below.
            present.add(path);
            add(id, path);
        }
        // Alternative names for vanilla blocks, added only when the alias itself is not a block.
        ALIASES.forEach((alias, canonical) -> {
            // The alias candidate keeps the canonical id. A modded name whose head is "chain"
            // therefore yields minecraft:iron_chain.
            if (!present.contains(alias) && present.contains(canonical)) {
                add("minecraft:" + canonical, alias);
            }
        });
    }

    /** The closest vanilla match, or null when {@code moddedId} isn't modded or nothing fits. */
    public String closest(String moddedId) {
        int colon = moddedId.indexOf(':');
        if (colon < 0) return null;
        String namespace = moddedId.substring(0, colon);
        if (namespace.equals("minecraft")) return null;

        String path = moddedId.substring(colon + 1);
        return VARIANT_MODS.contains(namespace) ? closestVariant(path) : closestByHead(path);
    }

    /** A block named for what it is: the head word must match and all candidate words must be present. */
    private String closestByHead(String path) {
        List<String> words = words(path);
        // The last word that is not a colour is the head.
        String head = null;
        // The scan runs from the end, so "bricks_red" has the head "bricks". A name made only of
        // colour words has no head and matches nothing.
        for (int i = words.size() - 1; i >= 0; i--) {
            if (!COLOURS.contains(words.get(i))) {
                head = words.get(i);
                break;
            }
        }
        if (head == null) return null;

        Candidate best = null;
        for (Candidate c : candidates) {
            // The candidate's head is the last word of its full path, including "stained".
            if (!c.head.equals(head)) continue;
            // Every word of the candidate has to appear in the name.
            if (!containsAll(words, c.words)) continue;
            if (better(c, best)) best = c;
        }
        return best == null ? null : best.id;
    }

    /**
     * A block named for a pattern. The path's parts are tried from last to
     * first; in each, the best candidate whose words appear together and in
     * order wins.
     */
    private String closestVariant(String path) {
        // Only "/" separates parts here. words() then splits each part further on "_" and "-".
        String[] words = path.split("/");
        for (int i = words.length - 1; i >= 0; i--) {
            List<String> name = words(words[i]);
            Candidate best = null;
            for (Candidate c : candidates) {
                if (!inOnePiece(name, c.words)) continue;
                if (better(c, best)) best = c;
            }
            // The last part that has any match wins, even if an earlier part would match more
            // words.
            if (best != null) return best.id;
        }
        return null;
    }

    /** Whether this candidate sorts ahead of the current best. */
    private static boolean better(Candidate candidate, Candidate best) {
        // The tie-breaks make the result independent of the order of candidates. An exact id tie
        // keeps the first one found.
        if (best == null) return true;
        // More matched words is the tighter fit.
        if (candidate.words.size() != best.words.size())
            return candidate.words.size() > best.words.size();
        // Then the shorter id, then alphabetical order.
        if (candidate.id.length() != best.id.length())
            return candidate.id.length() < best.id.length();
        return candidate.id.compareTo(best.id) < 0;
    }

    private static boolean containsAll(List<String> have, List<String> need) {
        // Each word in the name is used up once it matches, so a candidate that repeats a word
        // needs that many copies in the name.
        List<String> left = new ArrayList<>(have);
        for (String word : need) {
            if (!left.remove(word)) return false;
        }
        return true;
    }

    /** Whether {@code c}'s words sit next to each other in the name, in order. */
    private static boolean inOnePiece(List<String> name, List<String> c) {
        // A candidate with no words never matches.
        if (c.isEmpty() || c.size() > name.size()) return false;
        for (int i = 0; i + c.size() <= name.size(); i++) {
            if (name.subList(i, i + c.size()).equals(c)) return true;
        }
        return false;
    }

    static List<String> words(String path) {
        List<String> out = new ArrayList<>();
        // Locale.ROOT keeps lower-casing independent of the system locale. Runs of separators
        // count as one, and empty pieces are dropped.
        for (String word : path.toLowerCase(Locale.ROOT).split("[_/\\-]+")) {
            if (!word.isEmpty()) out.add(word);
        }
        return out;
    }

    private void add(String id, String path) {
        List<String> words = words(path);
        // "stained" is not required to appear in a matching name.
        List<String> material = new ArrayList<>(words);
        // Only the first "stained" is removed. The head is still taken from the full words, so
        // white_stained_glass needs "white" and "glass", with head "glass".
        material.remove("stained");
        candidates.add(new Candidate(id, material, words.get(words.size() - 1)));
    }

    /** Alias path → the vanilla path it stands for. */
    private static final Map<String, String> ALIASES = Map.of(
            "chain", "iron_chain");
}

package com.telrario.common.ui.settings;

import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.SearchRank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * What a value box offers as you type.
 */
public final class Suggestions {

    /** The most suggestions offered at once. */
    static final int LIMIT = 8;

    private Suggestions() {}

    public record Suggestion(String value, Component name, Supplier<ItemStack> icon) {}

    /**
     * Registered blocks (air excepted) ranked against the typed text by name and id, best first
     * and then by name; nothing for an empty query.
     */
    public static Function<String, List<Suggestion>> blocks() {
        return typed -> {
            String q = SearchRank.query(typed);
            // Blank or empty input offers nothing rather than every block.
            if (q.isEmpty()) {
                return List.of();
            }
            record Hit(String value, String name, int score) {}
            List<Hit> hits = new ArrayList<>();
            for (Block b : BuiltInRegistries.BLOCK) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(b);
                String value = id.toString();
                // Air is left out even though it is registered.
                if (value.equals("minecraft:air")) {
                    continue;
                }
                String name = BlockIcons.displayName(value);
                int score = SearchRank.score(q, name, value);
                // Integer.MAX_VALUE is the score for no match.
                if (score != Integer.MAX_VALUE) {
                    hits.add(new Hit(value, name, score));
                }
            }
            // Lower scores rank first, and names break ties so the order is stable for equal
            // scores.
            hits.sort(Comparator.comparingInt(Hit::score).thenComparing(Hit::name));
            // The icon is resolved only when the list asks for it.
            List<Suggestion> out = new ArrayList<>();
            // Only the best LIMIT hits, at most eight, are turned into suggestions.
            for (Hit h : hits.subList(0, Math.min(LIMIT, hits.size()))) {
                // The stack is built lazily, so blocks that are never drawn with icons cost no
                // lookup.
                out.add(new Suggestion(h.value(), Component.literal(h.name()), () -> BlockIcons.stackFor(h.value())));
            }
            return out;
        };
    }
}

package com.brivezo.client;

import com.brivezo.client.gui.MaterialListScreen;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.swap.BlockSwapService;
import com.brivezo.schematic.swap.BlockSwaps;
import com.brivezo.schematic.swap.NearestVanilla;
import com.telrario.common.feedback.Line;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * The load-time offer for a schematic whose palette carries blocks this game doesn't have.
 * It warns in chat with how many blocks and block types are missing, offers to swap them for
 * their nearest registered blocks when any are found, and offers the materials sheet.
 *
 * <p>Nothing is swapped until the player clicks the button.
 */
public final class ModdedBlocksPrompt {

    /** The nearest-block index, built on first need. */
    private static volatile NearestVanilla nearest;

    /** Tooltip list cap — past this a "+N more" line is shown instead. */
    private static final int LISTED = 10;

    private ModdedBlocksPrompt() {
    }

    /**
     * Offers to author swaps for {@code loaded}'s unknown blocks. Silent when every block in the
     * original palette is registered.
     */
    public static void offer(LoadedSchematic loaded) {
        // A TreeMap keeps ids sorted, so picks and the tooltip list follow id order. Counts for
        // one id are summed across all sections.
        Map<String, Long> unknown = new TreeMap<>();
        loaded.originalSchematic().blocks().forEachSection((sx, sy, sz, section) ->
                section.forEachState((ref, n) -> {
                    if (!known(ref.id())) {
                        unknown.merge(ref.id(), (long) n, Long::sum);
                    }
                }));
        if (unknown.isEmpty()) {
            return;
        }
        // total counts blocks and unknown.size() counts types. Three sections each holding 4 of
        // one unknown id, plus 2 of another, give total 14 and 2 types.
        long total = unknown.values().stream().mapToLong(Long::longValue).sum();

        Map<String, String> picks = new LinkedHashMap<>();
        for (String id : unknown.keySet()) {
            // An id with no closest match is left out of picks but still counted in the warning.
            String near = ensureNearest().closest(id);
            if (near != null) {
                picks.put(id, near);
            }
        }

        Line line;
        if (picks.isEmpty()) {
            line = BuildprintClient.VOICE.warn("buildprint.modded.missing",
                    total, unknown.size());
        } else {
            line = BuildprintClient.VOICE.warn("buildprint.modded.missing_nearest",
                    total, unknown.size());
            // Bound to this loaded schematic, not to whatever is loaded at click time.
            line.button(Component.translatable("buildprint.modded.use"),
                    swapList(picks), () -> {
                        // Identity check: a schematic reloaded under the same id is a different
                        // object and gets nothing.
                        if (SchematicManager.get(loaded.id()) != loaded) {
                            return;      // unloaded or replaced since the offer
                        }
                        com.brivezo.schematic.swap.BlockSwaps swaps = loaded.blockSwaps();
                        int took = 0;
                        for (Map.Entry<String, String> e : picks.entrySet()) {
                            // Ids already swapped, by an earlier click or by hand, are kept, and
                            // took counts only the new swaps.
                            if (swaps.isSwapped(e.getKey())) {
                                continue;    // already swapped
                            }
                            // with returns the updated set, which is reassigned. The result is
                            // applied even when took is 0.
                            swaps = swaps.with(e.getKey(), e.getValue());
                            took++;
                        }
                        BlockSwapService.apply(loaded, swaps);
                        BuildprintClient.VOICE.success("buildprint.modded.used", took).send();
                    });
        }
        line.button("buildprint.modded.materials", "buildprint.modded.materials.tip",
                () -> {
                    // Same identity check as the swap button; a stale click does nothing.
                    if (SchematicManager.get(loaded.id()) == loaded) {
                        Screens.open(MaterialListScreen.forLoaded(null, loaded));
                    }
                });
        line.send();
    }

    /**
     * The swap list the click will author, as a tooltip block — one line per swap,
     * {@code Logistic Transporter → Hopper}, capped at {@link #LISTED} with a "+N more" tail.
     */
    private static net.minecraft.network.chat.Component swapList(Map<String, String> picks) {
        MutableComponent tip = Component.translatable("buildprint.modded.use.tip");
        int shown = 0;
        for (Map.Entry<String, String> e : picks.entrySet()) {
            // Lists the first 10 picks. On the 11th it adds "+N more" with N = size − 10, so 13
            // picks show 10 lines and "+3 more". Exactly 10 picks show no tail.
            if (shown++ == LISTED) {
                tip.append("\n").append(Component.translatable("buildprint.modded.use.more",
                        picks.size() - LISTED).withStyle(net.minecraft.ChatFormatting.GRAY));
                break;
            }
            tip.append("\n").append(Component.literal(readable(e.getKey()))
                            .withStyle(net.minecraft.ChatFormatting.GRAY)).append(" → ")
                    .append(vanillaName(e.getValue()));
        }
        return tip;
    }

    /** {@code supplementaries:green_present} → {@code Green Present}. */
    static String readable(String id) {
        // Without a colon, indexOf gives -1 and the whole id is used. Runs of '_' or '/' split
        // words, so "mod:big__red/slab" becomes "Big Red Slab".
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String w : path.split("[_/]+")) {
            if (w.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }

    /** The substitute's name as the game displays it, or the raw id when it doesn't parse. */
    private static net.minecraft.network.chat.Component vanillaName(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? net.minecraft.network.chat.Component.literal(id)
                : BuiltInRegistries.BLOCK.getValue(key).getName();
    }

    private static boolean known(String id) {
        Identifier key = Identifier.tryParse(id);
        // An id that doesn't parse counts as unknown.
        return key != null && BuiltInRegistries.BLOCK.containsKey(key);
    }

    /** Built on first need from every id in the block registry. */
    private static NearestVanilla ensureNearest() {
        // There is no lock, so concurrent first calls may each build an index; the last write is
        // kept.
        NearestVanilla n = nearest;
        if (n != null) {
            return n;
        }
        List<String> vanilla = new ArrayList<>();
        for (Identifier key : BuiltInRegistries.BLOCK.keySet()) {
            vanilla.add(key.toString());
        }
        nearest = n = new NearestVanilla(vanilla);
        return n;
    }
}

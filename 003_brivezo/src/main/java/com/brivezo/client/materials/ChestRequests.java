package com.brivezo.client.materials;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.RowItems;
import com.brivezo.client.integration.SortedBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Buildprint's requests to the bridge: fetching items from chests and putting them away.
 *
 * <p>Callers ask by row id and count; this class translates those into item ids for the
 * bridge and reports the outcome.
 */
public final class ChestRequests {

    private ChestRequests() {}

    public enum Kind {
        TAKE("take"),
        PUT_AWAY("put_away");

        /**
         * The name the bridge knows this kind by, passed to requestProblem.
         */
        final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    /** How many names before the rest are counted rather than read out. */
    private static final int NAMED = 3;

    /**
     * What the running request asked for, remembered so the outcome can say what was
     * left behind. Cleared on reset.
     */
    private static Map<String, Integer> asked = Map.of();

    /** How many ticks to wait for the bridge to finish before giving up. */
    private static final int GIVE_UP_TICKS = 6_000;

    /** Whether a request is running right now, and what it is for. */
    private static Kind running;
    /** Ticks since it began, for the answer that should have come and never did. */
    private static int ticks;

    /** Whether the bridge is here to be asked at all. */
    public static boolean available() {
        return SortedBridge.canRequest();
    }

    /**
     * Why a request of this kind can't be made now, or {@code null} if nothing stands in
     * the way.
     */
    public static String problem(Kind kind) {
        // Only one request runs at a time. The busy check comes before the bridge's own reasons.
        if (running != null) {
            return Component.translatable("buildprint.chests.busy").getString();
        }
        return SortedBridge.requestProblem(kind.id);
    }

    /** Whether a request is still running. */
    public static boolean busy() {
        return running != null;
    }

    /**
     * A set of rows, settled, and what should be fetched from chests for them, keyed by
     * item id.
     */
    public static Map<String, Integer> takeFor(Collection<ChestOrder.Want> wants) {
        return items(ChestOrder.take(wants));
    }

    /** Asked by row, sent by item; rows without an item are skipped. */
    private static Map<String, Integer> items(Map<String, Integer> byRow) {
        Map<String, Integer> res = new LinkedHashMap<>();
        byRow.forEach((id, n) -> {
            ItemStack stack = RowItems.stack(id);
            // Rows with no item behind them drop out. The result may then be empty, and start says
            // there is nothing to move.
            if (stack.isEmpty() || stack.is(Items.AIR)) {
                return;
            }
            // Several rows naming the same item are sent as one sum, capped rather than wrapped.
            res.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), n,
                    (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        });
        return res;
    }

    public static Map<String, Integer> putAwayFor(Collection<ChestOrder.Want> wants) {
        return items(ChestOrder.putAway(wants));
    }

    /**
     * Send a move, say so if nothing would move or the bridge refuses, and otherwise
     * follow it until it ends. Returns whether the request was started.
     */
    public static boolean start(Kind kind, Map<String, Integer> amounts) {
        if (amounts.isEmpty()) {
            BuildprintClient.VOICE.bar(kind == Kind.TAKE ? "buildprint.chests.nothing_to_take"
                    : "buildprint.chests.nothing_to_put");
            return false;
        }
        String why = problem(kind);
        if (why != null) {
            BuildprintClient.VOICE.bar(Component.literal(why));
            return false;
        }
        boolean started = kind == Kind.TAKE ? SortedBridge.take(amounts)
                : SortedBridge.putAway(amounts);
        if (!started) {
            // Ask the bridge again why it refused; fall back to a generic message.
            String later = SortedBridge.requestProblem(kind.id);
            BuildprintClient.VOICE.bar(later != null ? Component.literal(later)
                    : Component.translatable("buildprint.chests.refused"));
            return false;
        }
        // Marked running only once the bridge has accepted, so a refusal leaves no state behind.
        running = kind;
        // Copied so later changes to the caller's map can't alter the report. Map.copyOf also
        // rejects null keys and values.
        asked = Map.copyOf(amounts);
        ticks = 0;
        return true;
    }

    /**
     * Fetch what the gather list still lacks: what each row needs against what is in
     * the inventory now.
     */
    public static void takeGatherList() {
        if (!available()) {
            BuildprintClient.VOICE.bar("buildprint.chests.no_sorted");
            return;
        }
        if (Gathering.build() == null) {
            BuildprintClient.VOICE.bar("buildprint.chests.no_gather");
            return;
        }
        List<ChestOrder.Want> wants = new ArrayList<>();
        for (GatherList.Row r : Gathering.current().rows()) {
            // Only fetching here, so nothing counts as loose.
            wants.add(new ChestOrder.Want(r.id(), r.need(), r.have(), 0L));
        }
        start(ChestRequests.Kind.TAKE, takeFor(wants));
    }

    /** Ask the running request to stop. */
    public static boolean stop() {
        if (running == null) {
            return false;
        }
        // This only asks. running stays set until tick sees the request end and reports it.
        return SortedBridge.stopRequest();
    }

    /** Watch for the end of a running request, and say what happened. Called once per tick. */
    public static void tick(Minecraft mc) {
        if (running == null) {
            return;
        }
        String res = SortedBridge.requestResult();
        // Over only when the bridge is no longer running and its result no longer says running.
        boolean over = !SortedBridge.requestRunning() && !"running".equals(res);
        // Counts only while waiting. At 6,000 ticks, five minutes at 20 ticks a second, the
        // request is dropped and reported with whatever result the bridge has.
        if (!over && ++ticks < GIVE_UP_TICKS) {
            return;
        }
        Kind kind = running;
        // Cleared before the player check, so a request that ends with no player is forgotten
        // without a report.
        running = null;
        if (mc.player == null) {
            return;
        }
        Map<String, Integer> moved = SortedBridge.moved();
        // asked keeps its value until the next start or reset.
        BuildprintClient.VOICE.bar(outcome(kind, res, moved, ChestOrder.notMoved(asked, moved)));
    }

    /**
     * What happened, named: what moved, and, unless the request was stopped, what was
     * asked and did not move.
     */
    private static Component outcome(Kind kind, String result, Map<String, Integer> moved,
            Map<String, Integer> left) {
        ChestOrder.Named got = ChestOrder.named(moved, NAMED);
        ChestOrder.Named rest = ChestOrder.named(left, NAMED);
        boolean stopped = "stopped".equals(result);
        if (kind == Kind.TAKE) {
            if (got.isEmpty()) {
                return Component.translatable(stopped ? "buildprint.chests.stopped"
                        : "buildprint.chests.took_none");
            }
            // After a stop the leftover is not listed, and only what moved is read out.
            if (rest.isEmpty() || stopped) {
                return Component.translatable("buildprint.chests.took", list(got));
            }
            return Component.translatable("buildprint.chests.took_some", list(got), list(rest));
        }
        if (got.isEmpty()) {
            return Component.translatable(stopped ? "buildprint.chests.stopped"
                    : "buildprint.chests.put_none");
        }
        if (rest.isEmpty() || stopped) {
            return Component.translatable("buildprint.chests.put", list(got));
        }
        return Component.translatable("buildprint.chests.put_some", list(got), list(rest));
    }

    private static Component list(ChestOrder.Named n) {
        MutableComponent res = Component.empty();
        for (int i = 0; i < n.shown().size(); i++) {
            Map.Entry<String, Integer> e = n.shown().get(i);
            if (i > 0) {
                // The last name gets "and" only when no "and more" follows. Three names read "a, b
                // and c", but with two more it is "a, b, c" and then the and_more text.
                res.append(i == n.shown().size() - 1 && n.more() == 0
                        ? Component.translatable("buildprint.chests.and")
                        : Component.literal(", "));
            }
            res.append(Component.translatable("buildprint.chests.count",
                    String.format(Locale.ROOT, "%,d", e.getValue()),
                    RowItems.name(e.getKey())));
        }
        if (n.more() > 0) {
            res.append(Component.translatable("buildprint.chests.and_more", n.more()));
        }
        return res;
    }

    /** New world, new answers. */
    public static void reset() {
        running = null;
        // ticks is left as it is, since start sets it to zero before it is used again.
        asked = Map.of();
    }
}

package de.ixvano.wimtab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Maintains the TAB list header/footer and a player-list score column with each player's deaths,
 * kills and playtime, plus raw data objectives for the WimTab client mod. All objectives are sent
 * as packets only and never registered on the server scoreboard.
 */
final class TabManager {

    /** Dummy scoreboard used to build stand-alone objectives for the sync packet (never saved). */
    private static final Scoreboard DUMMY = new Scoreboard();

    /** Column objective shown in the player list; the data objectives carry the raw values. */
    private static final Objective OBJECTIVE = objective("wimtab");
    /**
     * These names are used both as objective names and in score packets, so they must match the
     * objectives in DATA.
     */
    static final String DEATHS = "wimtab_deaths", KILLS = "wimtab_kills", MINUTES = "wimtab_minutes";
    private static final List<Objective> DATA = List.of(
            objective(DEATHS), objective(KILLS), objective(MINUTES), objective(Perf.OBJECTIVE));

    /** One player's score values; compared with {@code equals} to detect changes. */
    private record Values(int deaths, int kills, int minutes) {}

    /**
     * Holds the values last sent per player. A missing entry means that player is sent again on
     * the next update.
     */
    private final Map<UUID, Values> shown = new HashMap<>();
    /**
     * Players waiting for the full objective sync; this set is drained in update.
     */
    private final Set<UUID> pendingJoiners = new HashSet<>();
    /**
     * These fields are volatile because onConfigChanged writes them from the config thread. dirty
     * starts true so the first tick updates.
     */
    private volatile boolean dirty = true;
    private volatile boolean resendScores;
    private volatile Component header = Component.empty(), footer = Component.empty();
    /**
     * null means no performance values have been sent yet.
     */
    private int[] shownPerf;
    private int tickCounter;

    void onJoin(ServerPlayer player) {
        pendingJoiners.add(player.getUUID());
        dirty = true;
    }

    /**
     * Dropping the entry makes a rejoining player's scores get sent again.
     */
    void onLeave(ServerPlayer player) {
        shown.remove(player.getUUID());
    }

    /** Re-applies config; may be called from the config-reload thread, so only plain fields change. */
    void onConfigChanged() {
        Component title = TextUtil.gradient(TabConfig.HEADER_TEXT.get(),
                TabConfig.HEADER_GRADIENT.get(), TabConfig.HEADER_BOLD.get());
        String legend = TabConfig.HEADER_LEGEND.get();
        header = legend.isEmpty() ? title
                : Component.empty().append(title).append("\n").append(TextUtil.legacy(legend));
        footer = TextUtil.gradient(TabConfig.FOOTER_TEXT.get(),
                TabConfig.FOOTER_GRADIENT.get(), TabConfig.FOOTER_BOLD.get());
        resendScores = true;
        dirty = true;
    }

    void reset() {
        shown.clear();
        shownPerf = null;
        pendingJoiners.clear();
        dirty = true;
    }

    void tick(MinecraftServer server) {
        // An update runs every REFRESH_TICKS ticks, for example once a second at 20, or sooner
        // when dirty is set.
        if (++tickCounter >= TabConfig.REFRESH_TICKS.get()) tickCounter = 0;
        else if (!dirty) return;
        // dirty is cleared before updating, so a flag set during update triggers another update on
        // the next tick.
        dirty = false;
        update(server);
    }

    /** Refreshes header/footer, syncs new joiners and sends changed scores. */
    private void update(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        int[] perf = Perf.measure(server);
        Component fullFooter = Component.empty().append(footer).append("\n").append(Perf.component(perf));
        for (ServerPlayer p : players) p.setTabListHeaderFooter(header, fullFooter);

        // Full scoreboard sync for players that joined since the last update.
        for (ServerPlayer p : players) {
            if (!pendingJoiners.remove(p.getUUID())) continue;
            // A joiner must receive the objectives (mode 0 = add) before the display slot and any
            // scores that refer to them.
            p.connection.send(new ClientboundSetObjectivePacket(OBJECTIVE, ClientboundSetObjectivePacket.METHOD_ADD));
            for (Objective o : DATA) p.connection.send(new ClientboundSetObjectivePacket(o, ClientboundSetObjectivePacket.METHOD_ADD));
            p.connection.send(new ClientboundSetDisplayObjectivePacket(DisplaySlot.LIST, OBJECTIVE));
            // Current values for everyone already online, plus server performance.
            for (ServerPlayer other : players) {
                Values v = shown.get(other.getUUID());
                if (v != null) scores(other, v).forEach(p.connection::send);
            }
            // This sends the previous snapshot; if the new measurement differs, it goes to
            // everyone, joiners included, just below.
            if (shownPerf != null) perfScores(shownPerf).forEach(p.connection::send);
        }
        pendingJoiners.clear();

        // Performance changed — push the new numbers to everyone (only on change).
        if (!Arrays.equals(perf, shownPerf)) {
            shownPerf = perf;
            List<Packet<?>> packets = perfScores(perf);
            for (ServerPlayer viewer : players) packets.forEach(viewer.connection::send);
        }
        // New config — redraw everyone's score column.
        if (resendScores) {
            resendScores = false;
            // Emptying the map makes the loop below resend every player using the new format.
            shown.clear();
        }

        // Send scores only for players whose values changed.
        for (ServerPlayer p : players) {
            Values v = values(p);
            // The first time a player appears, shown returns null and equals is false, so that
            // player is sent.
            if (v.equals(shown.get(p.getUUID()))) continue;
            shown.put(p.getUUID(), v);
            List<Packet<?>> packets = scores(p, v);
            // Each changed player's scores go to every online viewer, including that player.
            for (ServerPlayer viewer : players) packets.forEach(viewer.connection::send);
        }
    }

    private static List<Packet<?>> scores(ServerPlayer p, Values v) {
        String holder = p.getScoreboardName();
        String text = TabConfig.STATS_FORMAT.get()
                .replace("{deaths}", Integer.toString(v.deaths()))
                .replace("{kills}", Integer.toString(v.kills()))
                .replace("{playtime}", TextUtil.playtime(v.minutes()));
        return List.of(
                // Visible column: score 0 displayed as the formatted stats text.
                new ClientboundSetScorePacket(holder, OBJECTIVE.getName(), 0, Optional.empty(),
                        Optional.of(new FixedFormat(TextUtil.legacy(text)))),
                // Raw data objectives for the client mod.
                new ClientboundSetScorePacket(holder, DEATHS, v.deaths(), Optional.empty(), Optional.empty()),
                new ClientboundSetScorePacket(holder, KILLS, v.kills(), Optional.empty(), Optional.empty()),
                new ClientboundSetScorePacket(holder, MINUTES, v.minutes(), Optional.empty(), Optional.empty()));
    }

    private static List<Packet<?>> perfScores(int[] perf) {
        List<Packet<?>> packets = new ArrayList<>();
        for (int i = 0; i < Perf.KEYS.size(); i++) {
            packets.add(new ClientboundSetScorePacket(Perf.KEYS.get(i), Perf.OBJECTIVE,
                    perf[i], Optional.empty(), Optional.empty()));
        }
        return packets;
    }

    private static Objective objective(String name) {
        // Objectives are built on DUMMY so they never appear on the real server scoreboard.
        return new Objective(DUMMY, name, ObjectiveCriteria.DUMMY, Component.literal(name),
                ObjectiveCriteria.RenderType.INTEGER, false, null);
    }

    private static Values values(ServerPlayer p) {
        ServerStatsCounter stats = p.getStats();
        int deaths = stats.getValue(Stats.CUSTOM.get(Stats.DEATHS));
        int playerKills = stats.getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS));
        int mobKills = stats.getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
        int kills = switch (TabConfig.KILL_MODE.get()) {
            case PLAYERS -> playerKills;
            case MOBS -> mobKills;
            case ALL -> playerKills + mobKills;
        };
        // PLAY_TIME counts ticks, so 72000 ticks is 60 minutes.
        int minutes = stats.getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 20 / 60;
        return new Values(deaths, kills, minutes);
    }
}

package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.UseLimit;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrario.common.world.CurrentWorld;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * How far past the hand's reach a printer click is accepted, learned per server from whether the
 * server keeps or refuses each placed block, and saved between sessions. In single-player the
 * reach is fixed instead, widened further when the server hook is present.
 */
public final class PrintReach {

    /** Single-player click reach when the server hook is present. */
    static final double SINGLE_PLAYER_CLICK = 6.5;
    /** Extra room on top of {@link #SINGLE_PLAYER_CLICK} given to the single-player owner while printing. */
    private static final double SINGLE_PLAYER_SLACK = 0.5;

    /** how long a held printer click may take to be answered before it counts as unanswered. */
    private static final int ANSWER_TIMEOUT = 200;
    /** A disconnect this soon after a far printer click counts as a kick. */
    private static final int KICK_WINDOW = 60;
    /** A click answered this soon after a kept place counts as made while placing. */
    private static final int PLACING_WINDOW = 1200;

    private record Click(Level level, BlockPos pos, BlockState before, double past, boolean probe, int tick) {
    }

    /** A save stays a plain (good, kick) pair. */
    private record Saved(double good, double kick) {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final List<Click> clicks = new ArrayList<>();
    private static final Map<String, ReachLearner> learners = new HashMap<>();
    private static final Set<String> thisSession = new HashSet<>();
    private static boolean loaded;
    private static String key;
    private static ReachLearner learner;
    private static int ticks;
    private static int lastStuck = Integer.MIN_VALUE / 2;
    private static int probeSent;
    private static boolean limiting;

    private PrintReach() {
    }

    /** Reach for a printer click: the hand's reach plus what the current server allows. */
    public static double clickReach(Minecraft mc) {
        double hand = TweakerooBridge.blockReach(mc.player);
        if (mc.hasSingleplayerServer()) {
            return singlePlayerHooked() ? Math.max(SINGLE_PLAYER_CLICK, hand) : hand + 0.95;
        }
        return hand + (learner == null ? 0 : learner.allowed());
    }

    static void limit(boolean on) {
        limiting = on;
    }

    static boolean printing() {
        return limiting;
    }

    static boolean canClick(LocalPlayer player, BlockPos pos) {
        return !limiting || distance(player, pos) <= clickReach(Minecraft.getInstance());
    }

    static double distance(LocalPlayer player, BlockPos pos) {
        return Math.sqrt(new AABB(pos).distanceToSqr(player.getEyePosition()));
    }

    /** A place was just sent. Holds no opinion yet: only the answer (or its silence) decides. */
    static void placed(Minecraft mc, BlockPos cell, BlockState before, BlockPos clicked) {
        if (learner == null || mc.player == null || mc.level == null) return;
        if (!PendingBlocks.readable(mc.level)) return;
        double past = distance(mc.player, clicked) - TweakerooBridge.blockReach(mc.player);
        boolean probe = learner.sent(past);
        if (probe) probeSent = ticks;
        clicks.add(new Click(mc.level, cell.immutable(), before, past, probe, ticks));
    }

    /** Called every client tick: follows server changes and judges answered clicks. */
    public static void tick(Minecraft mc) {
        ticks++;
        String now = mc.player == null || mc.hasSingleplayerServer() ? null : CurrentWorld.key();
        if (now == null ? key != null : !now.equals(key)) switchTo(now);

        LongSet dropped = mc.level == null ? LongSets.EMPTY_SET : PendingBlocks.expireStale(mc.level);
        if (!dropped.isEmpty()) UseLimit.dropped(mc, dropped.size());
        if (clicks.isEmpty()) return;
        boolean changed = false;
        Iterator<Click> it = clicks.iterator();
        while (it.hasNext()) {
            Click c = it.next();
            if (c.tick() == ticks) continue; // the tick it was sent, judged from next
            if (learner == null || c.level() != mc.level) {
                // no learner or a different world: the click can no longer be judged
                it.remove();
                if (c.probe() && learner != null) learner.unanswered();
                continue;
            }
            if (dropped.contains(c.pos().asLong())) {
                it.remove();
                PrintLog.unanswered(c.pos(), ticks - c.tick());
                if (c.probe()) learner.unanswered();
                continue;
            }
            if (PendingBlocks.isPending(c.level(), c.pos())) {
                if (ticks - c.tick() > ANSWER_TIMEOUT) {
                    it.remove();
                    PrintLog.unanswered(c.pos(), ticks - c.tick());
                    if (c.probe()) learner.unanswered();
                }
                continue;
            }
            it.remove();
            // the place was kept if the cell differs from what it held before the click
            boolean stuck = !c.level().getBlockState(c.pos()).equals(c.before());
            if (!stuck) UseLimit.refused();
            PrintLog.answered(c.pos(), c.level().getBlockState(c.pos()), stuck, ticks - c.tick());
            boolean placing = ticks - lastStuck < PLACING_WINDOW;
            if (stuck) lastStuck = ticks;
            double good = learner.good();
            double ceiling = learner.ceiling();
            learner.answered(c.past(), c.probe(), stuck, placing);
            if (learner.good() != good || learner.ceiling() != ceiling) {
                changed = true;
                PrintLog.note("Printer reach on {}: hand + {} (refused at hand + {})",
                        key, learner.good(), learner.ceiling());
            }
        }
        if (changed) save();
    }

    /** Connection gone: leaves the server and forgets which servers were seen this session. */
    public static void onDisconnect() {
        leave();
        thisSession.clear();
    }

    private static void leave() {
        if (learner != null && learner.probing()) {
            // a disconnect right after a far click is taken as a kick at that reach
            if (ticks - probeSent <= KICK_WINDOW && learner.disconnected()) {
                Buildprint.LOGGER.info("Disconnected right after a far printer click: keeping the printer under hand + {} on {}",
                        learner.kickCeiling(), key);
                save();
            } else {
                learner.unanswered();
            }
        }
        clicks.clear();
        key = null;
        learner = null;
    }

    public static String describe(Minecraft mc) {
        if (mc.player == null) return "not in a world";
        double hand = TweakerooBridge.blockReach(mc.player);
        if (mc.hasSingleplayerServer()) {
            return "single-player, click reach " + fmt(clickReach(mc))
                    + (singlePlayerHooked() ? "" : " (server hook missing)");
        }
        if (learner == null) return "no server";
        return "hand " + fmt(hand) + " + learned " + fmt(learner.good())
                + (learner.ceiling() == Double.POSITIVE_INFINITY ? "" : ", refused at +" + fmt(learner.ceiling()))
                + (learner.kickCeiling() == Double.POSITIVE_INFINITY
                ? "" : ", kicked at +" + fmt(learner.kickCeiling()));
    }

    // ---- single-player: widen the server's check for the owner while the printer runs

    /** Implemented by {@link ServerGamePacketListenerImpl} when the server hook is applied. */
    public interface SinglePlayerHook {
    }

    /**
     * The reach slack the server grants: for the single-player owner while the printer is enabled,
     * at least enough to cover the printer's single-player click reach.
     */
    public static double singlePlayerSlack(ServerPlayer player, double slack) {
        MinecraftServer server = player.level().getServer();
        if (server == null || !server.isSingleplayerOwner(player.nameAndId()) || !Printer.enabled()) return slack;
        return Math.max(slack, SINGLE_PLAYER_CLICK + SINGLE_PLAYER_SLACK - TweakerooBridge.blockReach(player));
    }

    private static boolean singlePlayerHooked() {
        return SinglePlayerHook.class.isAssignableFrom(ServerGamePacketListenerImpl.class);
    }

    // ---- persistence: learned results survive restarts

    private static void switchTo(String next) {
        if (next == null) {
            leave();
            return;
        }
        if (learner != null && learner.probing()) learner.unanswered();
        clicks.clear();
        key = next;
        load();
        learner = learners.computeIfAbsent(next, k -> new ReachLearner());
        // the first visit to a server this session starts a new learning session
        if (thisSession.add(next)) learner.newSession();
    }

    private static Path file() {
        return BuildprintPaths.root().resolve("printer-reach.json");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        Path f = file();
        if (!Files.exists(f)) return;
        try {
            Map<String, Saved> saved = GSON.fromJson(Files.readString(f), new TypeToken<Map<String, Saved>>() {
            }.getType());
            if (saved == null) return;
            saved.forEach((k, s) -> {
                if (s != null) learners.put(k, new ReachLearner(s.good(), s.kick()));
            });
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Couldn't read {}; the printer learns each server's reach again", f, e);
        }
    }

    private static void save() {
        Map<String, Saved> res = new HashMap<>();
        learners.forEach((k, l) -> res.put(k, new Saved(l.good(),
                l.kickCeiling() == Double.POSITIVE_INFINITY ? 0 : l.kickCeiling())));
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(res));
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Couldn't save the printer's learned reach", e);
        }
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }
}

package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.client.net.ServerLag;
import com.brivezo.mixin.client.BlockStatePredictionHandlerAccessor;
import com.brivezo.mixin.client.ClientLevelAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Which map positions have a place we sent that the server hasn't answered for yet, read from vanilla's own prediction handler.
 *
 * This is NOT validity: a boulder in the way is still pending. Callers decide what blocks on it.
 *
 * The retire clock is ours and counts client ticks, so a click the server never answers is dropped after {@link #ANSWER_TIMEOUT} ticks.
 */
final class PendingBlocks {

    /** Ticks after which an unanswered click is no longer waited for. */
    static final int ANSWER_TIMEOUT = 60;

    /**
     * Once any read throws, this stays set for the rest of the run, and every method then returns
     * its empty answer (empty set, false or 0) without trying the handler again.
     */
    private static boolean broken;

    private static final SequenceClock clock = new SequenceClock(ANSWER_TIMEOUT + 1);
    private static Level clockLevel;
    private static int ticks;

    private PendingBlocks() {
    }

    /**
     * Steps the retire clock and ends the predictions older than {@link #ANSWER_TIMEOUT} ticks, returning the map positions that were dropped.
     * Comes back empty while the server is frozen or when the level can't be read.
     */
    static LongSet expireStale(Level level) {
        if (broken || !(level instanceof ClientLevel client)) {
            return LongSets.EMPTY_SET;
        }
        if (ServerLag.frozen()) {
            return LongSets.EMPTY_SET;
        }
        try {
            BlockStatePredictionHandler handler = ((ClientLevelAccessor) client).buildprint$predictions();
            // A new level gets a new handler, so sequences recorded against the old one must not
            // retire anything in it.
            if (level != clockLevel) {
                clock.clear();
                clockLevel = level;
            }
            // The tick count only advances on calls that get this far, so a frozen server or an
            // unreadable level pauses the timeout. It is recorded before the empty check so the
            // clock keeps running while nothing is pending.
            clock.record(++ticks, handler.currentSequence());
            Long2ObjectOpenHashMap<?> states = ((BlockStatePredictionHandlerAccessor) handler).buildprint$serverVerifiedStates();
            if (states.isEmpty()) {
                return LongSets.EMPTY_SET;
            }
            // This asks for the sequence reached ANSWER_TIMEOUT ticks back; at tick 100 that is
            // the one recorded by tick 40. A negative result means no tick that old is recorded
            // yet, for example in the first 60 ticks after a level change.
            int stale = clock.reachedBy(ticks - ANSWER_TIMEOUT);
            if (stale < 0) {
                return LongSets.EMPTY_SET;
            }
            // This copies the keys because states is the handler's live map, which the retire
            // below shrinks.
            LongSet prev = new LongOpenHashSet(states.keySet());
            // The same retire vanilla runs on a server answer; prev minus what is left is what it dropped.
            handler.endPredictionsUpTo(stale, client);
            // Retiring only removes entries, so an unchanged size means nothing was dropped.
            if (states.size() == prev.size()) {
                return LongSets.EMPTY_SET;
            }
            prev.removeAll(states.keySet());
            PrintLog.note("The server never answered {} block click(s); not waiting for them", prev.size());
            return prev;
        } catch (Throwable t) {
            broken = true;
            Buildprint.LOGGER.warn("BuildPrint can't see which blocks the server hasn't confirmed yet", t);
            return LongSets.EMPTY_SET;
        }
    }

    static boolean isPending(Level level, BlockPos pos) {
        if (broken || !(level instanceof ClientLevel client)) {
            return false;
        }
        try {
            BlockStatePredictionHandler handler = ((ClientLevelAccessor) client).buildprint$predictions();
            // Keys are BlockPos.asLong values.
            return ((BlockStatePredictionHandlerAccessor) handler).buildprint$serverVerifiedStates().containsKey(pos.asLong());
        } catch (Throwable t) {
            broken = true;
            Buildprint.LOGGER.warn("BuildPrint can't see which blocks the server hasn't confirmed yet", t);
            return false;
        }
    }

    /** Whether pending blocks can be read for this level; reads them once so a failure shows up here. */
    static boolean readable(Level level) {
        // Called for its side effect: a failing read sets broken before the check below.
        count(level);
        return !broken && level instanceof ClientLevel;
    }

    /** Any side of the block is itself still a pending place. */
    static boolean anyNeighbourPending(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (isPending(level, pos.relative(d))) {
                return true;
            }
        }
        return false;
    }

    /** How many places are waiting. */
    static int count(Level level) {
        if (broken || !(level instanceof ClientLevel client)) {
            return 0;
        }
        try {
            BlockStatePredictionHandler handler = ((ClientLevelAccessor) client).buildprint$predictions();
            return ((BlockStatePredictionHandlerAccessor) handler).buildprint$serverVerifiedStates().size();
        } catch (Throwable t) {
            broken = true;
            Buildprint.LOGGER.warn("BuildPrint can't see which blocks the server hasn't confirmed yet", t);
            return 0;
        }
    }

}

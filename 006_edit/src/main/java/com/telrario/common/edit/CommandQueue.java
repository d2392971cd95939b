package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sends world edits as chat commands, paced by {@link CommandPace}.
 * <p>
 * The first command that carries a check is sent alone and watched for in the
 * world; until it shows up nothing else is sent, and if it never does the
 * queue stops. After that, checked commands are tracked in flight so that
 * only a limited amount of unseen work is outstanding at once.
 */
public final class CommandQueue {

    /** Ticks to wait for the first checked command to show up in the world. */
    private static final int PROOF_TICKS = 100;
    /** Failed commands in a row, after the proof, that stop the queue. */
    private static final int ERRORS_TO_STOP = 3;

    /** Most blocks sent in one tick, unless a single command is larger on its own. */
    static final int BLOCKS_PER_TICK = 32768;
    /**
     * Limits on commands sent but not yet seen in the world: blocks, commands,
     * and ticks after which an unseen command is no longer counted.
     */
    static final int MAX_IN_FLIGHT_BLOCKS = 2 * BLOCKS_PER_TICK;
    /**
     * Counts only checked commands after the proof; unchecked commands are never in flight.
     */
    private static final int MAX_IN_FLIGHT_COMMANDS = 200;
    /**
     * At 20 ticks per second this is ten seconds. An in-flight command that times out is just
     * dropped, not counted as an error.
     */
    private static final int IN_FLIGHT_TICKS = 20 * 10;

    /** A block a command is expected to produce. */
    public record Check(BlockPos pos, BlockState expected) {
    }

    private record Cmd(String text, Check check, int weight) {
    }

    /** A sent command whose result has not been seen yet. */
    private static final class InFlight {
        final Check check;
        final int weight;
        /**
         * Ticks since the command was sent, advanced in settleInFlight.
         */
        int age;

        InFlight(Check check, int weight) {
            this.check = check;
            this.weight = weight;
        }
    }

    private final String what;
    private final int proofTicks;
    /**
     * A no-op by default, so block() can always run it.
     */
    private Runnable onBlocked = () -> {};

    private final Deque<Cmd> queue = new ArrayDeque<>();
    private final Deque<InFlight> inFlight = new ArrayDeque<>();
    private long inFlightBlocks;
    /**
     * Budget in use. It drains by one per tick and grows with each command sent.
     */
    private int counter;
    private long lastSent;
    private int sentTotal;
    private long sentWeight;
    // Kept by clear(), reset only by reset(): this is about the connection,
    // not about one batch of commands.
    private boolean proven;
    /**
     * Non-null only while the connection has not been proven.
     */
    private Check waitingFor;
    private int waitedTicks;
    private String blockedReason;
    private String lastError;
    private int errorsInARow;

    CommandQueue(String what) {
        this(what, PROOF_TICKS);
    }

    /** Lets the caller choose how many ticks the first checked command may take to show up. */
    CommandQueue(String what, int proofTicks) {
        this.what = what;
        this.proofTicks = proofTicks;
    }

    /** Runs whenever this queue stops for good. */
    void onBlocked(Runnable handler) {
        onBlocked = handler;
    }

    void add(String command) {
        add(command, null, 0);
    }

    /**
     * Queues a command. {@code check}, if given, is the block the command should
     * produce and is watched for in the world. {@code weight} is the blocks the
     * command adds, counted toward the per-tick and in-flight limits and toward
     * {@link #sentWeight}.
     */
    void add(String command, Check check, int weight) {
        // Once stopped, new commands are ignored until reset().
        if (blockedReason != null) return;
        queue.addLast(new Cmd(command, check, weight));
    }

    /** Weight sent so far, for jobs that measure their progress by it. */
    long sentWeight() {
        return sentWeight;
    }

    /** Whether the queue is waiting for its first checked command to show up. */
    boolean proving() {
        return waitingFor != null;
    }

    int size() {
        return queue.size();
    }

    int sent() {
        return sentTotal;
    }

    /** Why queued edits will never run on this connection, or null while they might. */
    public String blockedReason() {
        return blockedReason;
    }

    /** Drops queued and in-flight commands but keeps what the connection has proven. */
    void clear() {
        // blockedReason is kept, so a stopped queue stays stopped after clear().
        queue.clear();
        clearInFlight();
        waitingFor = null;
        waitedTicks = 0;
    }

    private void clearInFlight() {
        inFlight.clear();
        inFlightBlocks = 0;
    }

    /**
     * For a new connection. The onBlocked handler and lastSent are kept.
     */
    void reset() {
        queue.clear();
        clearInFlight();
        proven = false;       // a new connection proves itself again
        waitingFor = null;
        waitedTicks = 0;
        blockedReason = null;
        lastError = null;
        errorsInARow = 0;
        counter = 0;
        sentTotal = 0;
        sentWeight = 0;
    }

    /** Whether the player has the gamemaster command permission. */
    public static boolean isOperator(Minecraft mc) {
        // Any failure counts as non-operator, which means the slower budget pacing.
        try {
            return mc.player != null
                    && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        } catch (Throwable t) {
            return false;
        }
    }

    void onError(String message) {
        if (blockedReason != null) return;
        lastError = message;
        // The oldest command in flight is taken as the one that failed and is
        // not awaited any further.
        InFlight failed = inFlight.pollFirst();
        if (failed != null) inFlightBlocks -= failed.weight;
        if (!proven) {
            // Before the proof, any error stops the queue at once.
            block(message);
            return;
        }
        // Reset only when a checked command is sent after the proof; successful unchecked commands
        // don't end a streak.
        errorsInARow++;
        TelraRioCommon.LOGGER.warn("TelraRio edit: {} command failed: {}", what, message);
        // After the proof single failures are tolerated; a streak stops the queue.
        if (errorsInARow >= ERRORS_TO_STOP) block(message);
    }

    /** Stops the queue for a reason given outright, unless it is already stopped. */
    void refuse(String reason) {
        if (blockedReason == null) block(reason);
    }

    private void block(String reason) {
        // tick() passes lastError, which is null if no error ever arrived.
        blockedReason = reason == null || reason.isBlank() ? "nothing changed in the world" : reason;
        queue.clear();
        clearInFlight();
        waitingFor = null;
        TelraRioCommon.LOGGER.warn("TelraRio edit: stopped writing with {} for this connection: {}", what, blockedReason);
        // Runs once per stop, since every caller checks blockedReason first.
        onBlocked.run();
    }

    /**
     * Sends what this tick allows. Operators send up to
     * {@link CommandPace#opPerTick} commands per tick; everyone else spends a
     * budget that refills by one per tick.
     */
    void tick(Minecraft mc) {
        // The budget drains even on ticks when nothing can be sent.
        if (counter > 0) counter--;
        if (blockedReason != null || mc.player == null || mc.getConnection() == null || mc.level == null) return;
        // Blocks are compared by type only, so a different property state of the right block still
        // counts as shown up.
        if (waitingFor != null) {
            // Nothing more goes out until the first checked command shows up.
            if (mc.level.getBlockState(waitingFor.pos()).getBlock() != waitingFor.expected().getBlock()) {
                // Stops after proofTicks + 1 ticks without the block, with the last error or the
                // default reason.
                if (++waitedTicks > proofTicks) {
                    block(lastError);
                    return;
                }
                return;
            }
            proven = true;
            waitingFor = null;
            TelraRioCommon.LOGGER.info("TelraRio edit: {} works here; sending the rest", what);
        }
        // Settling before sending lets room freed this tick be used at once.
        settleInFlight(mc);
        boolean op = isOperator(mc);
        int perTick = CommandPace.opPerTick();
        int cost = CommandPace.nonOpCost();
        int sent = 0;
        long blocks = 0;
        // A non-operator at cost 20 sends 8 commands from an empty budget, then about one every 20
        // ticks. At cost 40 it sends 4, then one every 40 ticks.
        while (!queue.isEmpty() && (op ? sent < perTick : counter + cost <= CommandPace.SAFE_BUDGET)) {
            Cmd next = queue.peekFirst();
            // A command larger than the whole per-tick limit still goes out, alone.
            if (sent > 0 && blocks + next.weight() > BLOCKS_PER_TICK) break;
            // Don't send more while too much is still unseen.
            if (!inFlight.isEmpty()
                    && (inFlightBlocks + next.weight() > MAX_IN_FLIGHT_BLOCKS
                            || inFlight.size() >= MAX_IN_FLIGHT_COMMANDS)) break;
            // The in-flight limit applies only while something is outstanding, so a command
            // heavier than MAX_IN_FLIGHT_BLOCKS still goes out when nothing is.
            Cmd cmd = queue.pollFirst();
            // The length is checked on the converted text, since that is what goes over the wire.
            String text = ChatSafe.command(cmd.text());
            if (text.length() > CommandPace.maxCommand()) {
                // Left out rather than sent to a server that can't take it.
                TelraRioCommon.LOGGER.warn("TelraRio edit: left out a {}-character command this server can't take", text.length());
                // A skipped command adds no weight, so it never counts toward sentWeight progress.
                continue;
            }
            mc.getConnection().sendCommand(text);
            // Recorded per command so onDisconnect knows which pace to slow.
            CommandPace.lastSentAsOperator = op;
            // An operator also builds up this counter, so losing operator status starts
            // non-operator sending with that debt.
            counter += op ? 20 : cost;
            sent++;
            sentTotal++;
            sentWeight += cmd.weight();
            blocks += cmd.weight();
            lastSent = System.currentTimeMillis();
            // Unchecked commands before the first checked one go out without waiting.
            if (!proven && cmd.check() != null) {
                waitingFor = cmd.check();
                waitedTicks = 0;
                break;             // send nothing more until it shows up
            }
            // After the proof, checked commands are tracked until they show up.
            if (cmd.check() != null) {
                errorsInARow = 0;
                inFlight.addLast(new InFlight(cmd.check(), cmd.weight()));
                inFlightBlocks += cmd.weight();
            }
        }
    }

    /** Drops in-flight commands whose block has shown up or that have been waited on long enough. */
    private void settleInFlight(Minecraft mc) {
        Iterator<InFlight> it = inFlight.iterator();
        while (it.hasNext()) {
            InFlight f = it.next();
            // A command leaves when its block shows up or when it has aged past IN_FLIGHT_TICKS.
            if (++f.age <= IN_FLIGHT_TICKS
                    && mc.level.getBlockState(f.check.pos()).getBlock() != f.check.expected().getBlock()) {
                continue;
            }
            it.remove();
            inFlightBlocks -= f.weight;
        }
    }

    /** Whether commands are queued, awaited, or were sent in the last four seconds. */
    boolean recentlyActive() {
        return !queue.isEmpty() || waitingFor != null || !inFlight.isEmpty()
                || System.currentTimeMillis() - lastSent < 4_000;
    }

    /** When the last command went out, in milliseconds. */
    long lastSent() {
        return lastSent;
    }

}

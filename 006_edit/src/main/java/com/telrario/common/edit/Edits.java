package com.telrario.common.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * The backend registry: the backends in precedence order, which are available right now, and
 * per-tick routing.
 */
public final class Edits {
    private static final SingleplayerBackend SINGLEPLAYER_IMPL = new SingleplayerBackend();
    private static final PolicyPasteBackend SERVER_IMPL = new PolicyPasteBackend();
    private static final AxiomBackend AXIOM_IMPL = new AxiomBackend();
    private static final CommandBackend COMMANDS_IMPL = new CommandBackend();
    private static final WorldEditBackend WORLDEDIT_IMPL = new WorldEditBackend();

    public static final EditBackend SINGLEPLAYER = SINGLEPLAYER_IMPL;
    public static final EditBackend SERVER = SERVER_IMPL;
    public static final EditBackend AXIOM = AXIOM_IMPL;
    public static final EditBackend COMMANDS = COMMANDS_IMPL;
    public static final EditBackend WORLDEDIT = WORLDEDIT_IMPL;

    /**
     * List order is precedence. auto() returns the first available backend, so singleplayer is
     * chosen before server, Axiom, commands and WorldEdit.
     */
    private static final List<EditBackend> BACKENDS = List.of(SINGLEPLAYER, SERVER, AXIOM, COMMANDS, WORLDEDIT);

    /** Listeners told which backend was blocked or refused. */
    private static final List<Consumer<EditBackend>> BLOCKED = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static boolean initialized;

    /** Registers the networked backends and wires block notifications. Runs once. */
    public static synchronized void install() {
        // The flag is set before registering, so a registration that throws is not retried on a
        // later call.
        if (initialized) return;
        initialized = true;
        SERVER_IMPL.register();
        AXIOM_IMPL.register();
        COMMANDS_IMPL.queue.onBlocked(() -> blocked(COMMANDS));
        WORLDEDIT_IMPL.queue.onBlocked(() -> blocked(WORLDEDIT));
        AXIOM_IMPL.onRefused = () -> blocked(AXIOM);
        // Routes command feedback to the backends; an error goes to the queue that sent most recently.
        CommandFeedback.register(new CommandFeedback.Sink() {
            @Override public boolean commandsActive() { return sendingCommands(); }
            @Override public boolean worldEditActive() { return WORLDEDIT_IMPL.recentlyActive(); }
            // The error goes to the queue with the largest lastSent. On a tie the earlier
            // candidate wins, starting with the command queue.
            @Override public void onCommandError(String l) {
                CommandQueue latest = COMMANDS_IMPL.queue;
                CommandQueue worldEdit = WORLDEDIT_IMPL.lastQueue();
                if (worldEdit.lastSent() > latest.lastSent()) latest = worldEdit;
                if (AXIOM_IMPL.dataQueue().lastSent() > latest.lastSent()) latest = AXIOM_IMPL.dataQueue();
                latest.onError(l);
            }
            @Override public void sawFawe() { WORLDEDIT_IMPL.sawFawe(); }
            @Override public boolean faweActive() { return WORLDEDIT_IMPL.faweQueue.recentlyActive(); }
            @Override public void sawMessage(String text, boolean isError) {
                WORLDEDIT_IMPL.sawMessage(text, isError);
            }
        });
    }

    /** Ticks every backend. */
    public static void tick(Minecraft mc) {
        for (EditBackend b : BACKENDS) b.tick(mc);
    }

    /** Resets all backends and hands the new connection to {@link CommandPace}. */
    public static void onJoin(ClientPacketListener handler) {
        // Reset happens before CommandPace sees the new connection, so no queue state from the
        // previous server carries over.
        reset();
        CommandPace.onJoin(handler);
    }

    public static void onDisconnect(ClientPacketListener handler) {
        // Activity is read before reset, because reset clears what sendingCommands() reports.
        CommandPace.onDisconnect(handler, sendingCommands());
        reset();
    }

    /** Whether any command-sending backend was recently active. */
    private static boolean sendingCommands() {
        return COMMANDS_IMPL.queue.recentlyActive()
                || WORLDEDIT_IMPL.recentlyActive()
                || AXIOM_IMPL.dataActive();
    }

    private static void reset() {
        for (EditBackend b : BACKENDS) b.reset();
        FarChunks.reset();
    }

    private static void blocked(EditBackend backend) {
        for (Consumer<EditBackend> l : BLOCKED) l.accept(backend);
    }

    /** Backends in precedence order. */
    public static List<EditBackend> backends() {
        return BACKENDS;
    }

    public static EditBackend byId(String id) {
        for (EditBackend b : BACKENDS) if (b.id().equals(id)) return b;
        // Null for an unknown id.
        return null;
    }

    /** The highest-precedence backend available right now, or null. */
    public static EditBackend auto(Minecraft mc) {
        for (EditBackend b : BACKENDS) if (b.available(mc)) return b;
        return null;
    }

    public static List<EditBackend> available(Minecraft mc) {
        List<EditBackend> out = new ArrayList<>();
        for (EditBackend b : BACKENDS) if (b.available(mc)) out.add(b);
        return out;
    }

    /** Whether the command queue is not blocked and the server offers {@code /data}. */
    public static boolean canRunData(Minecraft mc) {
        // A null blocked reason means the command queue may send.
        return COMMANDS_IMPL.queue.blockedReason() == null && ServerCommands.has(mc, "data");
    }

    /** A job that applies the plan through the command backend's queue. */
    public static EditJob dataMerge(EditPlan plan) {
        return new DataMergeJob(COMMANDS_IMPL.queue, plan);
    }

    public static boolean fawe(Minecraft mc) {
        return WORLDEDIT_IMPL.available(mc) && WORLDEDIT_IMPL.fawe(mc);
    }

    public static String faweOff() {
        return WORLDEDIT_IMPL.faweOff();
    }

    public static net.minecraft.network.chat.Component takeNote() {
        return CommandPace.takeNote();
    }

    /** Adds a listener called with the backend that was blocked. */
    public static void onBlocked(Consumer<EditBackend> listener) {
        BLOCKED.add(listener);
    }
}

package com.telrario.common.rules;

import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldChoice;
import com.telrario.common.world.WorldSign;

/** Turns level arrivals into {@link WorldChoice.Arrival}s. */
public final class Arrivals {
    /** How long a backend asked for by a sent command is credited to the next login. */
    private static final long ASKED_MS = 30000L;

    private static boolean listening;

    /** The latest arrival; cleared on leaving. */
    private static volatile WorldChoice.Arrival arrival;

    /** Arrivals this soon after a login are the rest of the join, not a trip. */
    private static final long LOGIN_MS = 1000L;

    private static volatile long loginAt;

    /** Whether sent commands are watched for a backend switch. */
    private static volatile boolean followCommands;

    public static void followCommands(boolean on) {
        followCommands = on;
    }

    private Arrivals() {}

    /**
     * Start following level arrivals and sent commands. Safe to call more than once;
     * only the first call registers anything.
     */
    public static synchronized void listen() {
        // Installed before the guard below; install() checks its own flag, so repeated calls still
        // register the save channel once.
        HostedSave.install();

        if (listening) return;
        listening = true;
        WorldIds.listen();

        ClientHooks.onLevelArrival(Arrivals::arrived);

        // Remember the backend a command asks for, so the login that follows can be credited to it.
        ClientHooks.onSendCommand(Arrivals::commandSent);

        // Leaving forgets everything: the next server is not this one.
        ClientHooks.onLeave(mc -> {
            connected = false;
            arrival = null;
        });
    }

    /** Whether a level has arrived since the last leave; a login while connected is a server switch. */
    private static boolean connected;

    /** The backend the last watched command asked for, and when. */
    private static String askedBackend;
    private static long askedAt;

    private static void arrived(ClientHooks.LevelArrival e) {
        // Only a login that comes while a level has already arrived since the last leave counts as
        // a server switch. The first login after leaving does not.
        boolean switched = e.login() && connected;
        connected = true;
        long now = System.currentTimeMillis();
        if (e.login()) {
            loginAt = now;
        } else if (now - loginAt < LOGIN_MS) {
            return; // the rest of the join, not a trip
        }
        // Only a login takes the backend a recent command asked for; the ask is used up either way.
        String backend = null;
        if (e.login()) {
            // A command sent 20 s before the login credits its backend. One sent 40 s before does
            // not.
            if (askedBackend != null
                    && System.currentTimeMillis() - askedAt < ASKED_MS) {
                backend = askedBackend;
            }
            askedBackend = null;
        }

        // Every arrival but a login is marked as a respawn. Age, time and spawn stay 0, 0 and null
        // until current() fills them in.
        arrival = new WorldChoice.Arrival(e.dimension(), e.hashedSeed(), e.flat(), e.seaLevel(), switched, backend)
                .withClues(!e.login(), 0L, 0L, null);
    }

    /** Remembers which backend a sent command asked for, if any. */
    private static void commandSent(String command) {
        if (!followCommands) return;
        // A null name leaves the earlier ask and its time as they were.
        String name = com.telrario.common.world.WorldChoice.backendOf(command);
        if (name == null) return;
        askedBackend = name;
        askedAt = System.currentTimeMillis();
    }

    /** The latest arrival in this dimension, with the current server ids and clues, or {@code null}. */
    public static WorldChoice.Arrival current(String dimension) {
        // Read the volatile field once, so the checks and the result use the same arrival.
        WorldChoice.Arrival a = Arrivals.arrival;
        if (a == null || !a.dimension().equals(dimension)) return null;
        // In seconds, unlike the millisecond times kept above.
        long now = System.currentTimeMillis() / 1000;
        String spawn = CurrentWorld.spawn();
        WorldChoice.Arrival shown =
                a.withServerId(WorldIds.current()).withIds(WorldIds.all()).withClues(a.respawn(), CurrentWorld.age(), now, spawn);
        // A respawn never changes server.
        return a.respawn() ? shown.onSameServer() : shown;
    }

    /** The sign of the latest arrival in this dimension, or {@code null}. */
    public static WorldSign sign(String dimension) {
        WorldChoice.Arrival a = current(dimension);
        if (a == null) return null;
        return new WorldSign(a.seed(), a.flat(), a.seaLevel())
                .withServerId(a.serverId())
                .withClues(a.age(), a.now(), a.spawn());
    }
}

/*
 * Decides how a remote world key, the world a shared placement belongs to, relates to the world
 * the player is in now, using WorldKeys.place and WorldKeys.dimension. The maps passed in map a
 * remote place to a current place: as aliases they mean the two are the same world, and as
 * distinct they mean the pair was ruled out. judge and compare give the basic match, mayRecognize,
 * recognizeByGround and worthAsking decide whether a differently named world is worth matching up,
 * and state() folds a Verdict with load progress into one display State.
 */
package com.brivezo.sync;

import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldKeys;

import java.util.Map;
import java.util.Set;

public final class SharedWorld {
    private SharedWorld() {
    }

    public enum Verdict {
        HERE,
        NO_WORLD,
        OTHER_DIMENSION,
        ELSEWHERE
    }

    /**
     * Checks run in order: no current world, then a blank remote (no world constraint, so HERE),
     * then place, then dimension. Places match when they are equal or when aliases maps the remote
     * place to the current one. A dimension only counts as different when both sides report one,
     * so an unknown dimension still yields HERE.
     */
    public static Verdict judge(String remote, String current, Map<String, String> aliases) {
        if (current == null) {
            return Verdict.NO_WORLD;
        }
        if (remote == null || remote.isBlank()) {
            return Verdict.HERE;
        }
        String remotePlace = WorldKeys.place(remote);
        String currentPlace = WorldKeys.place(current);
        boolean sameWorld = remotePlace.equals(currentPlace)
            || (aliases != null && currentPlace.equals(aliases.get(remotePlace)));
        if (!sameWorld) {
            return Verdict.ELSEWHERE;
        }
        String remoteDimension = WorldKeys.dimension(remote);
        String currentDimension = WorldKeys.dimension(current);
        if (remoteDimension != null && currentDimension != null && !remoteDimension.equals(currentDimension)) {
            return Verdict.OTHER_DIMENSION;
        }
        return Verdict.HERE;
    }

    /**
     * compare tests equality before aliases, so this is true only when the places differ and the
     * alias map links them.
     */
    public static boolean aliased(String remote, String current, Map<String, String> aliases) {
        return "aliased".equals(compare(remote, current, aliases));
    }

    /**
     * True when the places differ, the pair is not recorded in distinct, and the dimensions agree
     * or either one is unknown. Null places or identical places give false.
     */
    public static boolean mayRecognize(String remote, String current, Map<String, String> distinct) {
        String remotePlace = WorldKeys.place(remote);
        String currentPlace = WorldKeys.place(current);
        if (remotePlace == null || currentPlace == null || remotePlace.equals(currentPlace)) {
            return false;
        }
        if (distinct != null && currentPlace.equals(distinct.get(remotePlace))) {
            return false;
        }
        String remoteDimension = WorldKeys.dimension(remote);
        String currentDimension = WorldKeys.dimension(current);
        return remoteDimension == null || currentDimension == null
            || remoteDimension.equals(currentDimension);
    }

    /**
     * Further requires that exactly one of the two keys is single-player.
     */
    public static boolean recognizeByGround(String remote, String current, Map<String, String> distinct) {
        return mayRecognize(remote, current, distinct)
            && WorldKeys.isSinglePlayer(remote) != WorldKeys.isSinglePlayer(current);
    }

    /**
     * Rejected in order: an unknown place, a fingerprint state of OTHER_WORLD, a pair recorded in
     * distinct, a remote place in distinctWorlds, and a single-player current world. A
     * single-player remote is still worth asking about when hostedBy recognises the current
     * server's address.
     */
    public static boolean worthAsking(String remote, String current, Map<String, String> distinct,
                                      Set<String> distinctWorlds,
                                      WorldFingerprint.State state) {
        String remotePlace = WorldKeys.place(remote);
        String currentPlace = WorldKeys.place(current);
        if (remotePlace == null || currentPlace == null
            || state == WorldFingerprint.State.OTHER_WORLD) {
            return false;
        }
        if (distinct != null && currentPlace.equals(distinct.get(remotePlace))) {
            return false;
        }
        if (distinctWorlds != null && distinctWorlds.contains(remotePlace)) {
            return false;
        }
        if (WorldKeys.isSinglePlayer(current)) {
            return false;
        }
        return !WorldKeys.isSinglePlayer(remote) || hostedBy(current) != null;
    }

    /**
     * Only "mp:" places qualify, and the three-character prefix is dropped. A trailing port is cut
     * only when the address holds exactly one colon that is not its first character, so
     * "host:25565" becomes "host" while an address with several colons is kept whole. Suffixes and
     * substrings of known tunnel hosts map to labels. "lan" covers localhost, .local, and the 10.,
     * 192.168., 127. and 172.16 to 172.31 private ranges; anything else gives null.
     */
    public static String hostedBy(String place) {
        String resolved = WorldKeys.place(place);
        if (resolved == null || !resolved.startsWith("mp:")) {
            return null;
        }
        String address = resolved.substring(3);
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            address = address.substring(0, colon);
        }
        if (address.endsWith(".essential-sps")) {
            return "essential";
        }
        if (address.endsWith(".e4mc.link")) {
            return "e4mc";
        }
        if (address.endsWith(".joinmc.link") || address.endsWith(".ply.gg") || address.endsWith(".playit.gg")) {
            return "playit.gg";
        }
        if (address.contains(".ngrok.") || address.endsWith(".ngrok-free.app")) {
            return "ngrok";
        }
        if (address.equals("localhost") || address.endsWith(".local") || address.startsWith("10.")
            || address.startsWith("192.168.") || address.startsWith("127.")
            || address.matches("172\\.(1[6-9]|2\\d|3[01])\\..*")) {
            return "lan";
        }
        return null;
    }

    /**
     * Returns a short label rather than a Verdict. It does not look at dimensions, and two
     * differing server places read as "other address" instead of "other world".
     */
    public static String compare(String remote, String current, Map<String, String> aliases) {
        if (current == null) {
            return "no world";
        }
        if (remote == null || remote.isBlank()) {
            return "none";
        }
        String remotePlace = WorldKeys.place(remote);
        String currentPlace = WorldKeys.place(current);
        if (remotePlace.equals(currentPlace)) {
            return "same";
        }
        if (aliases != null && currentPlace.equals(aliases.get(remotePlace))) {
            return "aliased";
        }
        boolean bothServers = remotePlace.startsWith("mp:") && currentPlace.startsWith("mp:");
        return bothServers ? "other address" : "other world";
    }

    public enum State {
        SHOWN,
        LOADING,
        ELSEWHERE,
        OTHER_DIMENSION,
        OTHER_WORLD,
        NOT_SHARED,
        DOWNLOAD_FAILED,
        LOAD_FAILED,
        WAITING
    }

    public enum Missing {
        NOT_SHARED,
        DOWNLOAD_FAILED,
        LOAD_FAILED
    }

    /**
     * Placement verdicts outrank everything else, then the world mismatch flag, then resolved,
     * then loading, then the missing reason. For example, ELSEWHERE with resolved=true still gives
     * ELSEWHERE. A HERE or null placement with nothing resolved, loading or missing gives WAITING.
     */
    public static State state(boolean resolved, boolean loading, Missing missing, Verdict placement,
                              boolean bedrockMismatch) {
        if (placement == Verdict.ELSEWHERE) {
            return State.ELSEWHERE;
        }
        if (placement == Verdict.OTHER_DIMENSION) {
            return State.OTHER_DIMENSION;
        }
        if (placement == Verdict.NO_WORLD) {
            return State.WAITING;
        }
        if (bedrockMismatch) {
            return State.OTHER_WORLD;
        }
        if (resolved) {
            return State.SHOWN;
        }
        if (loading) {
            return State.LOADING;
        }
        if (missing == null) {
            return State.WAITING;
        }
        return switch (missing) {
            case NOT_SHARED -> State.NOT_SHARED;
            case DOWNLOAD_FAILED -> State.DOWNLOAD_FAILED;
            case LOAD_FAILED -> State.LOAD_FAILED;
        };
    }
}

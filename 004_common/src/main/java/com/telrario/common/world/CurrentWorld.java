package com.telrario.common.world;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The identity of wherever the player is: the key under which its map is
 * stored, and the facts a sign is stamped with.
 */
public final class CurrentWorld {

    private CurrentWorld() {}

    /**
     * The key of the world the player is playing; null when not in a game.
     * Local worlds key by the server's own save folder; remote play keys by
     * the host's save identity when one was declared.
     */
    public static String key() {
        Minecraft mc = Minecraft.getInstance();
        // The server is used below, so a null one falls through to the remote branch.
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            MinecraftServer server = mc.getSingleplayerServer();
            String folder = saveFolder(server);
            // Without a save folder, the key falls back to the level name.
            return folder != null ? SaveKeys.key(server, folder)
                    : WorldKeys.singlePlayer(server.getWorldData().getLevelName());
        }

        ServerData sd = mc.getCurrentServer();
        // Without an address there is nothing to key remote play by.
        if (sd == null || sd.ip == null || sd.ip.isBlank()) return null;
        String dim = dimension();
        // A declared save wins over everything; otherwise a LAN game keys by its name and other
        // servers by their address.
        return dim == null ? null : guestKey(hostSaid, sd.isLan() ? sd.name : null, sd.ip, dim);
    }

    /**
     * Volatile so a value set on one thread is seen by readers on others.
     */
    private static volatile String hostSaid;

    /**
     * Records the save identity the host declared; blank or null clears it.
     */
    public static void hostSays(String saveId) {
        hostSaid = saveId == null || saveId.isBlank() ? null : saveId;
    }

    /**
     * The save identity the host declared, or null.
     */
    public static String hostedSave() {
        return hostSaid;
    }

    /**
     * The place key of the game this guest is in, when the host declared a
     * save or the game is on LAN; null otherwise and in single player.
     */
    public static String hostedPlace() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hasSingleplayerServer()) return null;
        ServerData sd = mc.getCurrentServer();
        String said = hostSaid;
        // && binds tighter, so this reads: no server, or no declared save and not LAN.
        if (sd == null || said == null && !sd.isLan()) return null;
        // A missing address becomes empty here instead of failing.
        return WorldKeys.place(guestKey(said, sd.isLan() ? sd.name : null,
                sd.ip == null ? "" : sd.ip, "x"));
    }

    public static void hostLeft() {
        hostSaid = null;
    }

    static String guestKey(String hostSaid, String lanName, String address, String dimension) {
        if (hostSaid != null) return WorldKeys.server("save-" + hostSaid, dimension);
        // A blank LAN name falls back to the address.
        if (lanName == null || lanName.isBlank()) return WorldKeys.server(address, dimension);
        // LAN names are prefixed, with ':' and '|' replaced.
        return WorldKeys.server("lan-" + lanName.strip().replace(':', '_').replace('|', '_'), dimension);
    }

    /**
     * The current dimension, as an id (e.g. {@code minecraft:overworld});
     * null when not in a game.
     */
    public static String dimension() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? null : mc.level.dimension().identifier().toString();
    }

    /**
     * Stamps a sign with the world's age, the current time in seconds, and
     * the spawn point; unchanged when there is no sign or no level.
     */
    public static WorldSign clues(WorldSign sign) {
        Minecraft mc = Minecraft.getInstance();
        if (sign == null || mc.level == null) return sign;
        // The current time is in whole seconds since the epoch.
        return sign.withClues(age(), System.currentTimeMillis() / 1000L, spawn());
    }

    /**
     * The level's game time, in ticks; 0 when not in a game.
     */
    public static long age() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getLevelData().getGameTime();
    }

    /**
     * The level's respawn point as "x,y,z"; null when not in a game.
     */
    public static String spawn() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        BlockPos p = mc.level.getRespawnData().pos();
        return p.getX() + "," + p.getY() + "," + p.getZ();
    }

    private static String saveFolder(MinecraftServer server) {
        try {
            // The level data file sits directly in the save folder, so its parent's name is the
            // folder name.
            Path dir = server.getWorldPath(LevelResource.LEVEL_DATA_FILE).getParent();
            Path name = dir == null ? null : dir.getFileName();
            return name == null ? null : name.toString();
        } catch (Exception e) {
            return null;
        }
    }
}

// Stand-in for the game's saved server list (servers.dat): entries a start or test adds, read by index.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class ServerList {
    /** The saved servers; load() reads this list, as the game reads servers.dat. */
    public static final List<ServerData> SAVED = new ArrayList<>();
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {}

    public void load() {
        servers.clear();
        servers.addAll(SAVED);
    }

    public ServerData get(int index) { return servers.get(index); }

    public int size() { return servers.size(); }
}

// Stand-in for the game class net.minecraft.class_641 (the saved server list) under intermediary names: load, add, remove, save.
package net.minecraft;

public class class_641 {
    /** What was last saved (the stand-in's servers file). */
    private static final java.util.List<class_642> SAVED = new java.util.ArrayList<>();
    private final java.util.List<class_642> servers = new java.util.ArrayList<>();

    public class_641(class_310 client) {}

    /** Loads the saved list. */
    public void method_2981() {
        servers.clear();
        synchronized (SAVED) { servers.addAll(SAVED); }
    }

    public int method_2984() { return servers.size(); }
    public class_642 method_2982(int i) { return servers.get(i); }

    /** Adds a server (hidden ones are not kept). */
    public void method_2988(class_642 server, boolean hidden) { if (!hidden) servers.add(server); }

    public void method_2983(class_642 server) { servers.remove(server); }

    /** Saves the list. */
    public void method_2987() {
        synchronized (SAVED) { SAVED.clear(); SAVED.addAll(servers); }
    }
}

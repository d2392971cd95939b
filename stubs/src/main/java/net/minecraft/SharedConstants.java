// Stand-in for the game's version constants: the version the host runs (-Dhost.minecraft, default 26.2, as the loader lists it).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private static final int DATA_VERSION = 4903;
    private static final int PROTOCOL_VERSION = 775;

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        String name = System.getProperty("host.minecraft", "26.2");
        return new WorldVersion() {
            @Override public String name() { return name; }

            @Override public DataVersion dataVersion() { return new DataVersion(DATA_VERSION); }
        };
    }

    public static int getProtocolVersion() { return PROTOCOL_VERSION; }
}

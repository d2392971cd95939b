// Stand-in for the legacy (1.8.9) Sodium port's platform information: the start is no development environment.
package net.caffeinemc.mods.sodium.client.services;

public class PlatformRuntimeInformation {
    private static final PlatformRuntimeInformation INSTANCE = new PlatformRuntimeInformation();

    public static PlatformRuntimeInformation getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }
}

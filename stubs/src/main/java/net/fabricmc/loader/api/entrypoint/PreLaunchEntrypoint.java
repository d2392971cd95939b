// Stand-in for the Fabric loader's pre-launch entrypoint type.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}

// Stand-in for the upstream Sodium GL command list (a handle; no GL calls are made here).
package net.caffeinemc.mods.sodium.client.gl.device;

public class CommandList {
}

/*
 * Load states that select upload budgets and time slices in the upload scheduler.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.upload;

public enum UploadMode {
    NORMAL,
    FAST_CAMERA,
    SPIKE_PROTECTION,
    MEMORY_PRESSURE,
    EMERGENCY
}

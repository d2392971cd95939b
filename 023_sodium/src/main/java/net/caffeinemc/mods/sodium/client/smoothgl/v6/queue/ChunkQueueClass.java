/*
 * Names four chunk queue classes, declared from CRITICAL down to DEFERRED.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.queue;

public enum ChunkQueueClass {
    CRITICAL,
    IMPORTANT,
    BACKGROUND,
    DEFERRED
}

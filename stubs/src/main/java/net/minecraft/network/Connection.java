// Stand-in for the game's network connection: a mixin target only; the single-player stand-in passes no packets through it.
package net.minecraft.network;

public class Connection {
    /** Why the connection ended; null while it is open (tests may set it). */
    public DisconnectionDetails disconnectionDetails;

    public DisconnectionDetails getDisconnectionDetails() { return disconnectionDetails; }
}

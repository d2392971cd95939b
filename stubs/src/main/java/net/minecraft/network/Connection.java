// Stand-in for the game's network connection: a mixin target only; the single-player stand-in passes no packets through it.
package net.minecraft.network;

public class Connection {
}

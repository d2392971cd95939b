// Stand-in for the server's per-player stat counter.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}

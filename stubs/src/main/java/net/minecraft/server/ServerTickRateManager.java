// Stand-in for the server's tick-rate manager.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() { return tickrate; }

    public void setTickRate(float rate) { this.tickrate = rate; }
}

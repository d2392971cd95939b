// Stand-in for the game class net.minecraft.class_640 (a player list entry) under intermediary names: the player's profile and ping.
package net.minecraft;

public class class_640 {
    private final com.mojang.authlib.GameProfile profile;
    private final int latency;

    /** An entry of this player with this ping (ms). */
    public class_640(com.mojang.authlib.GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public com.mojang.authlib.GameProfile method_2966() { return profile; }

    /** The ping in milliseconds. */
    public int method_2959() { return latency; }
}

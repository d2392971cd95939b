// Stand-in for the 1.8.9 game's options (the code never names its type; it only hands them on): the one video option
// the legacy Sodium port stand-in offers.
package net.minecraft.unmapped;

public class GameOptions {
    public boolean enableVsync = true;
}

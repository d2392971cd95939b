// Stand-in for the game class net.minecraft.class_640 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_640 {
    public com.mojang.authlib.GameProfile method_2966() { return null; }
    public double method_2959() { return 0; }
}

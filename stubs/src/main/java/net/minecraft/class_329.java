// Stand-in for the in-game HUD (InGameHud) under intermediary names: drawn once a frame.
package net.minecraft;

public class class_329 {
    public void method_1753(class_332 context, class_9779 tickCounter) {
    }
    /** The HUD icon of an effect. */
    public static net.minecraft.class_2960 method_71644(class_6880<class_1291> effect) { return class_2960.method_60656("mob_effect/" + effect.comp_349().id()); }
    private final net.minecraft.class_338 chat = new net.minecraft.class_338();
    public net.minecraft.class_338 method_1743() { return chat; }
    private final net.minecraft.class_337 bossBar = new net.minecraft.class_337();
    public net.minecraft.class_337 method_1740() { return bossBar; }

}

// Stand-in for the light texture (LightTexture) under intermediary names: each frame's update reads what the game's does (the player's night vision and darkness, the gamma option) and keeps what it computed; no texture is made.
package net.minecraft;

public class class_765 {
    /** What the last update computed: night vision (0..1), darkness (0..1) and the brightness option (gamma). */
    public float nightVision, darkness, gamma;

    /** Updates the light map for a frame, as the game does before it renders the level. */
    public void method_3313(float partialTick) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return;
        nightVision = player.method_6059(class_1294.field_5925) ? class_757.method_3174(player, partialTick) : 0F;
        gamma = mc.field_1690.method_42473().method_41753().floatValue();
        darkness = method_42596(player, gamma, partialTick);
    }

    /** How dark the darkness effect makes the light: none, as no effect of the stand-in darkens. */
    public float method_42596(class_1309 entity, float gamma, float partialTick) {
        return 0F;
    }
}

// Stand-in for the level loading screen (LevelLoadingScreen) under intermediary names: shown after a join while the level loads (two ticks); then it closes.
package net.minecraft;

public class class_3928 extends net.minecraft.class_437 {
    /** The loading progress shown (0..1). */
    private float field_61632;

    public class_3928() {
        super(class_2561.method_43471("multiplayer.downloadingTerrain"));
    }

    /** Draws the loading text. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 20, 0xFFFFFF);
    }

    /** The level loads over two ticks while the player is in it; once it is loaded the screen closes. */
    @Override
    public void method_25393() {
        if (field_22787.field_1687 == null || field_22787.field_1724 == null) return;
        field_61632 = Math.min(1F, field_61632 + 0.5F);
        if (field_61632 >= 1F) method_25419();
    }
}

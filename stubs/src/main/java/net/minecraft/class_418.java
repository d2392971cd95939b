// Stand-in for the game class net.minecraft.class_418 (the death screen) under intermediary names: the cause of death,
// Respawn and Title Screen; Esc does not close it.
package net.minecraft;

public class class_418 extends net.minecraft.class_437 {
    private final class_2561 message;

    public class_418(class_2561 message, boolean hardcore) {
        super(class_2561.method_43471("deathScreen.title"));
        this.message = message;
    }

    public class_418() {
        this(class_2561.method_43470(""), false);
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("deathScreen.respawn"), b -> net.minecraft.client.main.IntermediaryGame.respawn())
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("deathScreen.titleScreen"), b -> {
            net.minecraft.client.main.IntermediaryGame.leave();
            field_22787.method_1507(new class_442());
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 96, 200, 20).method_46431());
    }

    @Override
    public boolean method_25422() { return false; }

    /** The cause of death, then the buttons. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(field_22793, message.getString(), field_22789 / 2 - 100, 85, 0xFFFFFF, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}

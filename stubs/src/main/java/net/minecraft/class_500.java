// Stand-in for the game class net.minecraft.class_500 (the server list) under intermediary names: a button for each saved
// server, which connects to it, and Back.
package net.minecraft;

/**
 * Each saved server gets a button that connects at once, plus Back; the game's screen lists, pings
 * and selects servers instead.
 */
public class class_500 extends net.minecraft.class_437 {
    private final class_437 parent;

    public class_500(net.minecraft.class_437 parent) {
        super(class_2561.method_43471("multiplayer.title"));
        this.parent = parent;
    }

    public class_500(net.minecraft.class_442 parent) {
        this((class_437) parent);
    }

    @Override
    protected void method_25426() {
        class_641 servers = new class_641(field_22787);
        servers.method_2981();
        for (int i = 0; i < servers.method_2984(); i++) {
            class_642 server = servers.method_2982(i);
            method_37063(class_4185.method_46430(class_2561.method_43470(server.field_3752 + " (" + server.field_3761 + ")"),
                    b -> class_412.method_36877(this, field_22787, class_639.method_2950(server.field_3761), server, false, null))
                    .method_46434(field_22789 / 2 - 100, 32 + 24 * i, 200, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 - 52, 200, 20).method_46431());
    }
}

// Stand-in for the game class net.minecraft.class_412 (the connect screen) under intermediary names: it opens a TCP
// connection to the server's address; where none can be made the disconnect screen shows why (the stand-in speaks no
// game protocol, so a server that answers ends there too).
package net.minecraft;

public class class_412 extends net.minecraft.class_437 {
    /** The address the game was last told to connect to. */
    public static net.minecraft.class_639 target;
    private final class_437 parent;
    /** The connection's state as shown. */
    private class_2561 field_2413 = class_2561.method_43471("connect.connecting");

    private class_412(class_437 parent) {
        super(class_2561.method_43471("connect.connecting"));
        this.parent = parent;
    }

    /** Opens the connect screen and connects to the address off the client thread. */
    public static void method_36877(net.minecraft.class_437 parent, net.minecraft.class_310 client, net.minecraft.class_639 address,
            net.minecraft.class_642 info, boolean quick, net.minecraft.class_9112 transfer) {
        target = address;
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        Thread t = new Thread(() -> {
            class_2561 reason;
            try (java.net.Socket s = new java.net.Socket()) {
                s.connect(new java.net.InetSocketAddress(address.host(), address.port()), 3000);
                reason = class_2561.method_43470("The server answered, but this game speaks no network protocol");
            } catch (java.io.IOException | RuntimeException e) {
                reason = class_2561.method_43470(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            class_2561 why = reason;
            client.execute(() -> {
                if (client.field_1755 == screen) client.method_1507(new class_419(parent, class_2561.method_43471("connect.failed"), why));
            });
        }, "Server Connector");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 132, 200, 20).method_46431());
    }

    /** The state line, then the Cancel button. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_2413, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}

package land.webgui.compat;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Small calls into the game client. */
public final class Mc {

    private Mc() {}

    /** Shows a chat line to the local player; nothing happens without one. */
    public static void tell(String message) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(message), false);
        });
    }
}

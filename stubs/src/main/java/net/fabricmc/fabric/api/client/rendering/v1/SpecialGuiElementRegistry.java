// Stand-in for the Fabric API's registry of picture-in-picture GUI element renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_11239;
import net.minecraft.class_4597;

public final class SpecialGuiElementRegistry {
    private SpecialGuiElementRegistry() {}

    public static final List<Factory> FACTORIES = new ArrayList<>();

    public static void register(Factory factory) {
        FACTORIES.add(factory);
        net.minecraft.client.main.Host.registered("special GUI element renderer");
    }

    @FunctionalInterface
    public interface Factory {
        class_11239<?> createSpecialRenderer(Context context);
    }

    /** What a renderer is built with. */
    public interface Context {
        class_4597.class_4598 vertexConsumers();
    }
}

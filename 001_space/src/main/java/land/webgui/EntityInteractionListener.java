package land.webgui;

import land.webgui.server.WebviewAssets;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Using an entity that has a page bound to it shows that page to the player. */
public final class EntityInteractionListener {

    private EntityInteractionListener() {}

    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Server side only, and once per use: the off hand fires the callback again.
            if (!(player instanceof class_3222 serverPlayer) || hand != class_1268.field_5808) return class_1269.field_5811;
            String target = EntityBindingStore.target(entity.method_5667());
            if (target == null) return class_1269.field_5811;
            String url = WebviewAssets.resolve(target);
            if (url == null) {
                serverPlayer.method_7353(class_2561.method_43470("No page named " + target), false);
                return class_1269.field_5814;
            }
            WebviewNetworking.open(serverPlayer, url);
            return class_1269.field_5812;
        });
    }
}

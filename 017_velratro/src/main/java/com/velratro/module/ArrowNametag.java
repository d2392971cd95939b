/*
 * Labels the local player's own moving arrows with the player's name each frame. emit walks every
 * entity in client.field_1687, keeps class_1665 arrows whose method_24921 is client.field_1724 and
 * whose velocity passes the method_1027 threshold, and draws the name half a block above the
 * arrow's interpolated position, using a style built from the color and size settings.
 */
package com.velratro.module;

import net.minecraft.class_12180;
import net.minecraft.class_12187;
import net.minecraft.class_1297;
import net.minecraft.class_1665;
import net.minecraft.class_310;

/** Shows your name above your own arrows while they fly. */
public final class ArrowNametag extends Module {
    public static ArrowNametag INSTANCE;

    public final Setting.Color color = new Setting.Color("color", "Цвет подписи", 0xFFFFFF);
    public final Setting.Slider size =
            new Setting.Slider("size", "Размер подписи, %", 40, 200, 10, 100);

    public ArrowNametag() {
        super("arrownametag", "Arrow Nametag", "Ваш ник над вашей стрелой, пока она летит", "tag");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(color);
        settings.add(size);
        finishSettings();
    }

    void emit(class_310 client, float tickDelta) {
        // The OR forces a fully opaque alpha byte over the stored RGB value, and the label scale
        // is 0.32 times the size percentage, so size 100 gives 0.32 and size 200 gives 0.64.
        class_12187.class_12188 style = class_12187.class_12188.method_75566(0xFF000000 | color.value)
                .method_75565(0.32f * (float) size.value / 100f);
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity instanceof class_1665 arrow
                    && arrow.method_24921() == client.field_1724
                    && arrow.method_18798().method_1027() > 0.05) {
                class_12180.method_75551(client.method_1548().method_1676(),
                        arrow.method_30950(tickDelta).method_1031(0, 0.5, 0), style);
            }
        }
    }
}

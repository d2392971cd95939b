/*
 * Module whose settings choose walk and attack styles and whether they apply to the local player,
 * other players, or both. target maps a render state to the player whose body should be rendered,
 * or null for vanilla behaviour. raiseArms sets fixed angles on two model parts.
 */
package com.velratro.module;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_630;

/**
 * Меняет ходьбу и замах игрока от третьего лица — на себе и/или на других игроках.
 */
public final class PlayerAnimations extends Module {

    public static PlayerAnimations INSTANCE;

    public final Setting.Mode walk = new Setting.Mode("walk", "Ходьба", 1, "Обычная", "Статичная поза");

    public final Setting.Mode attack = new Setting.Mode("attack", "Удар", 1, "Обычный", "Без замаха");

    public final Setting.Bool self = new Setting.Bool("self", "На себе", true);
    public final Setting.Bool others = new Setting.Bool("others", "На других", true);

    public PlayerAnimations() {
        super("playeranimations", "Player Animations",
                "Меняет ходьбу и замах игрока от третьего лица", "sparkles");
        INSTANCE = this;
        settings.add(walk);
        settings.add(attack);
        settings.add(self);
        settings.add(others);
        finishSettings();
    }

    /** Чьё тело отдать в рендер модели — или null, чтобы оставить ванильное поведение. */
    public class_1657 target(class_10055 state) {
        class_310 client = class_310.method_1551();
        // Returns null when the state's field_53542 flag is set or no world is loaded.
        if (state.field_53542 || client.field_1687 == null) return null;

        // The state's field_53528 is looked up in the current world, and only players qualify.
        class_1297 entity = client.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657 player)) return null;

        // The local player follows the self setting and everyone else follows others. A player for
        // whom Emotes.isPlaying is true always gets null.
        return (player == client.field_1724 ? self.value : others.value) && !Emotes.isPlaying(player) ? player : null;
    }

    /**
     * Поднимает обе руки вверх; углы в радианах.
     */
    public static void raiseArms(class_630 right, class_630 left) {
        // Both arms share the first two angles. The third is mirrored in sign, 2.86 on the right
        // and -2.86 on the left.
        right.field_3654 = left.field_3654 = -0.16f;
        right.field_3675 = left.field_3675 = 0;
        right.field_3674 = 2.86f;
        left.field_3674 = -2.86f;
    }
}

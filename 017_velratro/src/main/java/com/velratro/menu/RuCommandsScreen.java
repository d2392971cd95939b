/*
 * Lists the custom commands held by RuCommands.INSTANCE and lets the user add or remove them. The
 * add button opens a one-field form whose value goes to addCustom; the callback returns null on
 * success and an error message when addCustom returns false. Rows are rebuilt from
 * customCommands() on every draw, so a removal shows on the next frame.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.module.RuCommands;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_437;

/** "Свои команды": user-added base commands whose subcommands are translated on send; added
 *  through a form, removed per row. */
public final class RuCommandsScreen extends MenuBase {
    public RuCommandsScreen(class_437 parent) {
        super("Свои команды", parent);
        this.fw = 750;
        this.fh = 760;
    }

    @Override
    protected void draw(class_332 ctx) {
        float y = frame(ctx, fx, fy, fw, fh, "Свои команды", this::back, "rc");
        Gfx.text(ctx, Gfx.Face.REGULAR,
                "Добавьте основную команду: её подкоманда тоже будет переводиться при отправке.",
                fx + 36, y + 28, th.muted, 15);
        Gfx.text(ctx, Gfx.Face.REGULAR,
                "Например, для /warp home добавьте /warp. Аргументы останутся как введены.",
                fx + 36, y + 54, th.muted, 14);
        textButton(ctx, "rc-add", fx + 36, y + 88, fw - 72, 52, "Добавить команду", true,
                () -> form("Новая команда", "Добавить",
                        List.of(new Field("Команда", "/warp", "", 33,
                                c -> Character.isLetterOrDigit(c) || c == '/' || c == '_' || c == '-' || c == ':')),
                        v -> RuCommands.INSTANCE.addCustom(v.get(0))
                                ? null
                                : "Введите новую команду (до 8 штук)"));
        List<String> customs = RuCommands.INSTANCE.customCommands();
        for (int i = 0; i < customs.size(); i++) {
            String command = customs.get(i);
            // Rows start 158 px below the title bar and step 57 px, a 48 px box plus a 9 px gap.
            float sy = y + 158 + i * 57;
            Gfx.box(ctx, fx + 36, sy, fw - 72, 48, 9, th.control, th.border);
            Gfx.text(ctx, Gfx.Face.MEDIUM, command, fx + 56, sy + 24, th.text, 16);
            textButton(ctx, "rc-del-" + i, fx + fw - 176, sy + 5, 120, 38, "Удалить", false,
                    () -> RuCommands.INSTANCE.removeCustom(command));
        }
    }
}

/*
 * Draws a full-screen notice of a newer release on top of MenuBase: a bold title, an optional
 * version line from VersionCheck.latest(), a muted hint and one close button. Every text line is
 * centred on the point (fx + 836, fy + 470.5) by subtracting half its measured width, and the
 * screen turns off its base's account, switch and menu-key options.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.module.VersionCheck;

import net.minecraft.class_332;

/** The fullscreen message shown when a new velratro release is available. */
public final class UpdateScreen extends MenuBase {

    public UpdateScreen() {
        super("Обновление velratro", null);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    protected boolean showAccount() {
        return false;
    }

    @Override
    protected boolean showSwitch() {
        return false;
    }

    @Override
    protected boolean menuKeyOpens() {
        return false;
    }

    @Override
    protected void draw(class_332 g) {
        float cx = this.fx + 836f;
        float cy = this.fy + 470.5f;
        VersionCheck.Info info = VersionCheck.latest();
        // A null result from VersionCheck.latest() becomes an empty version, which in turn blanks
        // the subtitle below.
        String version = info == null ? "" : info.version();

        String title = "Вышло новое обновление velratro";
        // Centering works as x = cx - width / 2; with fx at 0, a title measuring 400 wide starts
        // at 836 - 200 = 636.
        Gfx.text(g, Gfx.Face.BOLD, title, cx - Gfx.width(Gfx.Face.BOLD, title, 34) / 2f,
                cy - 120, th.text, 34);

        String sub = version.isEmpty() ? "" : "Версия " + version;
        Gfx.text(g, Gfx.Face.MEDIUM, sub, cx - Gfx.width(Gfx.Face.MEDIUM, sub, 18) / 2f,
                cy - 72, th.text, 18);

        String hint = "Чтобы обновить velratro, закройте Minecraft и запустите его заново";
        Gfx.text(g, Gfx.Face.REGULAR, hint, cx - Gfx.width(Gfx.Face.REGULAR, hint, 16) / 2f,
                cy - 30, th.muted, 16);

        textButton(g, "upd-close", cx - 130, cy + 48, 260, 50, "Закрыть", true,
                () -> field_22787.method_1592());
    }
}

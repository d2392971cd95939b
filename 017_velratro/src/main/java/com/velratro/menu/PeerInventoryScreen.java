/*
 * Shows the inventories that other players share, picking from PeerShare.withInventory() on every
 * frame. The selected peer is remembered by name in chosen. If that name is not in the current
 * list, the first peer is shown instead, so a peer who stops sharing simply falls back. The grid
 * draws slot indices 39 down to 36 and 40 across the top row, 9–35 in the middle rows and 0–8
 * along the bottom.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.module.PeerShare;
import com.velratro.module.Skins;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Inventories shared by friends: up to eight peers on the left, and the chosen peer's armor,
 *  offhand, main inventory and hotbar on the right. */
public final class PeerInventoryScreen extends MenuBase {
    /**
     * Set by a peer button; it starts empty, so the first peer is shown until a button is clicked.
     */
    private String chosen = "";

    public PeerInventoryScreen(class_437 parent) {
        super("Инвентарь друзей", parent);
        this.fw = 1000;
        this.fh = 600;
    }

    @Override
    protected void draw(class_332 ctx) {
        float y = frame(ctx, fx, fy, fw, fh, "Инвентарь друзей", this::back, "peerinv") + 20;
        List<PeerShare.Peer> peers = PeerShare.withInventory();
        float lx = fx + 24;
        if (peers.isEmpty()) {
            Gfx.text(ctx, Gfx.Face.REGULAR,
                    "• Пока никто не делится с вами инвентарём.", lx, y + 20, th.muted, 15);
            Gfx.text(ctx, Gfx.Face.REGULAR,
                    "• Друг включает это у себя: Игроки, Activity, «Мой инвентарь видят».", lx, y + 48, th.muted, 15);
            return;
        }
        var chose = peers.get(0);
        for (var p : peers)
            if (p.name().equals(chosen))
                chose = p;
        float py = y;
        // At most eight peer buttons are drawn, stacked 54 px apart.
        for (int i = 0; i < Math.min(8, peers.size()); i++) {
            var p = peers.get(i);
            textButton(ctx, "peer" + i, lx, py, 220, 46, p.name(), p == chose, () -> chosen = p.name());
            py += 54;
        }
        float gx = lx + 240, gw = fx + fw - 24 - gx;
        // Nine columns fill the panel width minus 20 px padding on each side; with fw 1000, gw is
        // 712, so cell is (712 - 40) / 9 ≈ 74.7 px.
        float cell = (gw - 40) / 9f;
        float gy = y + 62;
        String status = PeerShare.place(chose.name());
        Gfx.box(ctx, gx, y, gw, cell * 5 + 114, 14, th.control, th.border);
        // A null place means no location is given, and the title says so in place of a status.
        String title = chose.name() + (status == null ? ": сервер не показывает" : " " + status);
        Gfx.text(ctx, Gfx.Face.BOLD,
                Gfx.wrap(Gfx.Face.BOLD, title, 16, gw - 80, 1).get(0),
                gx + 58, y + 30, th.text, 16);
        Gfx.skinFace(ctx, Skins.of(chose.name()), gx + 20, y + 16, 28);
        // Top row: armor (helmet first) and the offhand slot at the far right.
        for (int i = 0; i < 4; i++)
            slot(ctx, chose, 39 - i, gx + 20 + i * cell, gy, cell);
        slot(ctx, chose, 40, gx + 20 + 8 * cell, gy, cell);
        // Main inventory rows, then the hotbar below them.
        for (int i = 9; i < 36; i++)
            slot(ctx, chose, i, gx + 20 + i % 9 * cell, gy + cell + 14 + (i / 9 - 1) * cell, cell);
        for (int i = 0; i < 9; i++)
            slot(ctx, chose, i, gx + 20 + i * cell, gy + cell * 4 + 28, cell);
    }

    private void slot(class_332 ctx, PeerShare.Peer p, int i, float sx, float sy, float cell) {
        Gfx.box(ctx, sx + 2, sy + 2, cell - 4, cell - 4, 6, th.selected, th.border);
        // get is called with indices up to 40, and a null entry leaves just the empty slot box.
        class_1799 stack = p.inventory().get(i);
        if (stack == null)
            return;
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(Gfx.guiX(sx + cell * 0.14f), Gfx.guiY(sy + cell * 0.14f));
        // Items render at 16 px in local units, so scaling by cell * 0.72 / 16 makes an item 72%
        // of a cell, and the 14% offset on each side centres it.
        float sc = Gfx.scale() * cell * 0.72f / 16f;
        ctx.method_51448().scale(sc, sc);
        ctx.method_51427(stack, 0, 0);
        ctx.method_51431(field_22793, stack, 0, 0);
        ctx.method_51448().popMatrix();
    }
}

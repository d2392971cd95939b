/*
 * Lets the user move local resource packs between two scrollable columns and then commit the
 * result. The constructor copies the repository's id list into both ids and original. Each draw
 * rebuilds both columns from ids, so a confirmed card click that adds or removes an id shows up on
 * the next frame. apply writes ids back and saves only when they differ from the snapshot, and
 * method_25432 releases the icon textures that iconOf registered. Scroll targets are kept per
 * column in scrollT, clamped inside column, while the wheel handler only nudges them.
 */
package com.velratro.menu;

import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5375;

/** Resource-pack screen: an "Available" list on the left and the enabled order on the right,
 *  topmost first, with each pack's pack.png as its icon. */
public final class PacksScreen extends MenuBase {
    /**
     * Registered texture id plus the pixel size of the source image, both passed to Gfx.texture
     * when the card is drawn.
     */
    private record Icon(class_2960 id, int width, int height) {}

    private final class_3283 repo;
    /**
     * Working id list in the repository's order, where the last entry is the topmost pack; this is
     * the only list card actions change.
     */
    private final List<String> ids = new ArrayList<>();
    /**
     * Snapshot taken at construction; apply compares against it so an untouched selection is not
     * pushed back to the repository.
     */
    private final List<String> original = new ArrayList<>();
    /**
     * Keyed by pack id; computeIfAbsent records nothing when the loader returns null, so a pack
     * without a usable icon is retried on later frames.
     */
    private final Map<String, Icon> icons = new HashMap<>();
    /**
     * Target scroll offset per column, 0 for the available list and 1 for the enabled list; sc
     * holds the animated position that follows each target.
     */
    private final float[] scrollT = new float[2];
    private final Anim.Scroller[] sc = {new Anim.Scroller(), new Anim.Scroller()};

    public PacksScreen(class_437 parent, class_3283 repo) {
        super("Ресурс-паки", parent);
        this.repo = repo;
        this.fw = 1180;
        this.fh = 800;
        repo.method_14445();
        // ids and original start as equal copies, so apply skips the write until a confirmed card
        // action edits ids.
        ids.addAll(repo.method_29210());
        original.addAll(ids);
    }

    @Override
    protected class_437 vanillaScreen() {
        return new class_5375(repo, value -> {
            field_22787.field_1690.method_49598(value);
            field_22787.method_1507(parent);
        }, field_22787.method_1479(), class_2561.method_43471("resourcePack.title"));
    }

    /** Only packs from the resourcepacks folder (ids starting with "file/") are listed here. */
    private static boolean localPack(class_3288 p) {
        return p.method_14463().startsWith("file/");
    }

    /**
     * Local packs whose id is not in ids, in the repository's listing order; rebuilt every frame,
     * so a confirmed toggle moves the card at once.
     */
    private List<class_3288> available() {
        var out = new ArrayList<class_3288>();
        for (class_3288 p : repo.method_14441())
            if (localPack(p) && !ids.contains(p.method_14463()))
                out.add(p);
        return out;
    }

    /**
     * Walks ids from the end so the last entry comes first, e.g. ids [a, b, c] yields c, b, a; ids
     * the repository no longer resolves and non-local packs are skipped.
     */
    private List<class_3288> selectedTopFirst() {
        var out = new ArrayList<class_3288>();
        for (int i = ids.size() - 1; i >= 0; i--) {
            var p = repo.method_14449(ids.get(i));
            if (p != null && localPack(p))
                out.add(p);
        }
        return out;
    }

    private void apply() {
        // List.equals compares element by element in order, so any change to membership or order
        // triggers the write and save; the screen closes either way.
        if (!ids.equals(original)) {
            repo.method_14447(ids);
            field_22787.field_1690.method_49598(repo);
        }
        back();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Every cached texture is released by id before the cache is cleared, so reopening the
        // screen registers fresh ones.
        for (var ic : icons.values())
            if (ic != null)
                field_22787.method_1531().method_4615(ic.id());
        icons.clear();
    }

    /** The pack's pack.png read and registered as a texture, cached per pack id and released when
     *  the screen closes; null if the pack has no pack.png or it can't be read. */
    private Icon iconOf(class_3288 p) {
        return icons.computeIfAbsent(p.method_14463(), id -> {
            // The pack's resource handle is closed by try-with-resources whether pack.png is read
            // or missing.
            try (var res = p.method_14458()) {
                var png = res.method_14410("pack.png");
                if (png == null)
                    return null;
                try (var in = png.get()) {
                    class_1011 img = class_1011.method_4309(in);
                    // The texture path joins the pack id's hash in hex with System.nanoTime, so
                    // two packs with colliding hashes, or a reload of the same pack, still get
                    // distinct ids.
                    class_2960 tid = class_2960.method_60655("velratro", "pack/" + Integer.toUnsignedString(id.hashCode(), 16)
                            + "_" + System.nanoTime());
                    field_22787.method_1531().method_4616(tid,
                            new class_1043(() -> "velratro_pack_" + id, img));
                    return new Icon(tid, img.method_4307(), img.method_4323());
                }
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Override
    protected void draw(class_332 ctx) {
        float top = frame(ctx, fx, fy, fw, fh, "Ресурс-паки", this::back, "pk");
        // Two equal columns share the frame width minus 28 px margins on each side and a 24 px
        // gutter; with fw 1180 each column is (1180 - 80) / 2 = 550 px.
        float col = (fw - 56 - 24) / 2f;
        float lx = fx + 28, rx = lx + col + 24;
        // Lists run from 62 px below the title bar to 96 px above the frame bottom, leaving room
        // for the buttons drawn at fh - 74.
        float ch = top + 27, area = top + 62, areaBot = fy + fh - 96;
        String la = "Доступные", ra = "Включённые";
        Gfx.text(ctx, Gfx.Face.BOLD, la, lx + (col - Gfx.width(Gfx.Face.BOLD, la, 19)) / 2f, ch, th.text, 19);
        Gfx.text(ctx, Gfx.Face.BOLD, ra, rx + (col - Gfx.width(Gfx.Face.BOLD, ra, 19)) / 2f, ch, th.text, 19);
        Gfx.fillRect(ctx, lx + col * 0.25f, ch + 20, col * 0.5f, 1, Gfx.a(acc(), 0.45f));
        Gfx.fillRect(ctx, rx + col * 0.25f, ch + 20, col * 0.5f, 1, Gfx.a(acc(), 0.45f));
        // The first argument picks the column's scroll slot: 0 for available packs and 1 for
        // enabled ones, which are shown top first.
        column(ctx, 0, available(), lx, area, col, areaBot, false);
        column(ctx, 1, selectedTopFirst(), rx, area, col, areaBot, true);
        float by = fy + fh - 74;
        textButton(ctx, "pk-folder", fx + 28, by, 260, 50, "Открыть папку паков", false, this::openFolder);
        textButton(ctx, "pk-ok", fx + fw - 28 - 220, by, 220, 50, "Готово", true, this::apply);
    }

    /** Creates resourcepacks/ if missing, then shows it in the system file manager. */
    private void openFolder() {
        try {
            var dir = field_22787.field_1697.toPath().resolve("resourcepacks");
            Files.createDirectories(dir);
            class_156.method_668().method_60932(dir.toAbsolutePath());
        } catch (Exception e) {
            Toasts.show("Не удалось открыть папку ресурс-паков", Toasts.Kind.ERROR);
        }
    }

    /**
     * Draws one scrollable column of 82 px cards with 10 px gaps and registers a click hit for
     * each visible card while the pointer is in the list area.
     */
    private void column(class_332 ctx, int which, List<class_3288> list, float cx, float ay, float w, float baseBot, boolean sel) {
        float cardH = 82, gap = 10, rowStride = cardH + gap;
        // With 8 cards the content is 8 * 92 = 736 px; in a 600 px viewport maxScroll is 136, and
        // it is 0 whenever everything fits.
        float contentH = list.size() * rowStride;
        float viewport = baseBot - ay;
        float maxScroll = Math.max(0, contentH - viewport);
        // Clamping here rather than in the wheel handler also pulls back a target left out of
        // range after the list shrinks.
        scrollT[which] = Math.max(0, Math.min(maxScroll, scrollT[which]));
        // The animated position steps toward the target each frame, and scroll mode 0 is passed
        // when animations are off.
        sc[which].step(scrollT[which], dt, anims() ? GuiSettings.scrollMode.index : 0);
        float scroll = sc[which].pos;
        Gfx.box(ctx, cx - 8, ay - 8, w + 16, viewport + 16, 14, Gfx.a(th.control, 0.35f), th.border);
        Gfx.scissor(ctx, cx - 4, ay - 4, w + 8, viewport + 8);
        float y = ay - scroll;
        if (list.isEmpty()) {
            String msg = sel ? "Ничего не включено" : "Все паки включены";
            Gfx.text(ctx, Gfx.Face.REGULAR, msg, cx + (w - Gfx.width(Gfx.Face.REGULAR, msg, 15)) / 2f, ay + 40, th.muted, 15);
        }
        // True only while the pointer is inside this column's viewport, so cards scrolled under
        // the clipped edge do not react.
        boolean hovered = mx >= cx && mx < cx + w && my > ay && my < baseBot;
        for (int i = 0; i < list.size(); i++) {
            var p = list.get(i);
            // Only cards at least partly inside the viewport, with 4 px slack, are drawn and
            // hit-tested; y still advances past the skipped ones.
            if (y + cardH > ay - 4 && y < baseBot + 4) {
                // The index passed to appear is capped at 7, so every card from the eighth on gets
                // the same value.
                float app = appear(Math.min(i, 7));
                float x = begin(ctx, app, cx + w / 2f, y + cardH / 2f);
                boolean hov = hovered && mx >= cx && mx < cx + w && my >= y && my < y + cardH;
                // The hover key includes the column index and pack id, so hover state does not
                // follow a card into the other column.
                float ht = hover("pk" + which + "-" + p.method_14463(), hov);
                Gfx.glow(ctx, cx, y, w, cardH, 12, glowColor(), ht * glow() * 0.6f);
                Gfx.box(ctx, cx, y, w, cardH, 12, Gfx.lerp(th.control, th.selected, ht),
                        Gfx.lerp(sel ? Gfx.a(acc(), 0.55f) : th.border, borderHi(), ht));
                Icon ic = iconOf(p);
                if (ic != null)
                    Gfx.texture(ctx, ic.id(), ic.width(), ic.height(), cx + 14, y + 17, 48);
                else
                    Gfx.image(ctx, "stack", cx + 20, y + 26, 30, th.text);
                float tx = cx + 76, tw = w - 94;
                // The title is cut to one wrapped line, and the description to at most two lines.
                String title = Gfx.wrap(Gfx.Face.BOLD, p.method_14457().getString(), 16, tw, 1).get(0);
                Gfx.text(ctx, Gfx.Face.BOLD, title, tx, y + 25, th.text, 16);
                boolean compat = p.method_14460().method_14437();
                // When the compatibility check is false, the description gets a warning prefix and
                // is drawn in red.
                String desc = (compat ? "" : "Несовместим с этой версией · ") + p.method_14459().getString().replace('\n', ' ');
                List<String> dlines = Gfx.wrap(Gfx.Face.REGULAR, desc, 12, tw, 2);
                for (int k = 0; k < dlines.size(); k++)
                    Gfx.text(ctx, Gfx.Face.REGULAR, dlines.get(k), tx, y + 48 + k * 15, compat ? th.muted : 0xFFFF8A8A, 12);
                // No hit is added for an enabled card whose method_14464 returns true, so that
                // card cannot be disabled from this screen.
                if (my > ay && my < baseBot && mx >= cx && mx < cx + w && (!sel || !p.method_14464())) {
                    final var pack = p;
                    // The click only opens a confirm dialog, and only confirming edits ids: add
                    // appends the id so the pack becomes topmost, and remove drops it by value.
                    hits.add(new Hit(cx, y, w, cardH, () -> confirm(
                            sel ? "Выключить ресурс-пак?" : "Включить ресурс-пак?", pack.method_14457().getString(),
                            sel ? "Выключить" : "Включить",
                            () -> { if (sel) ids.remove(pack.method_14463()); else ids.add(pack.method_14463()); })));
                }
                end(ctx, app, x);
            }
            y += rowStride;
        }
        ctx.method_44380();
    }

    @Override
    public boolean method_25401(double mx2, double my2, double ha, double va) {
        double half = fx + fw / 2.0;
        // The column is chosen by which half of the frame the pointer is over; each wheel notch
        // moves that target 70 px, clamped on the next draw. The event is always reported as
        // handled.
        int which = this.mx < half ? 0 : 1;
        scrollT[which] -= (float) va * 70;
        return true;
    }
}

/*
 * Shows a radial menu of the chosen emotes over a lightly dimmed game and plays the one the user
 * picks. Each frame, the render method works out which slice is under the cursor and stores it in
 * hovered. It then paints the slices and animated player icons into a pixel buffer through
 * Gfx.canvas and labels the centre hole. choose reads hovered, so it relies on a render having run
 * first; until then hovered is -1 and choosing only closes the screen. The tick hook and any mouse
 * click both lead to choose.
 */
package com.velratro.gui;

import com.velratro.module.Emotes;
import com.velratro.module.KeyInput;
import com.velratro.module.KeyNames;

import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5602;
import net.minecraft.class_630;

/** The emote wheel: a translucent screen opened with the Emotes wheel key.
 *  Releasing the key or clicking plays the emote under the cursor. */
public final class EmoteWheel extends class_437 {
    private static final float R = 118f; // wheel radius, gui px
    private static final float INNER = 52f; // dead zone radius, gui px

    private int hovered = -1; // index into the chosen list, -1 = none
    private final long openedAt = System.currentTimeMillis();

    public EmoteWheel() {
        super(class_2561.method_43470("Эмоции"));
    }

    @Override
    public boolean method_25421() {
        return false; // a game keeps running behind the wheel
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // light dim over the game instead of the vanilla background
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x66000000);
    }

    // Wheel radius, shrunk to fit short windows.
    private float radius() {
        // Keeps the wheel plus a 22 px margin inside half the window height; for example, a 200 px
        // tall window gives min(118, 78) = 78.
        return Math.min(R, field_22790 / 2f - 22f);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        Emotes em = Emotes.INSTANCE;
        final List<Integer> chosen = em.chosen();
        final float cx = field_22789 / 2f;
        final float cy = field_22790 / 2f;
        final float radius = radius();
        // The dead zone shrinks in step with the wheel, so with radius 78 it becomes 52 * 78 / 118
        // ≈ 34.4.
        final float inner = INNER * radius / R;
        // Fades the whole wheel in over 180 ms after opening; easeOut clamps, so alpha stays at 1
        // afterwards.
        float enter = Anim.easeOut((System.currentTimeMillis() - openedAt) / 180f);
        Gfx.beginGui();
        Gfx.setAlpha(enter);

        // Hit test: angle from the centre picks the slice under the cursor.
        int n = chosen.size();
        // Returning here also skips the hit test, which divides by n; alpha is reset first so
        // later drawing is not left faded.
        if (n == 0) {
            String msg = "Все эмоции выключены в настройках Emotes";
            Gfx.text(ctx, Gfx.Face.BOLD, msg,
                    cx - Gfx.width(Gfx.Face.BOLD, msg, 12f) / 2f, cy, 0xFFFFFFFF, 12f);
            Gfx.setAlpha(1f);
            return;
        }
        double dx = mouseX - cx, dy = mouseY - cy;
        double dist = Math.hypot(dx, dy);
        // Adding π/2 puts slice 0 at the top and adding π/n centres it there; the +1 and %1 keep
        // negative angles in range. With n=4, a cursor straight above gives
        // ((−π/2+π/2+π/4)/2π+1)%1·4 = 0.5, so slice 0, and one to the right gives 1.5, so slice 1,
        // making the slices run clockwise.
        hovered = dist < inner ? -1
                : (int) Math.floor((((Math.atan2(dy, dx) + Math.PI / 2 + Math.PI / n) / (Math.PI * 2)) + 1) % 1 * n);

        final int hov = hovered;
        final int count = n;
        // Changes every 50 ms, so the key string passed to canvas below also changes with the
        // animation frame, as well as with the hovered slice, slice count and Gfx.unit().
        final long frame = System.currentTimeMillis() / 50; // ~20 animated fps
        // Canvas side is the wheel diameter plus 2 px on each side.
        float d = radius * 2f + 4f;
        Gfx.canvas(ctx, "wheel", hov + ":" + count + ":" + frame + ":" + Gfx.unit(), cx - d / 2f, cy - d / 2f, d, d,
                (w, h, scale) -> {
                    int[] data = new int[w * h];
                    float mx = w / 2f, my = h / 2f;
                    float rad = radius * scale;
                    float inn = inner * scale;
                    // Icons sit on the circle halfway between the dead zone and the rim.
                    float mid = (radius + inner) / 2f * scale; // icon ring radius

                    // Backdrop ring: slices tinted, the hovered one brighter.
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // Sampling at pixel centres (+0.5) keeps the ring symmetric around the
                            // canvas middle.
                            double ddx = x + 0.5 - mx, ddy = y + 0.5 - my;
                            double rr = Math.hypot(ddx, ddy);
                            if (rr > rad)
                                continue; // outside the wheel: leave transparent
                            if (rr < inn) {
                                data[y * w + x] = 0xE6202228;
                                continue;
                            }
                            // Uses the same formula as the hit test, so the highlighted slice
                            // matches the one choose would play.
                            int slice = (int) Math.floor(((Math.atan2(ddy, ddx) + Math.PI / 2 + Math.PI / count)
                                    / (Math.PI * 2) + 1) % 1 * count);
                            data[y * w + x] = (slice == hov) ? 0xF05B45E0 : 0xD0161820;
                        }
                    }

                    double t = System.currentTimeMillis() / 1000.0;
                    for (int i = 0; i < count; i++) {
                        int id = chosen.get(i);
                        // Angle of slice i's centre, starting straight up, matching slice 0 in the
                        // hit test.
                        double a = -Math.PI / 2 + (Math.PI * 2) * i / count;
                        int is = (int) (radius * 0.42f * scale);
                        // Only the hovered icon animates, looping its progress from 0 to 4 every
                        // four seconds; the others are held at a fixed pose of 0.7.
                        float prog = (i == hov) ? (float) (t % 4.0) : 0.7f;
                        int[] icon = new Model3D()
                                .entity(class_5602.field_27577, Model3D.steve(),
                                        (class_630 model) -> Emotes.animate(id, prog, model.method_32086("head"),
                                                model.method_32086("body"), model.method_32086("right_arm"),
                                                model.method_32086("left_arm"), model.method_32086("right_leg"),
                                                model.method_32086("left_leg")))
                                .render(is, is, new Model3D.View(0.45f, 0.18f, is / 40f, is / 2f, is / 2f),
                                        -16f, 0f);
                        int ox = (int) (mx + Math.cos(a) * mid - is / 2f);
                        int oy = (int) (my + Math.sin(a) * mid - is / 2f);
                        for (int y = 0; y < is; y++) {
                            for (int x = 0; x < is; x++) {
                                int c = icon[y * is + x];
                                int tx = ox + x, ty = oy + y;
                                // Copies only icon pixels with alpha above 120 that land inside
                                // the canvas, overwriting the ring beneath them.
                                if ((c >>> 24) > 120 && tx >= 0 && ty >= 0 && tx < w && ty < h)
                                    data[ty * w + tx] = c;
                            }
                        }
                    }
                    return data;
                });

        // Cursor summary in the hole: the hovered emote (or the wheel name).
        String label = hovered < 0 ? "Эмоции" : Emotes.NAMES[chosen.get(hovered)];
        Gfx.beginGui();
        Gfx.text(ctx, Gfx.Face.BOLD, label, cx - Gfx.width(Gfx.Face.BOLD, label, 11f) / 2f,
                cy - 4f, 0xFFFFFFFF, 11f);
        String hint = "Отпустите " + KeyNames.name(em.wheel.key);
        Gfx.text(ctx, Gfx.Face.REGULAR, hint, cx - Gfx.width(Gfx.Face.REGULAR, hint, 8f) / 2f,
                cy + 12f, 0xFF9AA0AE, 8f);
        Gfx.setAlpha(1f);
    }

    private void choose() {
        List<Integer> chosen = Emotes.INSTANCE.chosen();
        // Checks the bounds again because the chosen list is fetched anew and may no longer match
        // the hovered index.
        int id = hovered >= 0 && hovered < chosen.size() ? chosen.get(hovered) : -1;
        method_25419();
        if (id >= 0)
            Emotes.INSTANCE.play(id);
    }

    /**
     * Once 60 ms have passed since opening, the first tick that finds the wheel key not held
     * commits the selection.
     */
    @Override
    public void method_25393() {
        // Short grace period after opening before the key release is checked.
        if (System.currentTimeMillis() - openedAt > 60
                && !KeyInput.isDown(field_22787.method_22683(), Emotes.INSTANCE.wheel.key))
            choose();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        choose(); // clicking anywhere commits the hovered slice
        return true;
    }
}

/*
 * Draws a full-screen loading splash in one of two animated styles chosen by
 * GuiSettings.startupStyle, with a caption and a progress bar along the bottom. All state is
 * static: start and last time the animation, shown smooths the bar, and the particle arrays are
 * built from the logo mask on first use. draw is meant to be called every frame, because a gap of
 * more than 1.5 seconds between calls restarts the animation from zero. Layout is done in a scaled
 * space from LoadingArt.scale, and alpha and GUI drawing state are reset before draw returns.
 */
package com.velratro.menu;

import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_332;

public final class StartupArt {

    private static final String MONO = "mono-wide";
    private static final String WORD = "wordmark";

    /**
     * start is the animation's zero time; last is the previous frame's time and serves both the
     * restart check and the frame delta.
     */
    private static long start = 0;
    private static long last = 0;
    /**
     * Displayed progress fraction; it is eased toward the reported value and never decreases.
     */
    private static float shown = 0f;

    /**
     * Each ribbon holds frequency, speed, amplitude, vertical position and phase, followed by
     * half-thickness, both position and half-thickness as fractions of height. Ribbon 0 is 0.8,
     * 0.12, 0.110, 0.30, 0, 0.10 and ribbon 4 is 1.8, 0.32, 0.062, 0.70, 5.2, 0.22.
     */
    private static final float[][] RIBBONS = new float[5][];

    static {
        for (int i = 0; i < 5; i++) {
            RIBBONS[i] = new float[]{
                    0.8f + i * 0.25f,
                    0.12f + i * 0.05f,
                    0.110f - i * 0.012f,
                    0.30f + i * 0.10f,
                    i * 1.3f,
                    0.10f + i * 0.03f
            };
        }
    }

    /**
     * Запрет на создание экземпляров класса.
     */
    private StartupArt() {
    }

    /**
     * Ограничивает значение диапазоном [0, 1].
     *
     * @param v исходное значение
     */
    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Рисует заставку загрузки игры.
     *
     * @param progress прогресс загрузки (0..1) или отрицательное значение, если он неизвестен
     * @param alpha прозрачность (0..1)
     */
    public static void draw(class_332 g, float progress, float alpha) {
        long now = System.currentTimeMillis();
        // On the first call last is 0, so the gap is huge and the animation starts fresh. The same
        // happens after any pause over 1.5 s, which also empties the bar.
        if (now - last > 1500) {
            start = now;
            shown = 0;
        }
        // The frame delta is capped at 0.1 s, so a long stall cannot make the bar jump.
        float dt = Math.min(0.1f, (now - last) / 1000f);
        last = now;
        if (progress >= 0) {
            // target is progress clamped to 0..1. Each frame closes dt*4.5 of the remaining gap,
            // for example about 7.5% at 60 fps, and never more than the whole gap.
            float target = Math.max(0, Math.min(1, progress));
            // полоса прогресса только растёт
            shown += Math.max(0, target - shown) * Math.min(1f, dt * 4.5f);
        }

        float t = (now - start) / 1000f;
        // Drawing uses a virtual space of the real size divided by scale, so every layout number
        // below is in scaled units.
        float scale = LoadingArt.scale(g.method_51421(), g.method_51443());
        float w = g.method_51421() / scale;
        float h = g.method_51443() / scale;
        Gfx.begin(0, 0, scale);
        Gfx.setAlpha(alpha);
        Gfx.fillRect(g, 0, 0, w, h, 0xFF000000);

        float cx = w / 2f;
        float cy = h / 2f - 20;
        float duration;

        // Index 1 selects the particles and any other index the silk ribbons; duration is the time
        // at which the caption begins fading in.
        if (GuiSettings.startupStyle.index == 1) {
            particles(g, t, w, h, cx, cy);
            duration = 2.6f;
        } else {
            silk(g, t, w, h, cx, cy);
            duration = 3.2f;
        }

        // The caption fades in over 0.6 s after duration; for example, silk at t = 3.5 gives (3.5
        // - 3.2) / 0.6 = 0.5.
        float appear = clamp((t - duration) / 0.6f);
        if (appear > 0.01f) {
            float a0 = Gfx.getAlpha();
            Gfx.setAlpha(a0 * appear);
            String label = "Загрузка игры…";
            Gfx.text(g, Gfx.Face.REGULAR, label, cx - Gfx.width(Gfx.Face.REGULAR, label, 15) / 2f,
                    h - 64, 0xFFA3A3A3, 15);
            Gfx.setAlpha(a0);
        }

        Gfx.fillRect(g, 0, h - 4, w, 4, 0x14FFFFFF);
        // Known progress uses the smoothed value. A negative progress fills the bar linearly over
        // 6 seconds from the animation start.
        float progressW = progress >= 0 ? shown : clamp(t / 6f);
        Gfx.fillRect(g, 0, h - 4, w * progressW, 4, 0xFFF5F5F5);
        // Alpha and GUI drawing state are restored so that later drawing is not affected.
        Gfx.setAlpha(1f);
        Gfx.beginGui();
    }

    /**
     * Волнистые ленты и постепенно проявляющийся логотип.
     */
    private static void silk(class_332 g, float t, float w, float h, float cx, float cy) {
        // Ribbon amplitude, and the brightness derived from it, grows from zero over the first 1.6
        // s.
        float grow = clamp(t / 1.6f);
        int steps = 120;
        for (float[] r : RIBBONS) {
            float freq = r[0], speed = r[1], baseAmp = r[2] * grow;
            float baseY = r[3];
            float phase = r[4];
            float hw = r[5] * h;
            // At full growth, ribbon 0 gets alpha 0.110 * 2.2, about 0.24.
            int col = Gfx.a(0xFFFFFFFF, Math.min(1f, baseAmp * 2.2f));
            for (int s = 0; s < steps; s++) {
                float u0 = s / (float) steps;
                float x0 = u0 * w;
                float x1 = (s + 1) / (float) steps * w;
                // The centre line adds two sines that move in opposite directions over time, with
                // amplitudes of 12% and 7% of the height.
                float yc = h * baseY
                        + (float) Math.sin(u0 * 5.0f * freq + t * speed * 3f + phase) * h * 0.12f
                        + (float) Math.sin(u0 * 2.2f - t * speed * 2f + phase) * h * 0.07f;
                // Each slice draws two gradients, transparent to col above the centre and col to
                // transparent below, which gives a soft band 2*hw tall.
                Gfx.gradient(g, x0, yc - hw, x1 - x0, hw, 0x00FFFFFF, col);
                Gfx.gradient(g, x0, yc, x1 - x0, hw, col, 0x00FFFFFF);
            }
        }

        // The wordmark width is 42% of the screen width, capped at 640; s is the height that
        // produces that width, from the image's width-per-unit-height ratio.
        float ww = Math.min(w * 0.42f, 640);
        float s = ww / Gfx.widthAtHeight(WORD, 1f);
        float x = cx - ww / 2f;
        float y = cy - s / 2f;
        // The reveal eases from 0 to 1 between t = 1.2 s and t = 3.0 s.
        float reveal = Anim.easeInOut(clamp((t - 1.2f) / 1.8f));
        if (reveal > 0.001f) {
            float a0 = Gfx.getAlpha();
            // Clipping the wordmark to the revealed width wipes it in from the left.
            Gfx.scissor(g, x, y - 4, ww * reveal, s + 8);
            Gfx.imageH(g, WORD, x, y, s, 0xFFFFFFFF);
            g.method_44380();
            if (reveal < 0.999f) {
                // The edge is 40 thin bars spread 36 units on each side of the reveal front. Alpha
                // falls off quadratically, from 0.5 at the front to 0 at the far left bar.
                float frontX = x + ww * reveal;
                for (int i = 0; i < 40; i++) {
                    float off = (i - 20) / 20.0f;
                    float fall = 1.0f - Math.abs(off);
                    Gfx.setAlpha(a0 * 0.5f * fall * fall);
                    Gfx.fillRect(g, frontX + off * 36, y - 6, 2, s + 12, 0xFFFFFFFF);
                }
                Gfx.setAlpha(a0);
            }
        }
    }

    /**
     * build fills these arrays together, one entry per logo sample; normX being null means they
     * have not been built yet.
     */
    private static float[] normX;
    private static float[] normY;
    private static float[] angle;
    private static float[] radius;
    private static float[] delay;
    private static float[] size;

    /**
     * Строит частицы анимации по маске лого: позиции остаются на нужных местах, а летят только
     * частицы.
     */
    private static void build() {
        class_1011 img = Gfx.source(MONO);
        // Without the image, only normX is set to an empty array, so particles draws nothing and
        // build is not tried again.
        if (img == null) {
            normX = new float[0];
            return;
        }
        // Every fifth pixel is sampled in each direction; the arrays are sized for the full grid
        // and trimmed to count afterwards.
        final int step = 5;
        int w = img.method_4307();
        int h = img.method_4323();
        int count = 0;
        float[] tx = new float[(w / step + 1) * (h / step + 1)];
        float[] ty = new float[tx.length];
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                // A sample counts when the top byte of the pixel value exceeds 120. Positions are
                // stored as fractions of the image width and height.
                if ((img.method_61940(x, y) >>> 24) > 120) {
                    tx[count] = x / (float) w;
                    ty[count] = y / (float) h;
                    count++;
                }
            }
        }
        normX = Arrays.copyOf(tx, count);
        normY = Arrays.copyOf(ty, count);
        angle = new float[count];
        radius = new float[count];
        delay = new float[count];
        size = new float[count];
        // The fixed seed 7 gives the same particle layout on every run.
        Random rnd = new Random(7);
        for (int i = 0; i < count; i++) {
            // The start angle is uniform over a full turn, the radius factor lies in [0.5, 1.5),
            // the delay is up to 0.8 s and the size is 1.3 to 2.6 units.
            angle[i] = rnd.nextFloat() * 6.2832f;
            radius[i] = 0.5f + rnd.nextFloat();
            delay[i] = rnd.nextFloat() * 0.8f;
            size[i] = 1.3f + rnd.nextFloat() * 1.3f;
        }
    }

    private static float ease(float x) {
        x = clamp(x);
        float u = 1f - x;
        // Quartic ease-out: ease(0.5) = 1 - 0.5^4 = 0.9375.
        return 1f - u * u * u * u;
    }

    /**
     * Частицы слетаются в логотип, затем гаснут, и проявляется сам логотип со свечением.
     */
    private static void particles(class_332 g, float t, float w, float h, float cx, float cy) {
        if (normX == null) build();

        float logoW = 340;
        float s = logoW / Gfx.widthAtHeight(MONO, 1f);
        float x = cx - logoW / 2f;
        float y = cy - s / 2f;

        // Phase times in seconds: particles start at FORM plus their own delay, the logo and glow
        // begin at HOLD, DISS sets the glow fall-off, and GAP delays the particle fade.
        float FORM = 0.1f, HOLD = 2.2f, DISS = 1.2f, GAP = 0.2f, LOGO_IN = 0.9f;

        float glowC = 0;
        // glowC is the larger of a pulsing level ramped in over 0.8 s and a fall-off from 1 at
        // HOLD to 0 at HOLD + DISS. At t = HOLD, gin is 0 and gout is 1, so the glow starts at
        // full strength.
        if (t >= HOLD) {
            float gin = clamp((t - HOLD) / 0.8f);
            float gpulse = 0.35f + 0.12f * (float) Math.sin(t * 1.6);
            float gout = clamp(1f - (t - HOLD) / DISS);
            glowC = gpulse * gin;
            glowC = Math.max(glowC, gout);
        }
        float a0 = Gfx.getAlpha();
        if (glowC > 0.01f) {
            Gfx.setAlpha(a0 * glowC);
            Gfx.softGlow(g, cx, cy, 900, 0xFFFFFFFF);
            Gfx.setAlpha(a0);
        }

        // Particles fade out over 0.7 s, starting at HOLD + GAP = 2.4 s.
        float partA = clamp(1f - (t - HOLD - GAP) / 0.7f);
        if (partA > 0.01f) {
            for (int i = 0; i < normX.length; i++) {
                // Each particle travels for 1.5 s after its own start, from a point on a circle of
                // radius radius * 0.6 * max(w, h) around the centre to its logo target.
                float f = ease((t - FORM - delay[i]) / 1.5f);
                float tx = x + normX[i] * logoW;
                float ty = y + normY[i] * s;
                float reach = radius[i] * Math.max(w, h) * 0.6f;
                float sx = cx + (float) Math.cos(angle[i]) * reach;
                float sy = cy + (float) Math.sin(angle[i]) * reach;
                float px = sx + (tx - sx) * f;
                float py = sy + (ty - sy) * f;
                // Particle alpha rises from 0.15 to 1 as the particle arrives.
                Gfx.fillRect(g, px, py, size[i], size[i], Gfx.a(0xFFFFFFFF, (0.15f + 0.85f * f) * partA));
            }
        }

        // The solid logo fades in over LOGO_IN seconds after HOLD, while the particles fade out.
        float logoA = clamp((t - HOLD) / LOGO_IN);
        if (logoA > 0.01f) {
            Gfx.setAlpha(a0 * logoA);
            Gfx.imageH(g, MONO, x, y, s, 0xFFFFFFFF);
            Gfx.setAlpha(a0);
        }
    }
}

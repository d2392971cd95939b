package com.velratro.gui;

/** Pure math for the GUI's motion: appear poses, scroll physics and hover
 *  curves. No Minecraft types here. */
public final class Anim {
    /** Entry-animation names; the index is the kind passed to {@link #eval}. */
    public static final String[] APPEAR = {
            "Нет", "Появление", "Масштаб", "Снизу", "Сверху", "Слева", "Справа",
            "Пружина", "Падение", "Всплытие", "Раскрытие по высоте",
            "Раскрытие по ширине", "Поворот", "Вспышка",
            "Резина", "Волна"};

    /** Scroll-animation names (index 0 = instant). */
    public static final String[] SCROLL = {"Нет", "Очень быстрая", "Быстрая",
            "Плавная", "Мягкая", "Очень мягкая", "Тягучая", "Пружина мягкая",
            "Пружина упругая", "Пружина резкая", "Пружина волнистая", "Инерция"};

    /** Scroll kind per setting: 0 instant, 1 exponential smoothing, 2 damped spring. */
    private static final int[] S_KIND = {0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2};
    /** Smoothing rate (kind 1) or spring stiffness (kind 2). */
    private static final float[] S_P1 = {0, 28, 20, 14, 9, 6, 4, 140f, 240f, 420f, 160f, 60f};
    /** Spring damping (kind 2 only). */
    private static final float[] S_P2 = {0, 0, 0, 0, 0, 0, 0, 16f, 18f, 26f, 9f, 11f};

    /** Hover-transition names (index 0 = instant). */
    public static final String[] HOVER = {"Мгновенно", "Рывок", "Очень быстро", "Быстро",
            "Плавно", "Мягко", "Медленно", "Тягуче", "Сглаженно", "Разгон", "Торможение",
            "Пружинно"};

    /** Hover approach rates (per second) by setting index. */
    private static final float[] H_RATE = {0, 40, 30, 20, 12, 8, 5, 3, 12, 12, 12, 14};

    private Anim() {
    }

    /**
     * Pins v to [0,1]. Every easing below clamps its input first, so out-of-range phases hold the
     * end values.
     */
    public static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Cubic ease-out, 1-(1-t)^3: quick start and gentle landing. For example, t=0.5 gives 0.875.
     */
    public static float easeOut(float t) {
        t = clamp01(t);
        float p = 1f - t;
        return 1f - p * p * p;
    }

    public static float easeIn(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    public static float easeInOut(float t) {
        t = clamp01(t);
        // Cubic in the first half and mirrored in the second. Both branches give 0.5 at t=0.5, so
        // the curve has no jump.
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * Back ease-out runs from 0 to 1. It overshoots to about 1.10 near t≈0.58 before settling.
     */
    public static float back(float t) {
        t = clamp01(t);
        float c1 = 1.70158f, c3 = c1 + 1f;
        float x = t - 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }

    /**
     * Built from four parabola arcs. Each arc meets 1 at its right end, and bounce(0)=0,
     * bounce(1)=1.
     */
    public static float bounce(float t) {
        t = clamp01(t);
        if (t < 1 / 2.75f)
            return 7.5625f * t * t;
        if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            return 7.5625f * t * t + 0.75f;
        }
        if (t < 2.5 / 2.75) {
            t -= 2.25f / 2.75f;
            return 7.5625f * t * t + 0.9375f;
        }
        t -= 2.625f / 2.75f;
        return 7.5625f * t * t + 0.984375f;
    }

    public static float elastic(float t) {
        t = clamp01(t);
        // Endpoints are returned exactly. The formula alone gives about 1.0005 at t=1.
        if (t == 0 || t == 1)
            return t;
        return (float) (Math.pow(2, -10 * t) * Math.sin((t * 10f - 0.75) * (2 * Math.PI / 3)) + 1);
    }

    /** Transient entry pose for one animation {@code kind} at time-phase
     *  {@code t} in [0,1]. {@code intensity} scales the travel. */
    public static Pose eval(int kind, float t, float intensity) {
        // Starts as the identity pose, which kind 0 and unknown kinds return unchanged. Every kind
        // reaches identity at t=1, so a settled element is drawn untouched.
        Pose p = new Pose();
        t = clamp01(t);
        final float o = easeOut(t);
        final float inv = 1f - o;
        switch (kind) {
            case 0 -> {
            } // пусто
            case 1 -> p.a = o; // появление
            case 2 -> { // масштаб
                p.a = o;
                // With intensity 1 at t=0 the scale is 0.9, growing to 1.
                float s = 1f - 0.1f * inv * intensity;
                p.sx = p.sy = s;
            }
            case 3 -> { // снизу
                p.a = o;
                p.dy = 70f * inv * intensity;
            }
            case 4 -> { // сверху
                p.a = o;
                p.dy = -70f * inv * intensity;
            }
            case 5 -> { // слева
                p.a = o;
                p.dx = -90f * inv * intensity;
            }
            case 6 -> { // справа
                p.a = o;
                p.dx = 90f * inv * intensity;
            }
            case 7 -> { // пружина
                // Fully opaque by t≈0.56 while the scale is still overshooting.
                p.a = clamp01(t * 1.8f);
                float s = 1f - 0.22f * (1f - back(t)) * intensity;
                p.sx = p.sy = s;
            }
            case 8 -> { // падение
                // Opaque by t=1/3 so the bounces are visible.
                p.a = clamp01(t * 3f);
                float b = bounce(t);
                p.dy = -90f * (1f - b) * intensity;
            }
            case 9 -> { // всплытие (overshoot pop)
                p.a = clamp01(t * 2f);
                float s = back(t);
                p.dy = 60f * (1f - s) * intensity;
            }
            case 10 -> { // раскрытие по высоте
                p.a = o;
                // The 0.04 floor keeps the scale positive when intensity exceeds 1. At intensity 1
                // and t=0 it is exactly 0.04.
                p.sy = Math.max(0.04f, 1f - 0.96f * inv * intensity);
            }
            case 11 -> { // раскрытие по ширине
                p.a = o;
                p.sx = Math.max(0.04f, 1f - 0.96f * inv * intensity);
            }
            case 12 -> { // поворот
                p.a = o;
                p.rot = -8f * inv * intensity;
                float s = 1f - 0.1f * inv * intensity;
                p.sx = p.sy = s;
            }
            case 13 -> { // вспышка (wind-up breathe)
                p.a = o;
                float s = 1f + 0.12f * inv * intensity;
                p.sx = p.sy = s;
            }
            case 14 -> { // резина (squash & stretch)
                p.a = clamp01(t * 3f);
                float e = elastic(t);
                float s = 1f - 0.4f * (1f - e) * intensity;
                p.sx = p.sy = s;
            }
            case 15 -> { // волна
                p.a = o;
                // Decaying ripple; the (1-t) factor makes it 0 at t=1.
                float wave = 14f * (1f - t) * (float) Math.sin(t * 12f);
                p.dy = (40f * inv + wave) * intensity;
            }
            default -> {
            }
        }
        return p;
    }

    /** Transient entry pose: alpha, scale, offset and rotation. */
    public static final class Pose {
        public float a = 1f;
        public float sx = 1f, sy = 1f;
        public float dx, dy;
        public float rot; // degrees
    }

    /** Scroll position that chases a target, either by exponential smoothing
     *  or by a damped spring, depending on the chosen scroll setting. */
    public static final class Scroller {
        public float pos, vel;

        public Scroller() {
        }

        /**
         * Jumps to a position with no leftover velocity.
         */
        public void snap(float to) {
            pos = to;
            vel = 0f;
        }

        /** Advance one frame toward {@code target}; snaps when settled. */
        public void step(float target, float dt, int setIndex) {
            // setIndex indexes all three tables, which share SCROLL's length of 12.
            int kind = S_KIND[Math.max(0, Math.min(S_KIND.length - 1, setIndex))];
            float k1 = S_P1[setIndex], k2 = S_P2[setIndex];
            if (kind == 0) {
                pos = target;
                vel = 0f;
                return;
            }
            if (kind == 1) {
                // Frame-rate independent smoothing. With k1=14 and dt=1/60 it covers 1-e^-0.233 ≈
                // 21% of the remaining gap.
                pos += (target - pos) * (1f - (float) Math.exp(-k1 * dt));
                vel = 0f;
            } else {
                // damped spring, substepped so high stiffness stays stable
                int n = Math.max(1, (int) Math.ceil(dt / 0.004166667f));
                // Substeps are at most 1/240 s, so dt=1/60 gives n=4.
                float h = dt / n;
                for (int i = 0; i < n; i++) {
                    // Semi-implicit Euler: velocity is updated first, and the new velocity moves
                    // the position.
                    float acc = k1 * (target - pos) - k2 * vel;
                    vel += acc * h;
                    pos += vel * h;
                }
            }
            // Settling within 0.15 px and under 2 px/s ends the tail, which would otherwise creep
            // on.
            if (Math.abs(target - pos) < 0.15f && Math.abs(vel) < 2f) {
                pos = target;
                vel = 0f;
            }
        }
    }

    /** Advance a hover value one frame: returns the new progress in [0,1]. */
    public static float hoverStep(float current, boolean hovered, float judiciousness,
            int setIndex, float dt) {
        float target = hovered ? 1f : 0f;
        // Index 0 or below jumps straight to the target.
        if (setIndex <= 0)
            return target;
        // judiciousness scales the rate. Rate 12, dt=1/60 and judiciousness 1 close 18% of the gap
        // per frame.
        float next = current + (target - current)
                * (1f - (float) Math.exp(-H_RATE[setIndex] * dt * judiciousness));
        // Snaps within 0.008 so the value actually reaches 0 or 1.
        if (Math.abs(target - next) < 0.008f)
            return target;
        return next;
    }

    /** Shape the raw 0..1 hover progress per the chosen set. */
    public static float hoverShape(int setIndex, float p) {
        p = clamp01(p);
        // Only sets 8–11 reshape the progress; others stay linear. Set 11 can exceed 1, since back
        // peaks near 1.10 and is capped at 1.12.
        return switch (setIndex) {
            case 8 -> p * p * (3f - 2f * p); // smooth stop
            case 9 -> p * p * p; // acceleration
            case 10 -> easeOut(p); // deceleration
            case 11 -> Math.min(1.12f, back(p)); // overshoot bounce
            default -> p;
        };
    }
}

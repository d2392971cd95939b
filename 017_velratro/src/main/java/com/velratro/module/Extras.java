/*
 * Groups several client modules as nested classes. Each module registers its settings in its
 * constructor and exposes per-frame or per-tick hooks. Animations keeps timestamps in its static
 * INSTANCE and turns them into pixel offsets or multipliers through one cubic ease-out, so its
 * static hooks must run every frame for transitions to restart at the right moments. MotionBlur
 * returns a cached effect identifier or null for each frame, while AutoCommand and FakePlayer do
 * their work in tick(). FtRegions draws a preview box around the block the crosshair points at,
 * Grounded declares an overloaded getter/setter pair, and ItemPhysic only holds settings.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1109;
import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_12187;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_5819;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.lwjgl.glfw.GLFW;

/**
 * Дополнительные модули: анимации, физика предметов, размытие в движении,
 * автокоманды, фейковый игрок и регионы FunTime.
 */
public final class Extras {

    /**
     * Only a namespace for the nested modules; it has no instances.
     */
    private Extras() {
    }

    /**
     * Плавные анимации: список игроков, чат, рамка хотбара и смена вида.
     */
    public static final class Animations extends Module {

        /**
         * Set by the constructor. Every static hook reads its state through this field, and on()
         * treats null as disabled.
         */
        public static Animations INSTANCE;

        /**
         * Список игроков плавно выезжает при открытии.
         */
        public final Setting.Bool tab = new Setting.Bool("tab",
                "\u041f\u043b\u0430\u0432\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a \u0438\u0433\u0440\u043e\u043a\u043e\u0432 (Tab)", true);
        public final Setting.Slider tabTime = new Setting.Slider("tabTime",
                "Tab: \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c, \u043c\u0441", 50, 800, 25, 200);

        /**
         * Чат при открытии плавно выезжает с выбранной стороны.
         */
        public final Setting.Bool chat = new Setting.Bool("chat",
                "\u041f\u043b\u0430\u0432\u043d\u043e\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0447\u0430\u0442\u0430", true);
        public final Setting.Slider chatTime = new Setting.Slider("chatTime",
                "\u0427\u0430\u0442: \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c, \u043c\u0441", 50, 800, 25, 200);
        public final Setting.Mode chatFrom = new Setting.Mode("chatFrom",
                "\u0427\u0430\u0442 \u0432\u044b\u0435\u0437\u0436\u0430\u0435\u0442", 0, "\u0421\u043d\u0438\u0437\u0443", "\u0421\u043b\u0435\u0432\u0430", "\u0421\u0432\u0435\u0440\u0445\u0443", "\u041f\u0440\u0443\u0436\u0438\u043d\u043e\u0439 \u0441\u043d\u0438\u0437\u0443");
        public final Setting.Slider chatDistance = new Setting.Slider("chatDistance",
                "\u041e\u0442\u043a\u0440\u044b\u0442\u0438\u0435: \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435, \u043f\u0438\u043a\u0441\u0435\u043b\u0435\u0439", 8, 120, 4, 24);

        /**
         * Новое сообщение не появляется сразу, а приходит: поднимается, выезжает
         * или подпрыгивает.
         */
        public final Setting.Bool arrive = new Setting.Bool("arrive",
                "\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u044f \u043d\u043e\u0432\u044b\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439", true);
        public final Setting.Mode arriveStyle = new Setting.Mode("arriveStyle",
                "\u041a\u0430\u043a \u043f\u0440\u0438\u0445\u043e\u0434\u0438\u0442 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", 0,
                "\u041f\u043e\u0434\u043d\u0438\u043c\u0430\u0435\u0442\u0441\u044f \u0441\u043d\u0438\u0437\u0443", "\u0412\u044b\u0435\u0437\u0436\u0430\u0435\u0442 \u0441\u043b\u0435\u0432\u0430", "\u041f\u043e\u0434\u043f\u0440\u044b\u0433\u0438\u0432\u0430\u0435\u0442", "\u0412\u044b\u0435\u0437\u0436\u0430\u0435\u0442 \u0441\u043f\u0440\u0430\u0432\u0430");
        public final Setting.Slider arriveTime = new Setting.Slider("arriveTime",
                "\u041f\u0440\u0438\u0445\u043e\u0434: \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c, \u043c\u0441", 50, 1000, 25, 220);
        public final Setting.Slider arrivePower = new Setting.Slider("arrivePower",
                "\u041f\u0440\u0438\u0445\u043e\u0434: \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435, \u043f\u0438\u043a\u0441\u0435\u043b\u0435\u0439", 4, 80, 2, 12);

        /**
         * После отправки внизу экрана ненадолго улетает отправленный текст.
         */
        public final Setting.Bool send = new Setting.Bool("send",
                "\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438", true);

        public final Setting.Mode sendStyle = new Setting.Mode("sendStyle",
                "\u041a\u0430\u043a \u0443\u0445\u043e\u0434\u0438\u0442 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", 0,
                "\u0412\u0437\u043b\u0435\u0442\u0430\u0435\u0442 \u0432\u0432\u0435\u0440\u0445", "\u0423\u043b\u0435\u0442\u0430\u0435\u0442 \u0432\u043f\u0440\u0430\u0432\u043e", "\u0420\u0430\u0441\u0442\u0432\u043e\u0440\u044f\u0435\u0442\u0441\u044f \u043d\u0430 \u043c\u0435\u0441\u0442\u0435", "\u0412\u0437\u043b\u0435\u0442\u0430\u0435\u0442 \u043f\u043e \u0434\u0443\u0433\u0435");
        public final Setting.Slider sendTime = new Setting.Slider("sendTime",
                "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430: \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c, \u043c\u0441", 100, 1500, 50, 450);
        public final Setting.Color sendColor = new Setting.Color("sendColor",
                "\u0426\u0432\u0435\u0442 \u0443\u043b\u0435\u0442\u0430\u044e\u0449\u0435\u0433\u043e \u0442\u0435\u043a\u0441\u0442\u0430", 0xFFFFFF);

        public final Setting.Bool arriveSound = new Setting.Bool("arriveSound",
                "\u0417\u0432\u0443\u043a \u043d\u043e\u0432\u043e\u0433\u043e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f", false);
        public final Setting.Bool sendSound = new Setting.Bool("sendSound",
                "\u0417\u0432\u0443\u043a \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438", false);
        public final Setting.Slider volume = new Setting.Slider("volume",
                "\u0413\u0440\u043e\u043c\u043a\u043e\u0441\u0442\u044c \u0437\u0432\u0443\u043a\u043e\u0432, %", 5, 100, 5, 40);

        /**
         * Time the last chat message arrived. It stays 0 until the first message, so chatShift
         * adds no arrival offset before then.
         */
        private long arrivedAt;
        /**
         * Start of the current send animation. drawSent sets it back to 0 once the animation ends,
         * and that stops further drawing.
         */
        private long sentAt;
        /**
         * Time of the last arrival sound; arrived() compares against it to space the beeps.
         */
        private long lastSound;
        private String sent = "";
        public final Setting.Bool hotbar = new Setting.Bool("hotbar",
                "\u041f\u043b\u0430\u0432\u043d\u0430\u044f \u0440\u0430\u043c\u043a\u0430 \u0445\u043e\u0442\u0431\u0430\u0440\u0430", true);
        public final Setting.Slider hotbarTime = new Setting.Slider("hotbarTime",
                "\u0425\u043e\u0442\u0431\u0430\u0440: \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c, \u043c\u0441", 25, 500, 25, 100);

        /**
         * При смене вида на F5 изображение на миг сжимается и плавно
         * возвращается к полному размеру.
         */
        public final Setting.Bool view = new Setting.Bool("view",
                "\u041f\u043b\u0430\u0432\u043d\u0430\u044f \u0441\u043c\u0435\u043d\u0430 \u0432\u0438\u0434\u0430 (F5)", true);
        public final Setting.Slider viewTime = new Setting.Slider("viewTime",
                "\u0412\u0438\u0434: \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c, \u043c\u0441", 50, 1000, 25, 300);

        /**
         * Last frame in which tabShift ran. A gap over 100 ms marks the list as freshly opened.
         */
        private long tabSeen;
        private long tabStart;
        private long chatStart;

        private long viewStart;
        private long hotbarLast;
        /**
         * Chat-open state from the previous chatShift call, used to detect the closed-to-open
         * edge.
         */
        private boolean chatWas;
        /**
         * Camera mode seen by the last zoom call, compared by identity. Because it starts null,
         * the first call restarts the view animation.
         */
        private Object cameraWas;
        /**
         * Interpolated frame position kept between calls. NaN means there is none yet, so the
         * first selectionX call snaps to the target.
         */
        private float selection = Float.NaN;

        public Animations() {
            super("animations", "Animations", "\u041f\u043b\u0430\u0432\u043d\u044b\u0435 Tab, \u0447\u0430\u0442, \u0440\u0430\u043c\u043a\u0430 \u0445\u043e\u0442\u0431\u0430\u0440\u0430 \u0438 \u0441\u043c\u0435\u043d\u0430 \u0432\u0438\u0434\u0430", "sparkles");
            INSTANCE = this;
            // Starts with no key bound.
            keybind.key = GLFW.GLFW_KEY_UNKNOWN;
            Setting[] all = {
                    new Setting.Section("\u041e\u0422\u041a\u0420\u042b\u0422\u0418\u0415 \u0427\u0410\u0422\u0410"), chat, chatFrom, chatTime, chatDistance,
                    new Setting.Section("\u041d\u041e\u0412\u042b\u0415 \u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u042f"), arrive, arriveStyle, arriveTime, arrivePower,
                    new Setting.Section("\u041e\u0422\u041f\u0420\u0410\u0412\u041a\u0410"), send, sendStyle, sendTime, sendColor,
                    new Setting.Section("\u0417\u0412\u0423\u041a\u0418"), arriveSound, sendSound, volume,
                    new Setting.Section("\u0418\u0413\u0420\u0410"), tab, tabTime, hotbar, hotbarTime, view, viewTime,
            };
            // Settings are registered in the order of the array, which sets the order of sections
            // and settings. finishSettings runs only after every setting is added.
            for (Setting s : all) {
                settings.add(s);
            }
            // Each dependent setting is shown only while its toggle is on. The toggle is read
            // through Draft.bool rather than its live value.
            for (Setting s : new Setting[]{chatFrom, chatDistance}) {
                s.showIf(() -> Draft.bool(chat));
            }
            for (Setting s : new Setting[]{arriveStyle, arriveTime, arrivePower}) {
                s.showIf(() -> Draft.bool(arrive));
            }
            for (Setting s : new Setting[]{sendStyle, sendTime, sendColor}) {
                s.showIf(() -> Draft.bool(send));
            }
            // The volume slider stays visible while either sound is enabled.
            volume.showIf(() -> Draft.bool(arriveSound) || Draft.bool(sendSound));
            tabTime.showIf(() -> Draft.bool(tab));
            chatTime.showIf(() -> Draft.bool(chat));
            hotbarTime.showIf(() -> Draft.bool(hotbar));
            viewTime.showIf(() -> Draft.bool(view));
            finishSettings();
        }

        private static boolean on() {
            return INSTANCE != null && INSTANCE.isActive();
        }

        /**
         * Cubic ease-out of elapsed time. t is clamped to 0..1, then 1-(1-t)^3 is returned.
         * Halfway through, t=0.5 gives 1-0.125=0.875, so most of the motion happens early. A start
         * time in the future clamps to 0.
         */
        private static float ease(long start, double durationMs) {
            float t = (float) Math.max(0, Math.min(1, (System.currentTimeMillis() - start) / durationMs));
            float inv = 1 - t;
            return 1 - inv * inv * inv;
        }

        /**
         * Сколько пикселей сдвинуть список вверх в этом кадре. 0 — сдвигать нечего.
         */
        public static float tabShift() {
            if (!on() || !INSTANCE.tab.value) {
                return 0;
            }
            long now = System.currentTimeMillis();
            // Tab не рисовался больше 100 мс — значит открыт заново, и анимация с начала
            if (now - INSTANCE.tabSeen > 100) {
                INSTANCE.tabStart = now;
            }
            // Refreshed on every drawn frame, so the list keeps its start time for as long as it
            // stays open.
            INSTANCE.tabSeen = now;

            // The offset runs from -60 at opening to 0. With tabTime 200, after 100 ms the eased
            // value is 0.875 and the shift is -(0.125)*60 = -7.5 pixels.
            float t = ease(INSTANCE.tabStart, INSTANCE.tabTime.value);
            return -(1 - t) * 60;
        }

        /**
         * Сдвиг чата по X и Y в этом кадре: с какой стороны выезжает, и плюс сдвиг
         * от пришедшего сообщения. Массив [dx, dy], нули — чат трогать не нужно.
         */
        public static float[] chatShift() {
            // A fresh array each call. dx and dy add up the opening offset and the arrival offset.
            float[] shift = new float[]{0, 0};
            if (!on()) {
                return shift;
            }
            Animations animations = INSTANCE;
            // Chat counts as open when the current screen in field_1755 is a class_408.
            boolean open = class_310.method_1551().field_1755 instanceof class_408;
            // The start time resets only on the closed-to-open edge. This runs on every active
            // call, even with the opening animation off, so chatWas always tracks closing.
            if (open && !animations.chatWas) {
                animations.chatStart = System.currentTimeMillis();
            }
            animations.chatWas = open;

            if (animations.chat.value && open) {
                float t = ease(animations.chatStart, animations.chatTime.value);
                // gap falls from chatDistance to 0. With a distance of 24, the chat starts 24
                // pixels below its place.
                float gap = (1 - t) * (float) animations.chatDistance.value;
                // Style 3 is a spring: cos(2.5πt) damped by (1-t). At t=0 it is the full distance
                // down; near t=0.4 the cosine is -1, so it overshoots upward by 0.6 of the
                // distance before settling at 0.
                switch (animations.chatFrom.index) {
                    case 3 -> shift[1] += (float) (Math.cos(t * Math.PI * 2.5) * (1 - t)) * (float) animations.chatDistance.value;
                    // Sliding from the left moves four times the gap, for example 96 pixels at
                    // distance 24. From the top the y shift is negative, and the default comes up
                    // from below.
                    case 1 -> shift[0] -= gap * 4;
                    case 2 -> shift[1] -= gap;
                    default -> shift[1] += gap;
                }
            }

            // arrivedAt stays set after the animation ends. ease then clamps to 1, so every style
            // adds 0.
            if (animations.arrive.value && animations.arrivedAt > 0) {
                float t = ease(animations.arrivedAt, animations.arriveTime.value);
                float power = (float) animations.arrivePower.value;
                // The left and right slides use three times the power, for example 36 pixels for
                // power 12. Style 2 uses |sin(2πt)| scaled by (1-t): it is 0 at t=0, 0.5 and 1, so
                // the chat lifts twice and lands each time. The default rises from power pixels
                // below.
                switch (animations.arriveStyle.index) {
                    case 1 -> shift[0] -= (1 - t) * power * 3;
                    case 2 -> shift[1] -= (float) Math.abs(Math.sin(t * Math.PI * 2) * (1 - t)) * power;
                    case 3 -> shift[0] += (1 - t) * power * 3;
                    default -> shift[1] += (1 - t) * power;
                }
            }
            return shift;
        }

        /**
         * В чат пришло сообщение: запускает анимацию прихода и, если включён звук,
         * пикает не чаще раза в 150 мс.
         */
        public static void arrived() {
            if (!on()) {
                return;
            }
            long now = System.currentTimeMillis();
            // The arrival animation restarts on every message, even when messages come faster than
            // arriveTime.
            INSTANCE.arrivedAt = now;
            // lastSound changes only when a beep plays. A message 100 ms after a beep stays
            // silent, and the next beep can come 150 ms after the previous one.
            if (INSTANCE.arriveSound.value && now - INSTANCE.lastSound > 150) {
                INSTANCE.lastSound = now;
                sound(class_3417.field_14627, 1.6F);
            }
        }

        /**
         * Сообщение отправлено: запоминает текст для улетающей надписи и, если
         * включено, проигрывает звук.
         */
        public static void sending(String raw) {
            // Blank input is ignored and leaves any running send animation untouched.
            if (!on() || raw.isBlank()) {
                return;
            }
            // A new send replaces the text and restarts the animation.
            INSTANCE.sent = raw;
            INSTANCE.sentAt = System.currentTimeMillis();
            if (INSTANCE.sendSound.value) {
                sound(class_3417.field_15015.comp_349(), 1.4F);
            }
        }

        private static void sound(class_3414 sound, float pitch) {
            // Volume is a percentage scaled to 0..1, so 40 becomes 0.4. This reads INSTANCE, so it
            // is only called after on() has passed.
            class_310.method_1551().method_1483().method_4873(
                    class_1109.method_4757(sound, pitch, (float) INSTANCE.volume.value / 100));
        }

        /**
         * Рисует улетающую надпись последней отправки: она движется по выбранному
         * стилю и плавно гаснет.
         */
        public static void drawSent(class_332 context) {
            if (!on() || !INSTANCE.send.value || INSTANCE.sentAt == 0) {
                return;
            }
            Animations animations = INSTANCE;
            // p is linear progress, used for fading and for ending. t below is eased and drives
            // the motion.
            float p = (float) (System.currentTimeMillis() - animations.sentAt) / (float) animations.sendTime.value;
            // At or past the duration the animation ends and sentAt returns to 0.
            if (p >= 1) {
                animations.sentAt = 0;
                return;
            }
            float t = ease(animations.sentAt, animations.sendTime.value);
            float x = 4;
            // The text starts 4 pixels from the left and 12 above the bottom edge.
            float y = context.method_51443() - 12;
            // Style 1 slides right by up to half the screen width. Style 2 only drifts up 6
            // pixels. The default rises 60 pixels.
            switch (animations.sendStyle.index) {
                case 1 -> x += t * context.method_51421() * 0.5F;
                case 2 -> y -= t * 6;
                // The arc moves 90 pixels right while rising by sin(0.75πt)*80. That peaks at
                // t=2/3 and ends about 57 pixels up, since sin(0.75π) ≈ 0.707.
                case 3 -> {
                    x += t * 90;
                    y -= (float) Math.sin(t * Math.PI * 0.75) * 80;
                }
                default -> y -= t * 60;
            }

            // Alpha falls as 1-p²: 255 at start, 191 at p=0.5 and 0 at the end. Values of 8 or
            // less are not drawn. The alpha is shifted into the top byte and ORed with sendColor.
            int alphaByte = (int) (255 * (1 - p * p));
            if (alphaByte > 8) {
                context.method_51433(class_310.method_1551().field_1772, animations.sent,
                        (int) x, (int) y, (alphaByte << 24) | animations.sendColor.value, true);
            }
        }

        /**
         * Где сейчас рисовать рамку хотбара. Непрерывно съезжает к выбранному слоту,
         * так что листание 1-9 даёт плавное скольжение, а не прыжки.
         */
        public static int selectionX(int target) {
            if (!on() || !INSTANCE.hotbar.value) {
                return target;
            }
            // если давно не рисовали или цель далеко — рамка сразу встаёт на место
            long nanos = System.nanoTime();
            // Seconds elapsed since the previous call, measured with nanoTime.
            float dt = (nanos - INSTANCE.hotbarLast) / 1_000_000_000F;
            INSTANCE.hotbarLast = nanos;

            // Snaps straight to the target when there is no position yet, after a gap over half a
            // second, or when the target is more than 200 away.
            if (Float.isNaN(INSTANCE.selection) || dt > 0.5F || Math.abs(INSTANCE.selection - target) > 200) {
                INSTANCE.selection = target;
            } else {
                // сколько проезжать, зависит от настоящего времени кадра, а не от fps
                float step = Math.min(1, dt * 3000 / (float) INSTANCE.hotbarTime.value);
                // Exponential approach: each call closes the fraction step of the remaining
                // distance. At 60 fps (dt≈0.0167) with hotbarTime 100, step is 0.5, so half the
                // gap closes each frame. With hotbarTime 25, step clamps to 1 and the frame jumps
                // straight to the target.
                INSTANCE.selection += (target - INSTANCE.selection) * step;
            }
            // Rounded so the caller gets whole pixels, while the fractional position is kept for
            // the next call.
            return Math.round(INSTANCE.selection);
        }

        /**
         * Множитель для смены вида: сразу после переключения F5 уменьшается до 15%
         * и плавно возвращается к исходному значению.
         */
        public static float zoom(float snap) {
            if (!on() || !INSTANCE.view.value) {
                return snap;
            }
            // Any change from the last seen mode restarts the animation.
            class_5498 current = class_310.method_1551().field_1690.method_31044();
            if (current != INSTANCE.cameraWas) {
                INSTANCE.cameraWas = current;
                INSTANCE.viewStart = System.currentTimeMillis();
            }
            // от 15% плавно возвращаемся к полному значению
            float t = ease(INSTANCE.viewStart, INSTANCE.viewTime.value);
            // Right after a switch the multiplier is 0.15. At eased 0.875 it is
            // 0.15+0.85*0.875≈0.894, and it reaches 1 once viewTime has elapsed.
            return snap * (0.15F + 0.85F * t);
        }
    }

    /**
     * Флаг «на земле»; имена с префиксом velratro$, чтобы не пересечься с именами игры.
     */
    public interface Grounded {
        /**
         * Reads the flag. The setter shares this name and differs only by its boolean parameter.
         */
        boolean velratro$ground();

        void velratro$ground(boolean value);
    }

    /**
     * Выброшенные предметы лежат и не крутятся; настраиваются размер, наклон,
     * поворот и кувырок в полёте.
     */
    public static final class ItemPhysic extends Module {

        public static ItemPhysic INSTANCE;
        /**
         * One random source, created once by class_5819.method_43047() and shared through this
         * static field.
         */
        public static final class_5819 RANDOM = class_5819.method_43047();

        public final Setting.Slider size = new Setting.Slider("size",
                "\u0420\u0430\u0437\u043c\u0435\u0440 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u043e\u0432, %", 40, 200, 5, 100);
        public final Setting.Slider height = new Setting.Slider("height",
                "\u0412\u044b\u0441\u043e\u0442\u0430 \u043d\u0430\u0434 \u0437\u0435\u043c\u043b\u0451\u0439", -0.1, 0.5, 0.01, 0.0);
        public final Setting.Bool flat = new Setting.Bool("flat",
                "\u041b\u0435\u0436\u0430\u0442 \u043f\u043b\u0430\u0448\u043c\u044f", true);
        public final Setting.Slider tilt = new Setting.Slider("tilt",
                "\u041d\u0430\u043a\u043b\u043e\u043d \u043b\u0435\u0436\u0430\u0449\u0435\u0433\u043e, \u00b0", 0, 90, 5, 90);
        public final Setting.Bool randomTurn = new Setting.Bool("randomTurn",
                "\u0421\u043b\u0443\u0447\u0430\u0439\u043d\u044b\u0439 \u043f\u043e\u0432\u043e\u0440\u043e\u0442", true);
        public final Setting.Slider turn = new Setting.Slider("turn",
                "\u041f\u043e\u0432\u043e\u0440\u043e\u0442, \u00b0", 0, 355, 5, 0);
        public final Setting.Bool blocks = new Setting.Bool("blocks",
                "\u0411\u043b\u043e\u043a\u0438 \u0442\u043e\u0436\u0435 \u043d\u0435 \u043a\u0440\u0443\u0442\u044f\u0442\u0441\u044f", true);
        public final Setting.Bool tumble = new Setting.Bool("tumble",
                "\u041a\u0443\u0432\u044b\u0440\u043a\u0430\u044e\u0442\u0441\u044f \u0432 \u043f\u043e\u043b\u0451\u0442\u0435", true);
        public final Setting.Slider tumbleSpeed = new Setting.Slider("tumbleSpeed",
                "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u043a\u0443\u0432\u044b\u0440\u043a\u0430, %", 20, 400, 10, 100);
        public final Setting.Bool single = new Setting.Bool("single",
                "\u0421\u0442\u043e\u043f\u043a\u0430 \u043e\u0434\u043d\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u044c\u044e (\u0431\u044b\u0441\u0442\u0440\u0435\u0435)", false);

        public ItemPhysic() {
            super("itemphysic", "Item Physic", "Выброшенные предметы лежат и не крутятся: размер, наклон, поворот, кувырок в полёте", "puzzle");
            INSTANCE = this;
            keybind.key = GLFW.GLFW_KEY_UNKNOWN;
            Setting[] all = {
                    new Setting.Section("ВИД"), size, height, flat, tilt, randomTurn, turn, blocks,
                    new Setting.Section("ПОЛЁТ"), tumble, tumbleSpeed,
                    new Setting.Section("СКОРОСТЬ"), single,
            };
            for (Setting s : all) {
                settings.add(s);
            }
            // tilt shows only while flat is on. The fixed turn angle shows only while randomTurn
            // is off. tumbleSpeed shows only while tumble is on.
            tilt.showIf(() -> Draft.bool(flat));
            turn.showIf(() -> !Draft.bool(randomTurn));
            tumbleSpeed.showIf(() -> Draft.bool(tumble));
            finishSettings();
        }

    }

    /**
     * Размытие в движении: включается при заметном повороте камеры и
     * выключается, когда размывать не нужно.
     */
    public static final class MotionBlur extends Module {

        public static MotionBlur INSTANCE;

        public final Setting.Slider strength = new Setting.Slider("strength",
                "\u0421\u0438\u043b\u0430 \u0440\u0430\u0437\u043c\u044b\u0442\u0438\u044f, %", 10, 90, 5, 35);
        public final Setting.Bool onlyTurning = new Setting.Bool("onlyTurning",
                "\u0422\u043e\u043b\u044c\u043a\u043e \u043f\u0440\u0438 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u044b (\u0431\u044b\u0441\u0442\u0440\u0435\u0435)", true);
        public final Setting.Slider threshold = new Setting.Slider("threshold",
                "\u0417\u0430\u043c\u0435\u0442\u043d\u044b\u0439 \u043f\u043e\u0432\u043e\u0440\u043e\u0442, \u00b0 \u0437\u0430 \u043a\u0430\u0434\u0440", 0.1, 5, 0.1, 0.3);
        public final Setting.Bool notZoom = new Setting.Bool("notZoom",
                "\u041d\u0435 \u0440\u0430\u0437\u043c\u044b\u0432\u0430\u0442\u044c \u043f\u0440\u0438 \u0437\u0443\u043c\u0435", true);
        public final Setting.Bool notMenu = new Setting.Bool("notMenu",
                "\u041d\u0435 \u0440\u0430\u0437\u043c\u044b\u0432\u0430\u0442\u044c \u043f\u0440\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u043e\u043c \u043e\u043a\u043d\u0435", true);
        public final Setting.Bool lowFps = new Setting.Bool("lowFps",
                "\u0412\u044b\u043a\u043b\u044e\u0447\u0430\u0442\u044c\u0441\u044f \u043f\u0440\u0438 \u043d\u0438\u0437\u043a\u043e\u043c FPS", false);
        public final Setting.Slider minFps = new Setting.Slider("minFps",
                "\u041d\u0438\u0436\u0435 \u0441\u043a\u043e\u043b\u044c\u043a\u0438\u0445 FPS", 15, 120, 5, 40);

        /**
         * Кэш идентификаторов эффектов с шагом 5%: motion_blur_5 … motion_blur_90.
         */
        private static final class_2960[] EFFECTS = new class_2960[19];

        /**
         * Camera angles from the previous effect() call. They are updated on every call, paused or
         * not, so delta is always movement since the previous frame.
         */
        private float yaw;
        private float pitch;
        /**
         * True while blur is off. The first frame after blur resumes uses the 5% effect.
         */
        private boolean paused = true;
        /**
         * Low-FPS state from the previous frame, used for hysteresis.
         */
        private boolean slow;
        /**
         * Frames left to keep blurring after the last noticeable turn.
         */
        private int tail;

        public MotionBlur() {
            super("motionblur", "Motion Blur", "Смазывает картинку при повороте камеры; в покое не тратит видеокарту", "eye");
            INSTANCE = this;
            keybind.key = GLFW.GLFW_KEY_UNKNOWN;
            Setting[] all = {
                    new Setting.Section("РАЗМЫТИЕ"),
                    strength,
                    new Setting.Section("СКОРОСТЬ"),
                    onlyTurning, threshold, lowFps, minFps,
                    new Setting.Section("КОГДА НЕ РАЗМЫВАТЬ"),
                    notZoom, notMenu,
            };
            for (Setting s : all) {
                settings.add(s);
            }
            threshold.showIf(() -> Draft.bool(onlyTurning));
            minFps.showIf(() -> Draft.bool(lowFps));
            finishSettings();
        }

        /**
         * The index is percent/5, so 5..90 maps to slots 1..18 of the 19-slot array. Each
         * identifier is built once in the velratro namespace and then reused.
         */
        private static class_2960 file(int percent) {
            int slot = percent / 5;
            if (EFFECTS[slot] == null) {
                EFFECTS[slot] = class_2960.method_60655("velratro", "motion_blur_" + percent);
            }
            return EFFECTS[slot];
        }

        /**
         * Эффект на этот кадр или null, если размывать сейчас не нужно.
         */
        public class_2960 effect() {
            class_310 mc = class_310.method_1551();
            class_4184 camera = mc.field_1773.method_19418();
            float y = camera.method_19330();
            float p = camera.method_19329();
            // The turn amount is the sum of the absolute yaw and pitch changes since the last
            // call.
            float delta = Math.abs(class_3532.method_15393(y - yaw)) + Math.abs(p - pitch);
            yaw = y;
            pitch = p;

            // сколько кадров после поворота ещё держать размытие, пока след
            // не ослабнет до 2%
            double factor = strength.value / 100;

            // A noticeable turn refills tail with the frame count n at which factor^n falls to
            // 0.02. For strength 35 that is log(0.02)/log(0.35)≈3.73, rounded up to 4. Smaller
            // turns count tail down by one per call.
            if (delta >= threshold.value) {
                tail = (int) Math.ceil(Math.log(0.02) / Math.log(factor));
            } else if (tail > 0) {
                tail--;
            }

            // выйти из режима низкого FPS можно только на 8 кадров выше порога
            boolean tickTooLow = lowFps.value && mc.method_47599() < minFps.value + (slow ? 8 : 0);
            // With minFps 40, blur stops below 40 and comes back only at 48 or more.
            slow = tickTooLow;

            // tail matters only when onlyTurning is on. Otherwise every frame that passes the
            // other checks is blurred.
            boolean idle = onlyTurning.value && tail == 0;

            // Zoom above 1.05, any open screen or low FPS also pause blur. Returning null tells
            // the caller to apply no effect on this frame.
            if (idle || notZoom.value && Zoom.INSTANCE != null && Zoom.INSTANCE.currentZoom() > 1.05F
                    || notMenu.value && mc.field_1755 != null || tickTooLow) {
                paused = true;
                return null;
            }
            // после паузы первый кадр идёт с самым слабым эффектом
            int percent = paused ? 5 : (int) Math.round(strength.value / 5) * 5;
            paused = false;
            return file(percent);
        }
    }

    /**
     * При входе на сервер по очереди отправляет заданные команды и сообщения.
     */
    public static final class AutoCommand extends Module {

        public final Setting.Slider delay = new Setting.Slider("delay",
                "\u0417\u0430\u0434\u0435\u0440\u0436\u043a\u0430 \u043f\u043e\u0441\u043b\u0435 \u0432\u0445\u043e\u0434\u0430, \u0441\u0435\u043a", 1, 30, 1, 3);
        /**
         * Five text settings, created in the constructor with keys command0 to command4.
         */
        public final Setting.Text[] lines = new Setting.Text[5];

        /**
         * Connection object from method_1562 at join, compared by identity to detect a new
         * session.
         */
        private Object level;
        private boolean joined;
        /**
         * Earliest time the next line may be sent.
         */
        private long nextAt;
        /**
         * Next line to send. lines.length means nothing is left.
         */
        private int index;

        public AutoCommand() {
            super("autocommand", "Auto Command", "Ваши команды отправляются сами при входе на сервер", "puzzle");
            keybind.key = GLFW.GLFW_KEY_UNKNOWN;
            settings.add(delay);
            for (int i = 0; i < lines.length; i++) {
                settings.add(lines[i] = new Setting.Text("command" + i, "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 " + (i + 1)));
            }
            finishSettings();
        }

        @Override
        public void tick() {
            class_310 mc = class_310.method_1551();
            // Without a player or a connection the session is over. joined resets, so the next
            // join starts the sequence again.
            if (mc.field_1724 == null || mc.method_1562() == null) {
                joined = false;
                return;
            }
            // A new join, or a changed connection object, starts the sequence over.
            if (!joined || level != mc.method_1562()) {
                joined = true;
                level = mc.method_1562();
                // Lines are sent only if the module is active at join and method_1558() is
                // non-null. Otherwise index jumps to the end, so turning the module on later in
                // the session sends nothing.
                index = isActive() && mc.method_1558() != null ? 0 : lines.length;
                // The first line waits delay seconds; the default 3 becomes 3000 ms.
                nextAt = System.currentTimeMillis() + (long) (delay.value * 1000);
            }
            if (!isActive() || index >= lines.length || System.currentTimeMillis() < nextAt) {
                return;
            }
            // по одной строке за тик; после отправки пауза в секунду
            String text = lines[index++].value.trim();
            if (text.isEmpty()) {
                return;
            }
            // With a leading slash, the rest of the text goes to method_45730. Any other text goes
            // to method_45729 unchanged.
            if (text.startsWith("/")) {
                mc.method_1562().method_45730(text.substring(1));
            } else {
                mc.method_1562().method_45729(text);
            }
            nextAt = System.currentTimeMillis() + 1000;
        }
    }

    /**
     * Клиентская копия игрока на месте включения; видна только вам.
     */
    public static final class FakePlayer extends Module {

        /**
         * Fixed entity id for the copy, used both when spawning it and when removing it from the
         * world.
         */
        private static final int ID = -987654;
        /**
         * The spawned copy, or null when none exists.
         */
        private class_745 copy;

        public FakePlayer() {
            super("fakeplayer", "Fake Player", "Ваш двойник на месте включения: видите его только вы", "user");
            keybind.key = GLFW.GLFW_KEY_UNKNOWN;
            finishSettings();
        }

        @Override
        public void tick() {
            class_310 mc = class_310.method_1551();
            // копию убираем при выключении модуля или смене мира
            if (copy != null && (!isActive() || mc.field_1687 == null || copy.method_73183() != mc.field_1687)) {
                // Removal by id happens only in the world that holds the copy. After a world
                // change the old reference is just dropped.
                if (mc.field_1687 != null && copy.method_73183() == mc.field_1687) {
                    mc.field_1687.method_2945(ID, class_1297.class_5529.field_26999);
                }
                copy = null;
            }
            if (!isActive() || mc.field_1687 == null || mc.field_1724 == null) {
                return;
            }

            // Created once per activation and world. Because removal runs first in the same tick,
            // a new copy appears in a new world at once.
            if (copy == null) {
                class_746 me = mc.field_1724;
                // The profile gets a fresh random UUID and the player's profile name.
                copy = new class_745(mc.field_1687, new GameProfile(UUID.randomUUID(), me.method_7334().name())) {
                    @Override
                    public boolean method_5863() {
                        return false;
                    }

                    @Override
                    public boolean method_5810() {
                        return false;
                    }

                    @Override
                    public class_8685 method_52814() {
                        // скин такой же, как у вас
                        return me.method_52814();
                    }
                };
                copy.method_5838(ID);
                // Placed at the player's position with the player's yaw and zero pitch. The two
                // following calls also give it the player's yaw.
                copy.method_5808(me.method_23317(), me.method_23318(), me.method_23321(), me.method_36454(), 0);
                copy.method_5847(me.method_36454());
                copy.method_5636(me.method_36454());
                mc.field_1687.method_53875(copy);
            }

            // Every tick, each equipment slot gets method_7972 of the player's current stack, so
            // later equipment changes show on the copy.
            for (class_1304 slot : class_1304.values()) {
                copy.method_5673(slot, mc.field_1724.method_6118(slot).method_7972());
            }
        }
    }

    /**
     * Показывает область региона, когда в руке блок с заданным названием.
     * Размер задаётся стороной куба: 5 даёт 5×5×5.
     */
    public static final class FtRegions extends Module {

        /**
         * Set by the constructor so other code can reach the module.
         */
        public static FtRegions INSTANCE;

        /**
         * Four regions, each with a name filter and a side length, each under its own section.
         */
        public final Setting.Text[] names = new Setting.Text[4];
        public final Setting.Slider[] sides = new Setting.Slider[4];
        public final Setting.Bool labels = new Setting.Bool("labels",
                "\u041f\u043e\u0434\u043f\u0438\u0441\u0438 \u0440\u0430\u0437\u043c\u0435\u0440\u0430", true);
        public final Setting.Color color = new Setting.Color("color",
                "\u0426\u0432\u0435\u0442 \u043e\u0431\u043b\u0430\u0441\u0442\u0438", 0x40C8FF);

        public FtRegions() {
            super("ftregions", "FT Regions", "Показывает область региона до установки блока", "target");
            INSTANCE = this;
            keybind.key = GLFW.GLFW_KEY_UNKNOWN;
            settings.add(labels);
            settings.add(color);
            for (int i = 0; i < names.length; i++) {
                settings.add(new Setting.Section("РЕГИОН " + (i + 1)));
                settings.add(names[i] = new Setting.Text("name" + i, "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0431\u043b\u043e\u043a\u0430"));
                settings.add(sides[i] = new Setting.Slider("side" + i,
                        "\u0421\u0442\u043e\u0440\u043e\u043d\u0430, \u0431\u043b\u043e\u043a\u043e\u0432", 3, 101, 2, 11));
            }
            finishSettings();
        }

        @Override
        public boolean available() {
            // Available only while GameServer.fits(GameServer.FUNTIME) holds.
            return GameServer.fits(GameServer.FUNTIME);
        }

        void emit(class_310 mc) {
            // emit checks availability itself before drawing anything.
            if (!available()) {
                return;
            }
            // Needs a block hit: the crosshair target must be a class_3965 whose type is
            // field_1332.
            if (!(mc.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) {
                return;
            }
            class_1799 held = mc.field_1724.method_6047();
            if (held.method_7960()) {
                return;
            }
            // сравниваем по видимому названию предмета
            String name = held.method_7964().getString().toLowerCase(Locale.ROOT);

            for (int i = 0; i < names.length; i++) {
                // Filters are trimmed and lowercased with Locale.ROOT. An empty filter never
                // matches; otherwise a substring match anywhere in the item name counts.
                String wanted = names[i].value.trim().toLowerCase(Locale.ROOT);
                if (wanted.isEmpty() || !name.contains(wanted)) {
                    continue;
                }

                // The box is centred on the neighbouring block on the hit face's side: the hit
                // position offset by method_17780.
                class_2338 near = hit.method_17777().method_10093(hit.method_17780());
                double side = sides[i].value;
                // куб с центром в блоке установки: сторона 5 даёт ровно 5 блоков
                double half = (side - 1) / 2;
                // Corners run from center-half to center+half+1 on each axis. Side 11 gives half
                // 5, so x-5 to x+6, which spans 11 blocks.
                class_238 box = new class_238(near.method_10263() - half, near.method_10264() - half,
                        near.method_10260() - half, near.method_10263() + half + 1, near.method_10264() + half + 1,
                        near.method_10260() + half + 1);
                // ORing with 0xFF000000 forces the chosen colour to full alpha.
                class_12180.method_75541(box, class_12179.method_75536(0xFF000000 | color.value, 2.5F));

                if (labels.value) {
                    // The label reads like 11 x 11 x 11 and sits at method_24953(near), raised by
                    // 1 on y.
                    class_12180.method_75551((int) side + " x " + (int) side + " x " + (int) side,
                            class_243.method_24953(near).method_1031(0, 1, 0),
                            class_12187.class_12188.method_75566(0xFF000000 | color.value));
                }
                // Only the first matching region is drawn.
                return;
            }
        }
    }
}

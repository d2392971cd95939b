package com.velratro.module;

import com.velratro.config.Draft;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Настройка вида предмета в руке «от первого лица». Для каждой руки отдельно
 * двигаем, меняем размер, наклоняем/крутим и тянем по осям, плюс анимация удара.
 * Пустая рука не затрагивается — модуль работает только когда в руке что-то есть.
 */
public final class CustomHand extends Module {

    /**
     * Assigned in the constructor, so it stays null until an instance exists and then points to
     * the most recently constructed one.
     */
    public static CustomHand INSTANCE;

    /**
     * anim.index is an index into this array. Index 0 adds nothing, index 1 is handled in begin,
     * and indices 2 and 3 are handled in spin.
     */
    public static final String[] ANIMS = {
            "Нет (как в игре)", "Снизу вверх", "Круг по горизонтали", "Круг по вертикали"};

    public final Setting.Bool hide = new Setting.Bool("hide",
            "Скрыть предметы в руках", false);
    public final Setting.Bool showArm = new Setting.Bool("showArm",
            "Показывать руку вместе с предметом", false);
    public final Setting.Mode anim = new Setting.Mode("swingAnim",
            "Анимация удара", 0, ANIMS);
    /**
     * phase turns this value into nanoseconds. A value of 450 gives one cycle of 450,000,000 ns.
     */
    public final Setting.Slider animTime = new Setting.Slider("animTime",
            "Длительность анимации, мс", 150, 1500, 50, 450);

    // Настройка каждой руки отдельно.
    public final Side right = new Side("");
    /**
     * The prefix keeps the two hands' keys apart, for example "l_scale" next to "scale".
     */
    public final Side left = new Side("l_");

    /** Включён ли трансформ сейчас (модуль включён или идёт предпросмотр). */
    public boolean applies(class_1799 stack) {
        // Preview skips isActive, but the stack check applies in both cases.
        return (previewing || isActive()) && !stack.method_7960();
    }

    /**
     * Фаза анимации удара 0..1 для конкретной руки, считается по времени от начала
     * замаха: у главной руки и у второй свой запуск. Замах ловится, когда
     * swingProgress становится больше 0 после нуля или падает относительно
     * прошлого значения (начался новый удар).
     */
    public float phase(boolean mainHand, float swingProgress) {
        // The timer arrays are neither read nor updated here, so swings made during preview are
        // not tracked.
        if (previewing) {
            // В предпросмотре фазу задаёт окно настроек, анимируется только основная рука.
            return mainHand ? previewPhase : 0f;
        }
        // Slot 0 belongs to the main hand and slot 1 to the other, each with its own start time
        // and last swingProgress.
        int i = mainHand ? 0 : 1;
        long now = System.nanoTime();
        // Новый запуск — рост swingProgress с 0 или его спад относительно прошлого кадра.
        if (swingProgress > 0f && started[i] == 0
                && (lastSwing[i] == 0f || swingProgress < lastSwing[i])) {
            // started of 0 means idle. A running cycle is never restarted until it has finished.
            started[i] = now;
        }
        // This is updated on every call, even mid-cycle, so the drop test always compares against
        // the previous frame.
        lastSwing[i] = swingProgress;
        if (started[i] == 0) return 0f;
        // Elapsed nanoseconds divided by the duration in nanoseconds. 225 ms into a 450 ms cycle
        // gives p = 0.5.
        float p = (float) ((now - started[i]) / (animTime.value * 1_000_000.0));
        // The last frame returns 0 rather than 1, and clearing the slot lets the next rise of
        // swingProgress start a new cycle.
        if (p >= 1f) {
            started[i] = 0;
            return 0f;
        }
        return p;
    }

    private final long[] started = new long[2];
    private final float[] lastSwing = new float[2];

    /** Smoothstep: плавный разгон и торможение на краях. */
    private static float ease(float t) {
        // Maps 0..1 onto 0..1 with zero slope at both ends. ease(0.5) = 0.5 and ease(0.25) =
        // 0.15625.
        return t * t * (3f - 2f * t);
    }

    /** Какую настройку брать для руки: правая — при положительном X, левая — в остальных случаях. */
    public Side side(float translateX) {
        // Zero counts as the left hand.
        return translateX > 0 ? right : left;
    }

    /** Трансформ предмета: анимация удара, сдвиг, поворот и масштаб. Закрывается в {@link #end}. */
    public void begin(class_4587 m, float translateX, float phase) {
        m.method_22903();
        Side s = side(translateX);

        // «Снизу вверх»: предмет уходит вниз и возвращается по синусу.
        if (anim.index == 1) {
            // sin(π·ease) is 0 at phase 0 and 1, so the item rests at both ends. It is lowest, 0.9
            // down, at phase 0.5.
            m.method_46416(0f, -0.9f * (float) Math.sin(Math.PI * ease(phase)), 0f);
        }

        // Ползунки «сдвиг» переносят предмет целиком.
        m.method_46416((float) s.x.value, (float) s.y.value, (float) s.z.value);

        // Точка привязки — где стоит предмет, когда анимация в покое. Повороты и
        // масштаб ниже идут вокруг неё, а не вокруг центра экрана.
        float px = 0.56f * translateX;
        float py = -0.52f;
        float pz = -0.72f;
        m.method_46416(px, py, pz);

        // Наклон вперёд-назад (X), поворот влево-вправо (Y), крен (Z).
        m.method_22907(class_7833.field_40714.rotationDegrees((float) s.rotX.value));
        // The rotations apply in the order X, Y, Z. Swapping them changes the result whenever more
        // than one angle is non-zero.
        m.method_22907(class_7833.field_40716.rotationDegrees((float) s.rotY.value));
        m.method_22907(class_7833.field_40718.rotationDegrees((float) s.rotZ.value));

        // Масштаб = «размер» * «растяжение» по каждой оси.
        float size = (float) s.scale.value;
        // With size 0.5 and stretchX 2.0 the width stays 1.0, while height and depth halve if
        // their stretches are 1.
        m.method_22905(size * (float) s.stretchX.value,
                size * (float) s.stretchY.value,
                size * (float) s.stretchZ.value);

        // Возвращаем точку привязки обратно.
        m.method_46416(-px, -py, -pz);

        // Когда рисуется рука, предмет немного смещается.
        if (showArm.value) {
            // Mirrored by translateX in the same way as the pivot.
            m.method_46416(-0.08f * translateX, 0.2f, 0f);
        }
    }

    /** Рисует руку игрока под предметом в собственном трансформе. */
    public void arm(class_4587 m, class_11659 queue, int light, class_742 player,
                    float translateX, float equipProgress, float swingProgress) {
        // Точка привязки руки — там же, где у предмета.
        float px = 0.56f * translateX, py = -0.52f, pz = -0.72f;

        m.method_22903();
        m.method_46416(0f, -0.6f * equipProgress, 0f); // опускаем руку по прогрессу доставания
        // Базовое положение руки; при ударе ведём его по дуге вокруг точки привязки.
        Vector3f o = new Vector3f(0.64f * translateX, -0.62f, -0.74f);
        // At swingProgress 0 the arm stays at its base offset o.
        if (swingProgress > 0f) {
            // sq runs ahead and swingProgress² lags. At swingProgress 0.25, sq = 0.5, so f3 =
            // sin(0.5π) = 1 while f2 ≈ 0.195.
            float sq = (float) Math.sqrt(swingProgress);
            float f2 = (float) Math.sin(swingProgress * swingProgress * Math.PI);
            float f3 = (float) Math.sin(sq * Math.PI);
            // The arc is built around the same pivot as the item. Only the position o is
            // transformed, and the arm's own orientation is set separately below.
            Matrix4f swing = new Matrix4f()
                    .translate(translateX * -0.4f * f3,
                            0.2f * (float) Math.sin(sq * Math.PI * 2.0),
                            -0.2f * (float) Math.sin(swingProgress * Math.PI))
                    .translate(px, py, pz)
                    .rotate(class_7833.field_40716.rotationDegrees(translateX * (45f + f2 * -20f)))
                    .rotate(class_7833.field_40718.rotationDegrees(translateX * f3 * -20f))
                    .rotate(class_7833.field_40714.rotationDegrees(f3 * -80f))
                    .rotate(class_7833.field_40716.rotationDegrees(translateX * -45f))
                    .translate(-px, -py, -pz);
            // JOML writes the result back into o.
            swing.transformPosition(o);
        }
        m.method_46416(o.x, o.y, o.z);
        // Разворачиваем руку вдоль предмета.
        m.method_22907(new Quaternionf().rotationTo(
                new Vector3f(0f, 1f, 0f),
                new Vector3f(-0.45f * translateX, 0.55f, -0.7f).normalize()));
        m.method_22905(0.8f, 0.8f, 0.8f); // рука чуть меньше
        // Сдвиг к точке, от которой рисуется модель руки.
        m.method_46416(0.375f * translateX, -0.66f, 0f);
        class_1007 er = class_310.method_1551().method_1561().method_74405(player);
        // Текстура скина игрока; видимость рукава — для своей стороны.
        class_2960 skin = player.method_52814().comp_1626().comp_3627();
        // The side test matches side(): positive translateX is the right hand, zero or negative
        // the left.
        if (translateX > 0) er.method_4220(m, queue, light, skin, player.method_74091(class_1664.field_7570));
        else er.method_4221(m, queue, light, skin, player.method_74091(class_1664.field_7568));
        m.method_22909();
    }

    /**
     * Анимация «круг»: полный оборот предмета вокруг точки рядом с его центром.
     * Только для анимаций «Круг по горизонтали» и «Круг по вертикали».
     */
    public void spin(class_4587 m, float translateX, float phase) {
        // Indices 0 and 1 never spin, and phase 0 means idle, so nothing is added in those cases.
        if (anim.index < 2 || phase <= 0f) return;

        // The pivot is mirrored by translateX, like the pivots in begin and arm.
        float cx = 0.07f * translateX, cy = 0.2f, cz = 0.07f;

        // One full turn per cycle. Phase 0.5 gives 180°.
        float angle = 360f * ease(phase);
        m.method_46416(cx, cy, cz);
        // Index 2 turns about field_40716, mirrored by translateX. Index 3 turns about field_40714
        // with the same sign for both hands.
        m.method_22907(anim.index == 2
                ? class_7833.field_40716.rotationDegrees(angle * translateX)
                : class_7833.field_40714.rotationDegrees(-angle));
        m.method_46416(-cx, -cy, -cz);
    }

    /** Закрывает push, открытый в begin. */
    public void end(class_4587 m) {
        m.method_22909();
    }

    // === Предпросмотр в настройках ================================================
    // Пока идёт предпросмотр, трансформ применяется и без включённого модуля,
    // а фазу замаха задаёт previewPhase.
    public static boolean previewing;
    /**
     * Read only while previewing is true.
     */
    public static float previewPhase;

    public CustomHand() {
        super("customhand", "Custom Hand",
                "Вид предмета в руке от первого лица: размер, положение, наклон, рука и "
                        + "анимации удара. Пустая рука не меняется. В чате: Ctrl + мышь двигает, "
                        + "Ctrl + колесо меняет размер",
                "hand");
        INSTANCE = this;
        keybind.key = -1;

        BooleanSupplier shown = () -> !Draft.bool(hide);
        anim.showIf(shown);
        showArm.showIf(shown);
        // Index 0 has no timed animation, so the duration is hidden as well.
        animTime.showIf(() -> !Draft.bool(hide) && Draft.mode(anim) != 0);

        Collections.addAll(settings, new Setting.Section("АНИМАЦИЯ"),
                anim, animTime, showArm, hide);

        // Each hand gets a header followed by its ten sliders, all hidden while hide is on.
        for (Side s : new Side[]{right, left}) {
            settings.add(new Setting.Section(s == right ? "ПРАВАЯ РУКА" : "ЛЕВАЯ РУКА"));
            for (Setting x : s.all()) {
                x.showIf(shown);
                settings.add(x);
            }
        }
        finishSettings();
    }

    /** Настройки одной руки; у левой ключи с префиксом «l_». */
    public static final class Side {
        public final Setting.Slider scale;
        public final Setting.Slider x, y, z;
        public final Setting.Slider rotX, rotY, rotZ;
        public final Setting.Slider stretchX, stretchY, stretchZ;

        /**
         * Every key gets the prefix. The right hand uses "", so its keys are the bare names.
         */
        private Side(String p) {
            scale = new Setting.Slider(p + "scale", "Размер", 0.3, 1.5, 0.05, 1.0);
            x = new Setting.Slider(p + "x", "Сдвиг влево-вправо", -1.0, 1.0, 0.05, 0.0);
            y = new Setting.Slider(p + "y", "Сдвиг вверх-вниз", -1.0, 1.0, 0.05, 0.0);
            z = new Setting.Slider(p + "z", "Сдвиг ближе-дальше", -1.0, 1.0, 0.05, 0.0);
            rotX = new Setting.Slider(p + "rotX", "Наклон вперёд-назад, °", -45.0, 45.0, 1.0, 0.0);
            rotY = new Setting.Slider(p + "rotY", "Поворот влево-вправо, °", -45.0, 45.0, 1.0, 0.0);
            rotZ = new Setting.Slider(p + "rotZ", "Крен, °", -45.0, 45.0, 1.0, 0.0);
            stretchX = new Setting.Slider(p + "stretchX", "Растяжение по ширине", 0.3, 2.0, 0.05, 1.0);
            stretchY = new Setting.Slider(p + "stretchY", "Растяжение по высоте", 0.3, 2.0, 0.05, 1.0);
            stretchZ = new Setting.Slider(p + "stretchZ", "Растяжение по глубине", 0.3, 2.0, 0.05, 1.0);
        }

        private Setting[] all() {
            // This order sets the listing order: size and stretch come before shift and rotation.
            return new Setting[]{scale, stretchX, stretchY, stretchZ, x, y, z, rotX, rotY, rotZ};
        }
    }
}

/*
 * Places a graffiti drawing on the face of the block under the crosshair when the module's key is
 * pressed, limited by a charge counter. The constructor registers every setting in sectioned order
 * and sets INSTANCE, through which other code can reach the sliders and toggles. onKey spends one
 * charge per placement and hands the position, the hit side and the module itself to
 * FxEffects.placeGraffiti. charges and lastRecharge are the only state kept between presses.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Toasts;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

/**
 * Граффити на блоках: по нажатию клавиши на грани блока под прицелом
 * появляется один из 10 рисунков со свечением. Число зарядов и время
 * перезарядки задаются настройками. При желании цвет переливается.
 */
public final class Graffiti extends Module {
    public static Graffiti INSTANCE;

    public static final String[] IMAGES = {"Логотип bl", "Смайлик", "Сердце", "Звезда", "Огонь",
            "Молния", "Кот", "Алмаз", "Череп", "Радуга"};

    public final Setting.Mode image = new Setting.Mode("image", "Рисунок", 0, IMAGES);
    public final Setting.Mode theme = new Setting.Mode("theme", "Тема свечения", 0, FxEffects.THEME10);
    public final Setting.Slider size = new Setting.Slider("size", "Размер", 0.5, 3.0, 0.1, 1.5);
    public final Setting.Slider alpha = new Setting.Slider("alpha", "Прозрачность, %", 20, 100, 5, 90);
    public final Setting.Slider duration = new Setting.Slider("duration", "Время на блоке, сек", 5, 120, 5, 30);
    public final Setting.Slider maxCharges = new Setting.Slider("maxCharges", "Максимум зарядов", 1, 10, 1, 3);
    public final Setting.Slider recharge = new Setting.Slider("recharge", "Перезарядка, сек", 5, 120, 5, 15);
    public final Setting.Bool animation = new Setting.Bool("animation", "Анимация появления", true);
    public final Setting.Bool glow = new Setting.Bool("glow", "Свечение вокруг", true);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 20, 400, 10, 100);
    public final Setting.Bool self = new Setting.Bool("self", "Видеть свои граффити", true);
    public final Setting.Bool others = new Setting.Bool("others", "Видеть чужие граффити", true);

    /**
     * Remaining placements; onKey refills it straight to maxCharges rather than adding to it one
     * by one.
     */
    private int charges;
    /**
     * nanoTime of the last refill; the recharge window is measured from this moment, not from the
     * last placement.
     */
    private long lastRecharge;

    public Graffiti() {
        super("graffiti", "Graffiti", "Граффити на блоках: 10 рисунков, свечение и перезарядка", "drop");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(new Setting.Section("РИСУНОК"));
        settings.add(image);
        settings.add(theme);
        settings.add(size);
        settings.add(alpha);
        settings.add(new Setting.Section("ПАРАМЕТРЫ"));
        settings.add(duration);
        settings.add(maxCharges);
        settings.add(recharge);
        settings.add(new Setting.Section("АНИМАЦИЯ"));
        settings.add(animation);
        settings.add(glow);
        settings.add(colorAnim);
        settings.add(colorSpeed);
        settings.add(new Setting.Section("КОМУ ПОКАЗЫВАТЬ"));
        settings.add(self);
        settings.add(others);
        // The speed slider is only shown while colour animation is switched on.
        colorSpeed.showIf(() -> Draft.bool(colorAnim));
        finishSettings();
    }

    @Override
    public void onKey(boolean down, boolean once) {
        // Only fresh presses of an enabled module place graffiti, and every other call goes to the
        // base handler.
        if (!once || !enabled) { super.onKey(down, once); return; }
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Returns early unless the crosshair target is a block hit, so misses and other targets
        // cost no charge.
        if (!(mc.field_1765 instanceof class_3965 bhr) || bhr.method_17783() != class_239.class_240.field_1332) return;
        long now = System.nanoTime();
        // Refill is all-or-nothing: once more than recharge seconds have passed since the last
        // refill, charges jump back to maxCharges. Example with maxCharges 3 and recharge 15:
        // three quick presses use every charge, and the next press only succeeds once 15 s have
        // passed since that refill.
        if (now - lastRecharge > (long) (recharge.value * 1_000_000_000L)) {
            charges = (int) maxCharges.value;
            lastRecharge = now;
        }
        // With no charges left, an info toast is shown and both the counter and the timer stay as
        // they are.
        if (charges <= 0) {
            Toasts.show("Граффити: перезарядка", Toasts.Kind.INFO);
            return;
        }
        charges--;
        // The position starts from the hit block position and is shifted by 0.51 times the hit
        // side's vector on each axis, a little more than half a block, so the drawing is pushed
        // out past that face; the side itself is passed on as well.
        FxEffects.placeGraffiti(this,
                class_243.method_24953(bhr.method_17777()).method_1031(bhr.method_17780().method_23955().x() * 0.51,
                        bhr.method_17780().method_23955().y() * 0.51,
                        bhr.method_17780().method_23955().z() * 0.51),
                bhr.method_17780());
    }
}

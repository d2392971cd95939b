package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_332;

/** HUD-модуль: свои координаты, масштаб и оформление. */
public abstract class HudModule extends Module {

    /**
     * Every HudModule adds itself here on construction, in construction order. The editor
     * hit-tests from the end, so modules built later take clicks first.
     */
    public static final List<HudModule> ALL = new ArrayList<>();

    /** Положение элемента — дробью экрана (0..1), так макет не уезжает при смене окна. */
    public double hx, hy;
    private final double defX, defY;

    /** Размер в пикселях GUI (до масштаба), выставляет сам модуль в draw(). */
    public float w = 80, h = 30;
    /** Экранная позиция для клика/перетаскивания. */
    public float px, py;

    public final Setting.Slider scale = new Setting.Slider("scale", "Масштаб", 0.5, 2.0, 0.1, 1.0);
    // ──── Оформление ────
    public final Setting.Bool bg = new Setting.Bool("bg", "Задний фон", true);
    /** Вид панели. */
    public final Setting.Mode panel = new Setting.Mode("panel", "Оформление плашки",
            0, HudStyle.PANELS);
    public final Setting.Mode bgColor = new Setting.Mode("bgColor", "Цвет фона",
            0, HudStyle.BACK_NAMES);
    /** Непрозрачность фона в процентах. */
    public final Setting.Slider bgOpacity = new Setting.Slider("bgOpacity", "Прозрачность фона, %",
            5, 100, 5, 45);
    public final Setting.Slider bgRound = new Setting.Slider("bgRound", "Скругление фона", 0, 14, 1, 6);
    /** Цвет контура и неона панели. */
    public final Setting.Mode accent = new Setting.Mode("accent", "Расцветка узора",
            5, withCustom(Palette.NAMES));
    /** Цвет текста плашки; последний вариант — «Свой». */
    public final Setting.Mode textColor = new Setting.Mode("textColor", "Цвет текста",
            0, withCustom(Palette.NAMES));
    public final Setting.Color textCustom = new Setting.Color("textCustom", "Свой цвет текста", 0xFFFFFF);
    /** Цвет узора для варианта «Свой». */
    public final Setting.Color accentCustom = new Setting.Color("accentCustom", "Свой цвет узора", 0x6D8DFF);
    /** Сила неона в процентах. */
    public final Setting.Slider neonPower = new Setting.Slider("neonPower", "Сила неона, %",
            20, 300, 10, 100);
    /** Переливание цвета текста и узора. */
    public final Setting.Bool colorAnim = new Setting.Bool("hudColorAnim", "Переливание цвета", true);
    public final Setting.Slider colorSpeed = new Setting.Slider("hudColorSpeed",
            "Скорость переливания, %", 10, 400, 10, 100);
    /** Общая прозрачность элемента. */
    public final Setting.Slider alphaAll = new Setting.Slider("hudAlpha",
            "Прозрачность элемента, %", 20, 100, 5, 100);
    /** Появление: двигается и заливка плашки, и её контур с неоном, и текст. */
    public final Setting.Bool appear = new Setting.Bool("appear", "Анимация появления", true);
    /**
     * Entry 0 of Anim.APPEAR is left out of the choices, so index 0 here means Anim.APPEAR[1].
     * eval() adds 1 back to compensate.
     */
    public final Setting.Mode appearStyle = new Setting.Mode("appearStyle", "Вид появления", 0,
            Arrays.copyOfRange(Anim.APPEAR, 1, Anim.APPEAR.length));
    public final Setting.Slider appearTime = new Setting.Slider("appearTime", "Длительность появления, мс",
            100, 1500, 50, 350);

    /** Покачивание плашки по синусу. */
    public final Setting.Bool floating = new Setting.Bool("floating", "Покачивание", false);
    public final Setting.Slider floatPower = new Setting.Slider("floatPower", "Сила покачивания",
            1, 10, 1, 3);

    /** Цвет текста — всегда полностью непрозрачный. */
    protected int ink() {
        // The last index, NAMES.length, is the "custom" entry added by withCustom(). The custom
        // RGB is forced to alpha 0xFF.
        return textColor.index == Palette.NAMES.length ? 0xFF000000 | textCustom.value
                : Palette.color(textColor.index, phase(), 255);
    }

    protected HudModule(String id, String name, String desc, String category,
                     double defX, double defY) {
        super(id, name, desc, category);
        this.defX = defX;
        this.hx = defX;
        this.defY = defY;
        this.hy = defY;
        // Без клавиши по умолчанию.
        this.keybind.key = -1;
        // Visibility reads the Draft state rather than bg.value, so dependent settings show or
        // hide as the user edits, before the change is applied.
        BooleanSupplier hasBg = () -> Draft.bool(bg);
        // ── Оформление ──
        settings.add(new Setting.Section("ОФОРМЛЕНИЕ"));
        settings.add(scale);
        settings.add(alphaAll);
        settings.add(textColor);
        settings.add(textCustom.showIf(() -> Draft.mode(textColor) == Palette.NAMES.length));
        settings.add(bg);
        settings.add(panel.showIf(hasBg));
        settings.add(bgColor.showIf(hasBg));
        settings.add(accent.showIf(hasBg));
        settings.add(accentCustom.showIf(() -> hasBg.getAsBoolean()
                && Draft.mode(accent) == Palette.NAMES.length));
        // Neon strength is only offered when the background is on and panel style 5 is selected,
        // matching neonUsed().
        settings.add(neonPower.showIf(this::neonUsed));
        settings.add(bgOpacity.showIf(hasBg));
        settings.add(bgRound.showIf(hasBg));
        settings.add(colorAnim);
        settings.add(colorSpeed.showIf(() -> Draft.bool(colorAnim)));
        // ── Анимации ──
        settings.add(new Setting.Section("АНИМАЦИИ"));
        settings.add(appear);
        settings.add(appearStyle.showIf(() -> Draft.bool(appear)));
        settings.add(appearTime.showIf(() -> Draft.bool(appear)));
        settings.add(floating);
        settings.add(floatPower.showIf(() -> Draft.bool(floating)));
        // Настройки содержимого добавляет сам подкласс.
        settings.add(new Setting.Section("СОДЕРЖИМОЕ"));
        // The module registers itself before the subclass constructor body has run.
        ALL.add(this);
    }

    /** Множитель размера. */
    protected float k() { return (float) scale.value; }

    /** Содержимое плашки; (x, y) — её угол. */
    protected abstract void draw(class_332 g, float x, float y, boolean preview);

    /** Показывать ли элемент сейчас. */
    protected boolean visible(boolean preview) { return true; }

    /** Фаза переливания цвета; без анимации — 0. */
    protected double phase() {
        // Phase advances 0.25 per second at 100% speed. At 400% it advances 1.0 per second.
        return colorAnim.value ? System.nanoTime() / 1e9 * 0.25 * colorSpeed.value / 100.0 : 0.0;
    }

    private long shownAt;
    private long lastSeen;
    private int previewStyle = -1;

    /** Добавляет в конец списка вариант «Свой». */
    static String[] withCustom(String[] names) {
        // The copy has one extra slot, so the custom option's index always equals names.length.
        String[] a = Arrays.copyOf(names, names.length + 1);
        a[names.length] = "Свой";
        return a;
    }

    /** Неон используется, когда фон включён и выбрано оформление с неоном. */
    protected boolean neonUsed() {
        return Draft.bool(bg) && Draft.mode(panel) == 5;
    }

    /** Полная отрисовка: масштаб, режим появления и подкладка. Элементы дают draw()
     *  подфункции (rowPanel/wholePanel), но общая логика живёт в базе, чтобы подклассам
     *  не приходилось дублировать её. */
    public final void render(class_332 g, boolean preview) {
        // A hidden element is parked far off-screen so the editor's hit-test and hover frame can
        // never match it.
        if (!visible(preview)) { py = px = -10000; return; }
        float scW = g.method_51421(), scH = g.method_51443();
        // Keeps the element fully on screen. With scW=400, w=80 and hx=0.95, 380 is clamped to
        // 320. If w exceeds scW, the position is pinned to 0.
        px = (float) Math.max(0, Math.min(Math.max(0, scW - w), hx * scW));
        py = (float) Math.max(0, Math.min(Math.max(0, scH - h), hy * scH));
        // Анимация проигрывается при появлении элемента после перерыва, а не каждый кадр.
        long now = System.currentTimeMillis();
        // A gap over 400 ms since the last frame counts as a fresh appearance and restarts the
        // animation.
        if (now - lastSeen > 400) shownAt = now;
        lastSeen = now;
        decorated(g, px, py, preview,
                // В предпросмотре — всегда завершённое появление. Так контур с неоном и
                // текст гарантированно видны: иначе они растут с нуля и бывали невидимыми.
                preview ? 1f : (float) (now - shownAt) / (float) appearTime.value);
    }

    /** Обёртка анимации и общей плашки — общая для живого рисования и предпросмотра. */
    private void decorated(class_332 g, float ax, float ay, boolean preview, float t) {
        Gfx.beginGui();
        // The current alpha is saved so it can be restored after this element's pose and alpha
        // changes.
        float a0 = Gfx.getAlpha();
        // HudStyle.neon and Palette.custom are shared statics. They are set per module right
        // before drawing, so each element uses its own values.
        HudStyle.neon = (float) neonPower.value / 100f;
        Palette.custom = accentCustom.value;
        float progress = appear.value ? Math.max(0, Math.min(1, t)) : 1f;
        // After the appearance finishes, a default Pose is used instead of evaluating the
        // animation.
        Anim.Pose p = progress < 1f ? Anim.eval(appearStyle.index + 1, progress, 0.5f)
                : new Anim.Pose();
        // Прозрачность не прячет живое «появление», а просто гасит итоговый альфа-канал.
        p.a *= (float) alphaAll.value / 100f;
        // Покачивание — мягким синусом.
        if (floating.value) p.dy += (float) (Math.sin(System.nanoTime() / 1e9 * 2.2)
                * floatPower.value * 0.6);
        // The pivot is the element's centre. It uses the w/h left by the previous draw() call.
        float handle = Gfx.pushPose(g, p, ax + w / 2f, ay + h / 2f);
        // With wholePanel() false, the subclass draws per-row backings through rowPanel() instead.
        if (bg.value && wholePanel() && ax > -5000)
            HudStyle.panel(g, panel.index, ax, ay, w, h, (float) bgRound.value,
                    HudStyle.back(bgColor.index, (int) Math.round(bgOpacity.value * 2.55)),
                    accent.index, phase());
        draw(g, ax, ay, preview);
        // GUI state is set up again after draw() and before popping the pose.
        Gfx.beginGui();
        Gfx.popPose(g, handle);
        Gfx.setAlpha(a0);
    }

    /** Предпросмотр: размеры и содержимое берёт из draw(),
     *  так он никогда не разъедется с настоящим HUD. */
    public final void drawPreview(class_332 g, float cx, float cy) {
        // Draws at -9000 only to update w/h, so the preview can be centred on (cx, cy).
        draw(g, -9000, -9000, true);   // посчитать w/h, нарисованное уйдёт за экран
        // Появление перезапускается при смене вида анимации или после перерыва.
        int style = appear.value ? appearStyle.index : -2;
        long now = System.currentTimeMillis();
        // previewStyle starts at -1, so the first preview frame always restarts the appearance.
        // lastSeen is shared with render().
        if (style != previewStyle || now - lastSeen > 400) { previewStyle = style; shownAt = now; }
        lastSeen = now;
        float a0 = Gfx.getAlpha();
        decorated(g, cx - w / 2f, cy - h / 2f, true,
                (float) (now - shownAt) / (float) appearTime.value);
        Gfx.setAlpha(a0);
    }

    /** true — общая плашка рисуется на весь элемент (w×h). */
    protected boolean wholePanel() { return true; }

    /** Подкладка для отдельного ряда внутри элемента с общим оформлением. */
    protected void rowPanel(class_332 g, float x, float y, float ww, float hh) {
        if (bg.value)
            HudStyle.panel(g, panel.index, x, y, ww, hh, (float) bgRound.value,
                    HudStyle.back(bgColor.index, (int) Math.round(bgOpacity.value * 2.55)),
                    accent.index, phase());
        // GUI state is reset after the panel so the row content that follows draws normally.
        Gfx.beginGui();
    }

    /** Возвращает элемент на позицию по умолчанию. */
    public void resetPosition() {
        hx = defX;
        hy = defY;
    }

    /** Сброс лейаута — возвращает на место. */
    @Override
    public void resetLayout() { resetPosition(); }

    /** Старые конфиги: фон включается принудительно. */
    @Override
    public void migrate(JsonObject json) {
        // A missing neonPower key marks a config written before that setting existed. Such configs
        // get the background forced on.
        if (!json.has("neonPower")) bg.value = true;   // нет поля neonPower = старый конфиг
    }

    @Override
    public JsonObject saveExtra() {
        JsonObject j = new JsonObject();
        j.addProperty("hx", hx);
        j.addProperty("hy", hy);
        return j;
    }

    @Override
    public void loadExtra(JsonObject j) {
        // A missing key keeps the current position, which is the default after construction.
        if (j.has("hx")) hx = j.get("hx").getAsDouble();
        if (j.has("hy")) hy = j.get("hy").getAsDouble();
    }
}

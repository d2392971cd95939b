package com.velratro.gui;

import com.velratro.VelratroClient;
import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.config.Factory;
import com.velratro.config.GuiSettings;
import com.velratro.menu.ConfigScreen;
import com.velratro.module.Activity;
import com.velratro.module.Crosshair;
import com.velratro.module.CrosshairRenderer;
import com.velratro.module.Fullbright;
import com.velratro.module.HitColor;
import com.velratro.module.HitboxCustomizer;
import com.velratro.module.HudModule;
import com.velratro.module.ImpactCamera;
import com.velratro.module.ItemSwap;
import com.velratro.module.KeyBinds;
import com.velratro.module.KeyInput;
import com.velratro.module.KeyNames;
import com.velratro.module.Locks;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.Palette;
import com.velratro.module.Setting;
import com.velratro.module.Shapes;
import com.velratro.module.Stretch;
import com.velratro.module.Trajectory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

// The menu, drawn in immediate mode with Gfx on a fixed 1100x620 design card that is
// scaled and centered on the screen every frame.
public final class BlScreen extends class_437 {

    // ---- geometry of the 1100x620 design card ----
    private static final int W = 1100, H = 620;
    private static final int NAV = 220;
    /**
     * MX + MW = 1000 and MY + MH = 596, so the settings window leaves 100 on each side of the
     * 1100-wide card and 24 above and below in its 620 height.
     */
    private static final int MX = 100, MY = 24, MW = 900, MH = 572;       // settings window inside the card
    private static final int PREVIEW_W = 330;                              // preview card width
    private static final int PAD = 14;
    private static final int ITEM_H = 66, ITEM_GAP = 8;
    private static final int SEP_Y = 90;
    private static final int SEARCH_Y = 104;
    private static final int CAP_Y = 158;
    private static final int LIST_TOP = 176;
    private static final int LIST_BOTTOM = 606;
    private static final int ROW_H = 46, ROW_GAP = 8;        // setting row inside the settings window
    private static final int SEC_H = 44, SEC_GAP = 8;        // group header row
    private static final int SEC_SPACE = 16;                 // extra empty space before a header
    private static final int PREVIEW_Y = 76;
    private static final int PREVIEW_H = 300;
    private static final int FOOTER_H = 70;
    private static final int ROWS_BOTTOM = 520;

    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Rebuilt every frame while drawing. Clicks are tested against the zones of the last drawn
     * frame, newest first, so a zone added later covers the ones under it.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Each element needs its own key. hover() advances the stored value on every call, so a key
     * used twice in one frame would animate twice as fast.
     */
    private final Map<String, Float> anim = new HashMap<>();   // hover state per key (0..1)
    private long lastNanos = System.nanoTime();
    private float dt;
    private boolean firstFrame = true;

    // session state (survives reopening during a launch)
    private static float memScrollT, memScrollRightT;
    private static String memQuery = "";

    // ---- selection / state ----
    private int tab = 0;                          // category on the left
    private Module selected = null;              // open module -> settings window
    private boolean settingsPage = false;        // settings of the menu itself
    private String query = "";
    private boolean searchFocused;
    private float scrollT, scrollRightT;
    private final Anim.Scroller navSc = new Anim.Scroller();
    private final Anim.Scroller rightSc = new Anim.Scroller();
    private int rowsTop = 80;
    // the key setting waiting for a new binding, and the one started from a module card chip
    private Setting.Key listening;
    /**
     * bound() compares the two fields. Only when both name the same setting is the new binding
     * applied to its module at once.
     */
    private Setting.Key listeningNow;
    private int rowsBottom = ROWS_BOTTOM;
    private Hit dragging;                        // zone being dragged
    private double mx, my;                       // mouse in design coordinates
    // the mode selector list - one at a time, above everything
    private Setting.Mode openMode;
    private Setting.Combo comboTarget;           // the combo field for which the mode list is opened
    private Setting.Mode comboMode;              // a mode list standing in for a combo field's presets
    private int pendingModifier;                 // a modifier key pressed alone while binding a combo
    private double dragY;                        // design Y while dragging - for two-dimensional areas
    private Boolean paint;                       // grid editor: whether the current stroke paints or erases
    /**
     * Matched by identity in row(). A setting list that holds this object gets a profile dropdown
     * on that row.
     */
    private final Setting.Action profileRow = new Setting.Action("profileRow", "Профиль настроек", "");
    private float modeListX, modeListY, modeListW;
    private int modeListScroll;
    /**
     * A modeCloseAt of 0 means no close is scheduled. closeList only sets it while it is 0.
     */
    private long modeListAt, modeCloseAt;        // list opening time / closing time
    private PreviewProfiles openProfiles;        // profile list of the chosen module
    private boolean fullbrightWasOn;             // for replaying the fullbright preview
    private Dialog dialog;                       // confirmation dialog
    /**
     * A confirmation dialog. A null p2/a2 gives one centered button. t runs 0..1 for the scale-in.
     * While closing, t runs back down, and the dialog is dropped only at 0, so it keeps blocking
     * input until then.
     */
    private static final class Dialog {
        final String title, msg, p1, p2;
        final Runnable a1, a2;
        float t;
        boolean closing;
        /**
         * Icon name drawn left of the title. Callers replace it after construction.
         */
        String icon = "info";
        Dialog(String title, String msg, String p1, Runnable a1, String p2, Runnable a2) {
            this.title = title; this.msg = msg; this.p1 = p1; this.a1 = a1; this.p2 = p2; this.a2 = a2;
        }
    }
    private String toast = "";
    private long toastUntil;

    // window lifecycle: OPENING animates in, CLOSING animates out and only then leaves the screen
    private enum State { OPENING, OPEN, CLOSING }
    /**
     * Starts OPEN. The constructor switches to OPENING only when animations are on and an open
     * animation other than index 0 is chosen.
     */
    private State state = State.OPEN;
    private float stateT;

    // start times for the item pop-in animations
    private long listStart = System.nanoTime();
    private long rowsStart = System.nanoTime();
    private String lastQuery = "";

    // ---- transformation of the whole window ----
    // The layout is built at layoutS; the finished frame is scaled/shifted/rotated around the center.
    // During a resize curS follows the desired scale smoothly, and layoutS is only rebuilt once the
    // desired scale has been still for a moment.
    private boolean geoInit;
    private float curS;          // the scale currently shown
    private float layoutS;       // the scale the layout is built at
    private float lastDesired;   // the previous desired scale
    private long desiredChangedNs; // when the desired scale last changed
    private float cx, cy;                  // anchor (center of the window)
    private float kx = 1, ky = 1;          // scale from the layout to the shown frame
    private float dxg, dyg;                // offsets in GUI units (already multiplied by layoutS)
    private float oxL, oyL;                // layout origin used by Gfx + mouse
    private Theme th = Theme.ALL[0];
    private final PreviewPanel previewPanel = new PreviewPanel();
    private int hitboxPreviewCategory;

    private final class_437 parent;           // where we return on close
    private boolean settingsOnly;             // screen showing only the menu settings page
    private final TopBar topBar = new TopBar(this::openSettings, null, () -> null, () -> "");
    // opacity of the window for the open/close animation
    private float animAlpha = 1f;
    private final Setting.Section mainSection = new Setting.Section("ОСНОВНЫЕ");
    private float previewHeight = 300f;
    // last drag X on the live preview, for turning it
    private float turnFrom;
    private float profileScroll;   // scroll of the profile block
    private float[] profileArea;   // {x, y, w, h} of the profile block (for the wheel)
    private PreviewProfiles renaming;   // profiles whose entry is being renamed
    private int renamingIndex;
    private String renameText = "";

    public BlScreen() { this(null); }

    public BlScreen(class_437 parent) {
        super(class_2561.method_43470("velratro"));
        this.parent = parent;
        Locks.flush();
        String last = GuiSettings.lastPage;
        if ("settings".equals(last)) settingsPage = true;
        else for (Module m : ModuleManager.MODULES)
            if (m.id.equals(last)) selected = m;
        // A saved tab outside the category range is clamped. For example, lastTab 7 with 5
        // categories opens tab 4, and a negative value opens tab 0.
        tab = Math.max(0, Math.min(ModuleManager.CATEGORIES.length - 1, GuiSettings.lastTab));
        selected = null;
        settingsPage = false;
        query = memQuery;
        lastQuery = query;
        // The snaps put both smooth scrollers at the remembered offsets at once instead of gliding
        // from 0.
        scrollT = memScrollT; scrollRightT = memScrollRightT;
        navSc.snap(scrollT); rightSc.snap(scrollRightT);
        if (GuiSettings.animations.value && GuiSettings.openAnim.index != 0) state = State.OPENING;
    }

    /** Settings-only variant - opens the menu settings page directly. */
    public static BlScreen settingsOf(class_437 parent) {
        BlScreen s = new BlScreen(parent);
        // settingsOnly makes closing the settings page close the whole screen (see closeModal). It
        // must be set before openSettings runs.
        s.settingsOnly = true;
        s.openSettings();
        return s;
    }

    @Override public boolean method_25421() { return false; }          // the game is not paused by the menu

    // Without a world the vanilla background is drawn; in a world the background is only blurred
    // when blur is enabled or a settings window is open. The dim is always drawn on top.
    @Override public void method_25420(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {
        if (field_22787.field_1687 == null) {
            super.method_25420(ctx, mouseX, mouseY, delta);
        } else if (GuiSettings.blur.value || modalOpen()) {
            method_57734(ctx);
        }
        // Uses animAlpha, so the dim fades together with the open and close animations.
        ctx.method_25294(0, 0, field_22789, field_22790, Gfx.a(th.dim, animAlpha));
    }
    @Override public void method_25419() { requestClose(); }

    // ---- closing: asks about unsaved changes first ----
    private void requestClose() {
        // A second close request while closing or while a dialog is up is ignored, so an open
        // dialog is never replaced.
        if (state == State.CLOSING || dialog != null) return;
        int n = Draft.count();
        // With nothing unsaved, the menu closes at once. Otherwise the dialog decides: saving
        // applies the drafts and leaves the menu open, and only discarding goes on to close it.
        if (n == 0) { closeNow(); return; }
        dialog = new Dialog("Несохранённые изменения",
                "Есть несохранённые изменения: " + n + ". Сохранить их перед закрытием окна?",
                "Сохранить", () -> { Draft.apply(); showToast("Сохранено"); },
                "Не сохранять", () -> { Draft.discard(); closeNow(); });
    }
    private void closeNow() {
        if (state == State.CLOSING) return;
        // Session state is stored before leaving, so the next menu opened in this launch restores
        // it.
        memScrollT = scrollT; memScrollRightT = scrollRightT; memQuery = query;
        BlConfig.save();
        // With no close animation the screen is replaced right away. Otherwise the render loop
        // replaces it when the animation ends.
        if (GuiSettings.animations.value && GuiSettings.closeAnim.index != 0) {
            state = State.CLOSING; stateT = 0f;          // the render loop leaves the screen when the animation ends
        } else field_22787.method_1507(parent);
    }

    // ---- navigation ----
    private void select(Module m) {
        selected = m;
        // Drops any dropdown, picker or text focus that belonged to the previous page.
        dropList();
        if (m.page != null) m.page.opened();
        tab = m.category;
        GuiSettings.lastTab = tab;
        settingsPage = false; listening = null;
        scrollRightT = 0; rightSc.snap(0);               // a new settings page starts from the top
        // Restarting rowsStart replays the staggered pop-in for the rows of the new page.
        rowsStart = System.nanoTime();
        GuiSettings.lastPage = m.id;
    }
    private void openSettings() {
        selected = null;
        dropList();
        settingsPage = true; listening = null;
        scrollRightT = 0; rightSc.snap(0);
        rowsStart = System.nanoTime();
        GuiSettings.lastPage = "settings";
    }
    private void showToast(String s) { Toasts.show(s); }

    // ---- animation config ----
    private boolean anims() { return GuiSettings.animations.value; }
    /** The speed multiplier (1 = normal) used by all animations. */
    private float speed() { return (float) GuiSettings.animSpeed.value / 100f; }

    private Anim.Pose windowPose() {
        // With animations off, the pose is the default one in every state.
        if (!anims()) return new Anim.Pose();
        float sp = speed();
        // Opening lasts 0.45 s divided by the speed factor. At animSpeed 200 (sp = 2) it takes
        // 0.225 s.
        if (state == State.OPENING)
            return Anim.eval(GuiSettings.openAnim.index, Anim.clamp01(stateT / (0.45f / sp)), 1f);
        if (state == State.CLOSING) {
            // Closing lasts 0.30 s / sp. It is eased and then reversed, so the pose runs from
            // fully shown (1) to gone (0).
            float t = 1f - Anim.easeInOut(Anim.clamp01(stateT / (0.30f / sp)));
            return Anim.eval(GuiSettings.closeAnim.index, t, 1f);
        }
        return new Anim.Pose();
    }
    /** Progress (0..1) of the appearance of the i-th element after the start time. */
    private float itemProgress(long start, int i) {
        // Every element is shown fully at once when animations are off or the item animation is
        // index 0.
        if (!anims() || GuiSettings.itemsAnim.index == 0) return 1f;
        float sp = speed();
        // Each element waits 0.05 s per index and then takes 0.42 s, both divided by sp. The index
        // is capped at 9, so the longest wait at sp = 1 is 0.45 s. Example at sp = 1: element 3
        // starts at 0.15 s and is complete at 0.57 s.
        float t = ((System.nanoTime() - start) / 1e9f - Math.min(i, 9) * 0.05f / sp) / (0.42f / sp);
        return Anim.clamp01(t);
    }
    /** Applies the pop-in of an element: pushPose + Gfx alpha. Paired with itemEnd. */
    private float itemBegin(net.minecraft.class_332 ctx, float p, float pivotX, float pivotY) {
        // itemEnd applies the same 0.999 test. Both must get the same p, or a pushed pose is left
        // on the stack or an extra one is popped.
        if (p >= 0.999f) return Gfx.getAlpha();        // fully appeared - no matrix push
        return Gfx.pushPose(ctx, Anim.eval(GuiSettings.itemsAnim.index, p, 0.35f), pivotX, pivotY);
    }
    private void itemEnd(net.minecraft.class_332 ctx, float p, float saved) {
        if (p >= 0.999f) return;
        Gfx.popPose(ctx, saved);
    }

    /** The hover value (0..1) of an element through the selected hover animation. */
    private float hover(String key, boolean target) {
        // Mode 0 is used whenever animations are off. Keys starting with opt-, list-, prof- or
        // sel- belong to dropdown elements. Every other key stops reacting while the cursor is
        // over the open list.
        int mode = anims() ? GuiSettings.hoverMode.index : 0;
        // while a dropdown is open and the cursor is over it, only its own elements react
        if (target && listOpen()
                && !key.startsWith("opt-") && !key.startsWith("list-")
                && !key.startsWith("prof-") && !key.startsWith("sel-")
                && overList(mx, my)) target = false;
        float v = Anim.hoverStep(anim.getOrDefault(key, 0f), target, dt, mode, speed());
        anim.put(key, v);
        return Anim.hoverShape(mode, v);
    }
    private float glow() { return GuiSettings.hoverGlow.value ? 1f : 0f; }
    private int scrollMode() { return anims() ? GuiSettings.scrollMode.index : 0; }
    /**
     * An accent override of 0 means none, and the theme colors are used instead.
     */
    private int acc() { int o = GuiSettings.accentOverride(); return o == 0 ? th.accent : o; }
    private int borderHi() { int o = GuiSettings.accentOverride(); return o == 0 ? th.borderHi : Gfx.a(o, 0.85f); }
    private int glowColor() { int o = GuiSettings.accentOverride(); return o == 0 ? th.glow : o; }
    private int toggleOn() { int o = GuiSettings.accentOverride(); return o == 0 ? th.toggleOn : o; }
    /** The color drawn on the accent fill. */
    private int knobOn() {
        // With an override, the knob uses Gfx.contrast of the override colour so it stays readable
        // on the accent fill.
        return GuiSettings.accentOverride() == 0 ? th.knobOn : Gfx.contrast(GuiSettings.accentOverride());
    }
    /** Fill of slider tracks: the theme text color, or the accent override when one is set. */
    private int fillColor() { return GuiSettings.accentOverride() == 0 ? th.text : GuiSettings.accentOverride(); }

    /** The desired menu scale, including GuiSettings.scale. */
    private float desiredScale() {
        // Example: if TopBar.height gives 40 on a 960x540 GUI, avail is 492. The width term is
        // 960·0.94/1100 ≈ 0.820 and the height term is (492 - 12)/620 ≈ 0.774, so base is 0.774. A
        // scale value of 1 keeps it, below the cap of 492/620 ≈ 0.794. The result is never below
        // 0.05.
        float headH = TopBar.height(field_22789, field_22790);
        float avail = field_22790 - headH - 8f;
        float base = (float) Math.min(0.9, Math.min(field_22789 * 0.94 / W, (avail - 12.0) / H));
        return Math.max(0.05f, Math.min(base * (float) GuiSettings.scale.value, avail / H));
    }

    @Override
    public void method_25394(net.minecraft.class_332 ctx, int gmx, int gmy, float pt) {
        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.1 s, so one long frame does not jump every
        // animation forward.
        dt = firstFrame ? 0f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        // Pop-in timers restart here rather than in the constructor, so they count from the first
        // drawn frame.
        if (firstFrame) { rowsStart = now; listStart = now; firstFrame = false; }
        lastNanos = now;
        th = Theme.current();

        // window lifecycle: OPENING -> OPEN; CLOSING -> leave the screen
        stateT += dt;
        float sp = speed();
        if (state == State.OPENING && stateT >= 0.45f / sp) {
            state = State.OPEN; stateT = 0f;
        }
        // Turning animations off during a close leaves at once. The return skips drawing after the
        // screen has been replaced.
        if (state == State.CLOSING && (stateT >= 0.30f / sp || !anims())) {
            field_22787.method_1507(parent);
            return;
        }
        Anim.Pose pose = windowPose();
        animAlpha = pose.a;

        super.method_25394(ctx, gmx, gmy, pt);
        // Zones are rebuilt below, so nothing from the previous frame stays clickable.
        hits.clear();

        // ---- resize: desired = target, curS = shown scale, layoutS = scale the layout is built at ----
        float desired = desiredScale();
        // The first frame snaps all three scales, so the window does not grow in from a zero or
        // stale size.
        if (!geoInit) { lastDesired = desired; layoutS = desired; curS = desired; geoInit = true; }
        if (GuiSettings.smoothResize.value && anims()) {
            if (Math.abs(desired - lastDesired) > 1e-4f) {
                lastDesired = desired;
                desiredChangedNs = now;
            }
            // rebuild the layout only after the desired scale has been still for 160 ms
            if (now - desiredChangedNs > 160_000_000L && layoutS != lastDesired) layoutS = lastDesired;
            // follow the target exponentially
            curS += (desired - curS) * (1f - (float) Math.exp(-12f * dt));
            // Within 4e-4 the scale snaps, so it reaches the target exactly instead of approaching
            // it forever.
            if (Math.abs(desired - curS) < 4e-4f) curS = desired;
        } else {
            // Without smooth resize, all three scales equal the desired one every frame.
            lastDesired = desired; layoutS = desired; curS = desired;
        }

        cx = field_22789 / 2f;
        // keep the card below the top bar
        float availTop = TopBar.height(field_22789, field_22790) + H * curS / 2f;
        cy = Math.max(field_22790 / 2f, availTop);
        // oxL/oyL place the card's top-left corner so that its center lands on (cx, cy) at
        // layoutS.
        oxL = cx - W * layoutS / 2f;
        oyL = cy - H * layoutS / 2f;
        // transformation from the layout to the shown frame
        float sRatio = curS / layoutS;
        // The 0.01 floor keeps the mouse mapping below from dividing by zero when the pose
        // squashes the window.
        kx = Math.max(0.01f, pose.sx * sRatio);
        ky = Math.max(0.01f, pose.sy * sRatio);
        dxg = pose.dx * layoutS;
        dyg = pose.dy * layoutS;
        // the mouse in design coordinates
        mx = (cx + (gmx - cx - dxg) / kx - oxL) / layoutS;
        my = (cy + (gmy - cy - dyg) / ky - oyL) / layoutS;
        // search change -> the module list pops in again
        if (!query.equals(lastQuery)) { lastQuery = query; listStart = now; }

        Gfx.setAlpha(pose.a);
        // Order: move to the anchor plus the pose offset, rotate and scale there, then move back.
        // This makes the pose act around the window center.
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(cx + dxg, cy + dyg);
        if (pose.rot != 0f) ctx.method_51448().rotate((float) Math.toRadians(pose.rot));
        ctx.method_51448().scale(kx, ky);
        ctx.method_51448().translate(-cx, -cy);
        Gfx.begin(oxL, oyL, layoutS);

        // while a dialog, the top bar, a dropdown or the picker is under the mouse, the layers
        // below see the mouse far away
        boolean modal = modalOpen();
        boolean dialogOpen = dialog != null;
        double sgx = mx, sgy = my;
        // At -1e6 every hover test in the main layers fails. The real position is put back right
        // after those layers, before the list, picker and dialog are drawn.
        if (dialogOpen || topBar.isOpen() || overList(mx, my) || overPicker(mx, my))
            mx = my = -1e6;

        // With a module window or the settings page open, only that window is drawn. The sidebar
        // and grid are not drawn, so their zones do not exist either.
        if (modal) renderSettingsPanel(ctx);
        else {
            Gfx.box(ctx, 0, 0, W, H, 12, th.panel, th.window);
            if (th.glass) Gfx.sheen(ctx, 3, 3, W - 6, 310, 10, Gfx.a(0xFFFFFFFF, th.control == 0x66FFFFFF ? 0.20f : 0.09f));
            Gfx.fillRect(ctx, NAV, 1, 1, H - 2, th.border);
            renderNav(ctx);
            renderGrid(ctx);
        }
        mx = sgx; my = sgy;

        // a dialog blocks every zone drawn below it
        if (dialogOpen) hits.clear();
        // These are drawn after the main layers, so their zones come last and win the click scan.
        if (listOpen()) renderModeList(ctx);
        // The picker is drawn only while a module window or the settings page is open.
        if (picking != null && !dialogOpen && (selected != null || settingsPage)) renderPicker(ctx);
        if (dialog != null) renderDialog(ctx);
        ctx.method_51448().popMatrix();

        // the top bar is drawn outside the window transformation
        topBar.render(ctx, field_22789, field_22790, gmx, gmy, dt, pose.a);
        topBar.cursor(ctx, field_22789, field_22790, gmx, gmy, dt, pose.a);
        Gfx.setAlpha(1f);
    }

    // ---- module window / settings ----
    private boolean modalOpen() { return selected != null || settingsPage; }
    private void closeModal() {
        // The settings-only screen has no grid to return to, so closing the page closes the whole
        // screen.
        if (settingsOnly) { requestClose(); return; }
        selected = null; settingsPage = false; listening = null; dropList();
        GuiSettings.lastPage = "none";
    }

    // ===================== NAV =====================
    private void renderNav(net.minecraft.class_332 ctx) {
        float y = 20;
        for (int i = 0; i < ModuleManager.CATEGORIES.length; i++) {
            final int ti = i;
            // ti copies i because the lambda needs an effectively final value. A click resets the
            // grid scroll and replays the list pop-in.
            sideButton(ctx, "cat" + i, y, ModuleManager.CATEGORY_ICONS[i], ModuleManager.CATEGORIES[i], i == tab, () -> {
                tab = ti;
                GuiSettings.lastTab = ti;
                scrollT = 0; navSc.snap(0); listStart = System.nanoTime();
            });
            // The 56 step is the 46-high button plus a 10 gap.
            y += 56;
        }
    }

    private void sideButton(net.minecraft.class_332 ctx, String key, float y, String icon, String label, boolean active, Runnable click) {
        float x = 16, w = NAV - 32, h = 46;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        float hv = hover(key, hov || active);
        Gfx.glow(ctx, x, y, w, h, 8, glowColor(), hv * glow() * 0.6f);
        Gfx.box(ctx, x, y, w, h, 8, Gfx.lerp(th.control, th.selected, hv), Gfx.lerp(th.border, borderHi(), hv));
        Gfx.image(ctx, icon, x + 11, y + 13, 20, th.text);
        Gfx.text(ctx, Gfx.Face.BOLD, label, x + 41, y + h / 2f, th.text, 14);
        // The unbounded clip range is used because the sidebar does not scroll.
        hits.add(new Hit(x, y, w, h, click, null, -1e9f, 1e9f));
    }

    // ===================== module grid =====================
    private static boolean plain(Module m) { return m.direct == null && m.page == null && !m.alwaysOn; }

    private void renderGrid(net.minecraft.class_332 ctx) {
        float gx = 240, gw = 840;
        float sw = 240, sh = 46;
        float scx = 1032 - sw;
        float sy = 15;
        // A query made only of spaces does not switch to search mode.
        boolean searchMode = !query.trim().isEmpty();
        String title = searchMode ? "Поиск по всем разделам" : ModuleManager.CATEGORIES[tab];
        // the title group is centered between the sidebar and the search field
        float grpW = 32 + Gfx.width(Gfx.Face.LABEL, title, 24);
        float leftEdge = NAV;
        // Example: scx is 1032 - 240 = 792, so a 200-wide group sits at 220 + (792 - 220 - 200) /
        // 2 = 406.
        float grpX = leftEdge + (scx - leftEdge - grpW) / 2f;
        Gfx.image(ctx, searchMode ? "search" : ModuleManager.CATEGORY_ICONS[tab], grpX, 27, 22, th.text);
        Gfx.text(ctx, Gfx.Face.LABEL, title, grpX + 32, 38, th.text, 24);
        boolean shov = searchFocused || (mx >= scx && mx < scx + sw && my >= sy && my < sy + sh);
        float shv = hover("search", shov), sfv = hover("search-focus", searchFocused);
        Gfx.glow(ctx, scx, sy, sw, sh, 10, glowColor(), (0.3f * shv + 0.7f * sfv) * glow());
        Gfx.box(ctx, scx, sy, sw, sh, 10, th.control, Gfx.lerp(th.border, th.text, shv));
        Gfx.image(ctx, "search", scx + 12, sy + 13, 20, th.text);
        Gfx.text(ctx, Gfx.Face.REGULAR, query, scx + 42, sy + sh / 2f, th.text, 14);
        // The caret blinks every 500 ms.
        if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0)
            Gfx.fillRect(ctx, scx + 42 + Gfx.width(Gfx.Face.REGULAR, query, 14) + 1, sy + 13, 1.2f, 20, th.text);
        hits.add(new Hit(scx, sy, sw, sh, () -> searchFocused = true, null, -1e9f, 1e9f));

        // close button to the right of the search
        closeX(ctx, "win-x", 1042, 17, 42, this::requestClose);
        // line above the grid
        Gfx.fillRect(ctx, NAV + 1, 76, 878, 1, th.border);

        // the card grid in two columns
        List<Module> list = ModuleManager.search(query, tab);
        float colW = (gw - 12) / 2, rowH = 66, rowGap = 12;
        float top = 94, bottom = LIST_BOTTOM + 2;
        // Cards go two per row, 78 per row. Example: 7 modules make 4 rows, 312 high. The visible
        // band is 514 (94 to 608), so the scroll limit is 0.
        float contentH = (float) Math.ceil(list.size() / 2.0) * (rowH + rowGap);
        // Clamped here every frame, so the wheel handler can change scrollT without bounds.
        scrollT = Math.max(0, Math.min(Math.max(0, contentH - (bottom - top)), scrollT));
        navSc.step(scrollT, dt, scrollMode());
        Gfx.scissor(ctx, 224, top - 10, 872, bottom - top + 16);
        for (int i = 0; i < list.size(); i++) {
            Module m = list.get(i);
            float x = gx + (i % 2) * (colW + 12);
            float y = top - navSc.pos + (i / 2) * (rowH + rowGap);
            // Cards fully outside the band (with 6 of slack) are skipped, and their hover values
            // are not advanced.
            if (y + rowH < top - 6 || y > bottom + 6) continue;
            float p = itemProgress(listStart, i);
            float s = itemBegin(ctx, p, x + colW / 2f, y + rowH / 2f);
            moduleRow(ctx, m, x, y, colW, rowH, top, bottom);
            itemEnd(ctx, p, s);
        }
        // Ends the scissor started above.
        ctx.method_44380();
        if (list.isEmpty())
            Gfx.text(ctx, Gfx.Face.REGULAR, query.isEmpty() ? "В этом разделе пока нет функций" : "Ничего не найдено",
                    gx + 4, top + 20, th.muted, 13);
    }

    /** A module card: icon, name, description, key chip, gear and a toggle for plain modules. */
    private void moduleRow(net.minecraft.class_332 ctx, Module m, float x, float y, float w, float h, float clipTop, float clipBot) {
        // hover is only active inside the visible scroll area
        boolean live = my > clipTop && my < clipBot;
        boolean hov = live && mx >= x && mx < x + w && my >= y && my < y + h;
        boolean plain = plain(m);
        float hv = hover("card-" + m.id, hov);
        float ccy = y + h / 2f;
        Gfx.glow(ctx, x, y, w, h, 14, glowColor(), hv * glow() * 0.6f);
        Gfx.box(ctx, x, y, w, h, 14, Gfx.lerp(th.control, th.selected, hv), Gfx.lerp(th.border, borderHi(), hv));

        Gfx.image(ctx, m.icon, x + 12, ccy - 10, 20, th.text);

        float rightX = x + w - 12;
        // The toggle takes 62 from the right side (52 wide plus a 10 gap) before the gear is
        // placed.
        if (plain) { toggle(ctx, "row-tg-" + m.id, rightX - 52, ccy - 15, m.enabled); rightX -= 62; }
        // the gear sits at the right edge
        float gx = rightX - 42, gy = ccy - 21;
        boolean gv = live && mx >= gx && mx < gx + 42 && my >= gy && my < gy + 42;
        float gvv = hover("gear-" + m.id, gv);
        Gfx.glow(ctx, gx, gy, 42, 42, 8, glowColor(), gvv * glow() * 0.6f);
        Gfx.box(ctx, gx, gy, 42, 42, 8, Gfx.lerp(th.control, th.selected, gvv), Gfx.lerp(th.border, borderHi(), gvv));
        Gfx.image(ctx, "gear", gx + 11, gy + 11, 20, th.text);

        // key chip to the left of the gear
        float chipW = 0, chipX = 0;
        float textRight = gx;                       // the text ends to the left of the gear (or chip)
        // The same test as plain(m), so only plain modules can be bound from the card.
        if (m.page == null && !m.alwaysOn && m.direct == null) {
            String key = chipText(m);
            // The chip is at least 42 wide, otherwise the text width plus 16.
            chipW = Math.max(42, Gfx.width(Gfx.Face.BOLD, key, 11) + 16);
            chipX = gx - 8 - chipW;
            boolean cv = live && mx >= chipX && mx < chipX + chipW && my >= ccy - 16 && my < ccy + 16;
            float cvv = hover("chip-" + m.id, cv || listening == m.keybind);
            Gfx.glow(ctx, chipX, ccy - 16, chipW, 32, 8, glowColor(), cvv * glow() * 0.6f);
            Gfx.box(ctx, chipX, ccy - 16, chipW, 32, 8, Gfx.lerp(th.control, th.selected, cvv), Gfx.lerp(th.border, borderHi(), cvv));
            Gfx.text(ctx, Gfx.Face.BOLD, key, chipX + (chipW - Gfx.width(Gfx.Face.BOLD, key, 11)) / 2f,
                    ccy, m.keybind.key < 0 ? th.muted : th.text, 11);
            textRight = chipX;
        }

        // the text is cut at the gear/chip so a long name never runs under them
        float tx = x + 42, tw = textRight - tx - 8;
        // The name is cut to one line and the description to two lines. The name moves up when the
        // description takes both lines.
        String name = Gfx.wrap(Gfx.Face.BOLD, m.name, 14.5f, tw, 1).get(0);
        List<String> desc = Gfx.bullets(Gfx.Face.REGULAR, m.description, 11f, tw, 2);
        float ty = desc.size() > 1 ? y + 17 : y + 24;
        Gfx.text(ctx, Gfx.Face.BOLD, name, tx, ty, th.text, 14.5f);
        for (int i = 0; i < desc.size(); i++) Gfx.text(ctx, Gfx.Face.REGULAR, desc.get(i), tx, ty + 20 + i * 13, th.muted, 11f);

        // Order matters. The click scan runs from the last zone, so the toggle and chip added
        // after the card and gear take the click over them.
        hits.add(new Hit(x, y, w, h, () -> select(m), null, clipTop, clipBot));       // the card
        hits.add(new Hit(gx, gy, 42, 42, () -> select(m), null, clipTop, clipBot));   // the gear
        // The card toggle switches the module itself and saves the config at once. The header
        // toggle only changes the draft.
        if (plain) hits.add(new Hit(x + w - 64, ccy - 15, 52, 30, () -> { m.toggle(); Draft.resetEnabled(m); BlConfig.save(); }, null, clipTop, clipBot));
        // Setting both fields marks a binding started from the chip, and bound() then applies it
        // straight away.
        if (chipW > 0) hits.add(new Hit(chipX, ccy - 16, chipW, 32, () -> { listening = m.keybind; listeningNow = m.keybind; }, null, clipTop, clipBot));
    }

    private String chipText(Module m) {
        if (listening == m.keybind) return "...";
        // A key below 0 means not bound. The draft value is shown, not the saved one.
        int k = Draft.key(m.keybind);
        return k < 0 ? "Нет" : KeyNames.name(k);
    }

    private String bindLabel(Module m) {
        if (listening == m.keybind) return "Нажмите клавишу";
        int k = Draft.key(m.keybind);
        return k < 0 ? "Настроить" : "Настроить: " + KeyNames.name(k);
    }

    /** Geometry of the paired bind button in the header: {x, y, w, h, boundary between the two zones}. */
    private float[] bindGeom(float rightX, float hy, Module m) {
        // Example: a label 100 wide gives lw 124 and a button 162 wide. The boundary sits 124 from
        // the left edge, leaving 38 for the clear zone.
        float lw = Math.max(70, Gfx.width(Gfx.Face.BOLD, bindLabel(m), 12) + 24);
        float bW2 = lw + 38;            // + the clear zone
        float bX2 = rightX - bW2;
        return new float[]{bX2, hy, bW2, 42, bX2 + lw};
    }

    // ===================== generic button / toggle =====================
    /** A module list item with icon, title, description and a toggle for plain modules. */
    private void navItem(net.minecraft.class_332 ctx, String key, float x, float y, String title, String desc,
                         String icon, boolean active, Module m) {
        float w = 192, h = 66;
        boolean hov = (m == null || my > LIST_TOP && my < 612) && mx >= x && mx < x + w && my >= y && my < y + h;
        float v = hover(key, hov || active);
        Gfx.glow(ctx, x, y, w, h, 8, glowColor(), v * glow());
        Gfx.box(ctx, x, y, w, h, 8, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.image(ctx, icon, x + 16, y + 22, 22, th.text);
        Gfx.text(ctx, Gfx.Face.BOLD, title, x + 52, y + 22, th.text, 15);
        int reserve = (m != null && m.direct == null && m.page == null && !m.alwaysOn) ? 66 : 14; // space for the toggle
        List<String> lines = Gfx.wrap(Gfx.Face.REGULAR, desc, 11.5f, w - 52 - reserve, 2);
        for (int i = 0; i < lines.size(); i++) Gfx.text(ctx, Gfx.Face.REGULAR, lines.get(i), x + 52, y + 41 + i * 13, th.muted, 11.5f);
        if (m != null && m.direct == null && m.page == null && !m.alwaysOn) {
            if (Draft.enabledDirty(m))      // changed but not applied yet
                Gfx.rrect(ctx, x + w - 14 - 42 - 12, y + 33 - 3, 6, 6, 3, acc());
            toggle(ctx, "tg-" + m.id, x + w - 14 - 42, y + 21, Draft.enabled(m));
        }
    }

    // ===================== module page =====================
    private void renderPage(net.minecraft.class_332 ctx, Page page, float x, float y, float w, float h) {
        PageCtx c = new PageCtx();
        c.th = th; c.x = x; c.y = y; c.w = w; c.h = h;
        c.mx = mx; c.my = my; c.on = toggleOn(); c.onText = knobOn(); c.border = borderHi();
        c.clipTop = y; c.clipBottom = y + h;
        c.hover = this::hover;
        // Page zones are clipped to the page area, so parts scrolled out of it cannot be clicked.
        c.hits = (hx, hy, hw, hh, click) -> hits.add(new Hit(hx, hy, hw, hh, click, null, y, y + h));
        // Confirmations from a page get a single button.
        c.confirm = (tt, mm, p, ok) -> dialog = new Dialog(tt, mm, p, ok, null, null);
        c.anim = new PageCtx.Anim() {       // the same pop-in as in the settings rows
            @Override public float p(int i) { return itemProgress(rowsStart, i); }
            @Override public float begin(net.minecraft.class_332 g, float p, float px2, float py2) {
                return itemBegin(g, p, px2, py2);
            }
            @Override public void end(net.minecraft.class_332 g, float p, float s) { itemEnd(g, p, s); }
        };
        Gfx.scissor(ctx, x - 4, y, w + 8, h);                 // so that the page does not spill into the footer
        page.render(ctx, c);
        ctx.method_44380();
    }

    // ===================== settings panel =====================
    private static float rowH(Setting s) {
        // Grid rows are 262 high. The 15x15 editor ends at 40 + 15·14 = 250 below the row top.
        return s instanceof Setting.Section ? SEC_H : s instanceof Setting.Grid ? 262 : ROW_H;
    }
    private static float rowGap(Setting s) {
        return s instanceof Setting.Section ? SEC_GAP : ROW_GAP;
    }
    private static float spaceBefore(List<Setting> rows, int i) {
        // extra space before every header except the first row
        return i > 0 && rows.get(i) instanceof Setting.Section ? SEC_SPACE : 0;
    }

    /** The settings window of a module or of the menu: header, preview, rows and footer. */
    private void renderSettingsPanel(net.minecraft.class_332 ctx) {
        float px = MX, py = MY, pw = MW, ph = MH;

        Gfx.glow(ctx, px, py, pw, ph, 12, glowColor(), 0.4f);
        // Panel alpha is forced to 0xFC, so the window is almost opaque whatever the theme's panel
        // alpha.
        Gfx.box(ctx, px, py, pw, ph, 12, (th.panel & 0x00FFFFFF) | 0xFC000000, th.window);
        // a click outside the panel closes it; clicks on the panel itself do not fall through
        hits.add(new Hit(-4000, -4000, 8000, 8000, this::closeModal, null, -1e9f, 1e9f));
        // An empty handler keeps clicks on the panel from reaching the outside catcher.
        hits.add(new Hit(px, py, pw, ph, () -> {}, null, -1e9f, 1e9f));

        List<Setting> list = new ArrayList<>();
        for (Setting s : (settingsPage ? GuiSettings.ALL : selected.settings))
            if (s.visible.getAsBoolean()) list.add(s);
        if (!settingsPage) for (Setting s : selected.linked)
            if (s.visible.getAsBoolean()) list.add(s);
        // rows before the first header get a default header
        if (!list.isEmpty() && !(list.get(0) instanceof Setting.Section)) list.add(0, mainSection);
        // drop headers that have no rows under them
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i) instanceof Setting.Section
                    && !(i + 1 < list.size() && !(list.get(i + 1) instanceof Setting.Section)))
                list.remove(i);

        float tX = px + 20, tY = py + 18;
        Gfx.image(ctx, settingsPage ? "gear" : selected.icon, tX, tY, 22, th.text);
        Gfx.text(ctx, Gfx.Face.BOLD, settingsPage ? "Настройки меню" : selected.name, tX + 32, tY + 11, th.text, 22);

        closeX(ctx, "modal-x", px + pw - 50, tY - 10, 42, this::closeModal);

        // the enable toggle + the bind button at the top right
        if (selected != null && selected.page == null && !selected.alwaysOn) {
            Module m = selected;
            float tgX = px + pw - 114;
            float tgY = py + 14;
            toggle(ctx, "hdr-" + m.id, tgX, tgY, Draft.enabled(m));
            hits.add(new Hit(tgX, tgY, 52, 30, () -> Draft.setEnabled(m, !Draft.enabled(m)), null, -1e9f, 1e9f));
            // two zones of one button: left starts listening for a key, right clears the binding
            float[] g = bindGeom(tgX - 14, 32, m);
            boolean ltn = listening == m.keybind;
            boolean hA = mx >= g[0] && mx < g[4] && my >= g[1] && my < g[1] + g[3];
            boolean hB = mx >= g[4] && mx < g[0] + g[2] && my >= g[1] && my < g[1] + g[3];
            float vA = hover("bindA-" + m.id, hA || ltn), vB = hover("bindB-" + m.id, hB);
            Gfx.box(ctx, g[0], g[1], g[2], g[3], 9, th.control, Gfx.lerp(th.border, ltn ? acc() : borderHi(), ltn ? 1f : Math.max(vA, vB)));
            if (vA > 0.01f) Gfx.rrect(ctx, g[0] + 2, g[1] + 2, g[4] - g[0] - 3, g[3] - 4, 7, Gfx.a(th.selected, vA));
            if (vB > 0.01f) Gfx.rrect(ctx, g[4] + 1, g[1] + 2, g[0] + g[2] - g[4] - 3, g[3] - 4, 7, Gfx.a(th.selected, vB));
            Gfx.fillRect(ctx, g[4], g[1] + 6, 1, g[3] - 12, th.border);
            String lbl = bindLabel(m);
            Gfx.text(ctx, Gfx.Face.BOLD, lbl, g[0] + (g[4] - g[0] - Gfx.width(Gfx.Face.BOLD, lbl, 12)) / 2f, g[1] + g[3] / 2f,
                    ltn ? th.text : Draft.key(m.keybind) < 0 ? th.muted : th.text, 12);
            Gfx.image(ctx, "trash", g[4] + 11, g[1] + (g[3] - 16) / 2f, 16,
                    Draft.key(m.keybind) < 0 ? Gfx.a(th.muted, 0.45f) : th.text);
            hits.add(new Hit(g[0], g[1], g[4] - g[0], g[3], () -> listening = m.keybind, null, -1e9f, 1e9f));
            hits.add(new Hit(g[4], g[1], g[0] + g[2] - g[4], g[3], () -> { Draft.set(m.keybind, -1); listening = null; }, null, -1e9f, 1e9f));
        }

        // divider below the header and above the footer
        Gfx.fillRect(ctx, px + 1, py + 58, pw - 2, 1, th.border);
        // The footer is 70 high.
        float ftY = py + ph - 70;
        Gfx.fillRect(ctx, px + 1, ftY, pw - 2, 1, th.border);

        // footer: profile button (modules with profiles but no preview), reset, save
        profileArea = null;
        int unsaved = Draft.count();
        // The footer profile button appears only for modules with generic profiles and no preview.
        // Modules with a preview show the profile block beside the rows instead.
        boolean twoIcons = !settingsPage && hasProfiles(selected) && !hasPreview(selected);
        boolean showReset = !settingsPage && selected.page == null && !selected.settings.isEmpty();
        float gw = twoIcons ? Math.max(150, Gfx.width(Gfx.Face.BOLD, selected.profiles().profileName(selected.profiles().selectedProfile()), 13) + 36) : 0;
        float rw = showReset ? labelWidth("Сбросить функцию") : 0, saveW = labelWidth("Сохранить");
        // The footer buttons are centered as one group, with 8 between them.
        float px2 = px + (pw - saveW - (showReset ? rw + 8 : 0) - (twoIcons ? gw + 8 : 0)) / 2f;
        if (twoIcons) {
            Module m = selected;
            float bx = px2;
            smallButton(ctx, "foot-profile", bx, ftY + 12, gw, 46, m.profiles().profileName(m.profiles().selectedProfile()), false,
                    () -> openProfileList(m.profiles(), bx, ftY - 300, 260));
            px2 += gw + 8;
        }
        if (showReset) {
            Module m = selected;   // reset of one function (with confirmation)
            iconButton(ctx, "foot-reset", px2, ftY + 12, rw, 46, "refresh", "Сбросить функцию", true, () -> {
                dialog = new Dialog("Сбросить " + m.name + "?",
                        "Функция выключится, её настройки, клавиша и положение станут заводскими.",
                        "Сбросить", () -> { Factory.module(m); previewPanel.replay(); showToast("Функция сброшена"); },
                        null, null);
                dialog.icon = "refresh";
            });
            px2 += rw + 8;
        }
        // With no unsaved changes, the button is muted and adds no zone.
        iconButton(ctx, "f-save", px2, ftY + 12, saveW, 46, "check", "Сохранить", unsaved > 0, () -> {
            Draft.apply(); showToast("Сохранено");
        });
        if (unsaved > 0)
            Gfx.text(ctx, Gfx.Face.REGULAR, "Несохранённых: " + unsaved, px + 20, ftY + 35, th.muted, 12);

        float nx = px + 18, nw = pw - 36;   // setting rows
        if (list.isEmpty() && !settingsPage && selected.page == null) {
            String e1 = "У этой функции нет настроек";
            String e2 = Gfx.wrap(Gfx.Face.REGULAR, selected.description, 13f, 780, 1).get(0);
            Gfx.text(ctx, Gfx.Face.BOLD, e1, px + (pw - Gfx.width(Gfx.Face.BOLD, e1, 18)) / 2f, py + 270, th.text, 18);
            Gfx.text(ctx, Gfx.Face.REGULAR, e2, px + (pw - Gfx.width(Gfx.Face.REGULAR, e2, 13)) / 2f, py + 300, th.muted, 13);
        }
        // rowsTop/rowsBottom are the clip band that row(), the buttons in a row and the grid
        // editor use for hover and zones.
        rowsTop = MY + 68; rowsBottom = (int) ftY - 8;

        // a module with its own page draws that page instead of the rows
        if (selected != null && selected.page != null) {
            renderPage(ctx, selected.page, nx, rowsTop, nw, rowsBottom - rowsTop);
            return;
        }

        // modules with a preview: preview (+ profile block) on the left, rows on the right
        if (!settingsPage && hasPreview(selected)) {
            Module m = selected;
            float nx2 = px + 16, nw2 = PREVIEW_W;
            float top = py + 32 + 32 + 10;
            // The preview is 64 shorter when a profile block goes under it.
            previewHeight = (hasProfiles(m) || m instanceof PreviewProfiles) ? 300 - 64 : 300;
            renderUnifiedPreview(ctx, m, nx2, top, nw2);
            // the profile block under the preview; a PreviewProfiles module is itself the profile source
            PreviewProfiles blockP = m instanceof PreviewProfiles pa ? pa : (hasProfiles(m) ? m.profiles() : null);
            // The profile block takes the rest of the height, down to 8 above the footer line.
            if (blockP != null) profileBlock(ctx, blockP, nx2, top + previewHeight + 8, nw2, (ftY - 8) - (top + previewHeight + 8));
            nx = px + 368;
            nw = (px + pw - 16) - nx;
        }

        // content height for the scroll limit
        float contentH = 6;
        for (int i = 0; i < list.size(); i++)
            contentH += spaceBefore(list, i) + rowH(list.get(i)) + rowGap(list.get(i));
        float topBound = rowsTop, botBound = rowsBottom;
        scrollRightT = Math.max(0, Math.min(Math.max(0, contentH - (botBound - topBound) + 4), scrollRightT));
        rightSc.step(scrollRightT, dt, scrollMode());

        Gfx.scissor(ctx, nx - 8, topBound, nw + 16, botBound - topBound);
        float ry = topBound + 6 - rightSc.pos;

        // Drawn first, so the cards sit behind the rows. It recomputes the same Y positions, so
        // any change to the spacing rules must hold in both places.
        renderSettingBlocks(ctx, list, nx, ry, nw);
        int visual = 0;
        for (Setting s : list) {
            float h = rowH(s);
            // visual is the index into list. spaceBefore sees the same neighbours as in
            // renderSettingBlocks, and the pop-in stagger follows the list order.
            float rowY = ry + spaceBefore(list, visual);
            // only rows inside the visible area are drawn
            if (rowY + h > topBound && rowY < botBound) {
                float p = itemProgress(rowsStart, visual);
                float s2 = itemBegin(ctx, p, nx + nw / 2f, rowY + h / 2f);
                if (s instanceof Setting.Section) sectionHead(ctx, s.name, nx, rowY, nw, h);
                else row(ctx, s, nx, rowY, nw);
                itemEnd(ctx, p, s2);
            }
            // ry advances for skipped rows too, so the rows below keep their positions.
            ry = rowY + h + rowGap(s);
            visual++;
        }
        ctx.method_44380();
    }

    /** Background cards behind the rows: one card per section, from its header to the next one. */
    private void renderSettingBlocks(net.minecraft.class_332 ctx, List<Setting> rows, float nx, float ry, float nw) {
        if (rows.isEmpty()) return;
        // pass 1 - the Y of each row, pass 2 - one card per section
        float y = ry;
        float[] yVis = new float[rows.size() + 1];
        for (int i = 0; i < rows.size(); i++) {
            y += spaceBefore(rows, i);
            yVis[i] = y;
            y += rowH(rows.get(i)) + rowGap(rows.get(i));
        }
        // The end entry adds the same 16 that every block subtracts, so the last block uses the
        // same formula as the others.
        yVis[rows.size()] = y + 16;
        int bStart = 0;
        for (int b = 1; b <= rows.size(); b++) {
            boolean end = b == rows.size() || rows.get(b) instanceof Setting.Section;
            if (end) {
                float top = yVis[bStart];
                // Example: a header at 100 followed by two rows puts the next header at 100 + (44
                // + 8) + 2·(46 + 8) + 16 = 276, giving a block height of 160.
                float hh = yVis[b] - yVis[bStart] - 16;     // 16 is the space before the next block
                // Blocks of height 2 or less are not drawn.
                if (hh > 2) {
                    int sf = th.main | 0xFF000000;
                    Gfx.box(ctx, nx - 6, top, nw + 12, hh, 14, Gfx.a(sf, 0.75f), th.border);
                }
                bStart = b;
            }
        }
    }
    /** Group header inside a block: rounded top, square bottom, icon square and name. */
    private void sectionHead(net.minecraft.class_332 ctx, String name, float nx, float y, float nw, float h) {
        int sf = th.selected | 0xFF000000;
        Gfx.rrect(ctx, nx - 5, y + 1, nw + 10, h - 1, 13, sf);   // rounded top
        Gfx.fillRect(ctx, nx - 5, y + h - 15, nw + 10, 15, sf);  // square bottom
        Gfx.fillRect(ctx, nx - 5, y + h - 1, nw + 10, 1, th.border);   // line above the first row
        float sq = 28;
        Gfx.rrect(ctx, nx + 4, y + h / 2f - sq / 2f, sq, sq, 8, toggleOn());
        Gfx.image(ctx, settingsPage ? "gear" : selected.icon, nx + 10, y + h / 2f - 8, 16, knobOn());
        // Only the first letter keeps its case. If Lang.tr returns ОСНОВНЫЕ unchanged, the header
        // shows Основные. The empty check guards the substring calls.
        String sn = Lang.tr(name), rawName = sn.isEmpty() ? sn : sn.substring(0, 1) + sn.substring(1).toLowerCase(Locale.ROOT);
        Gfx.text(ctx, Gfx.Face.BOLD, rawName, nx + 42, y + h / 2f, th.text, 14);
    }

    /** The preview frame for a module; settings are shown through Draft.preview so drafts are visible. */
    private void renderUnifiedPreview(net.minecraft.class_332 ctx, Module m, float px, float py, float w) {
        // The live render needs a loaded world. Without one, the drawn previews below are used.
        if (LivePreview.supports(m) && field_22787.field_1687 != null) {
            previewPanel.select(m);
            float h = previewHeight;
            LivePreview.draw(ctx, m, px, py, w, h);                        // live render of the world
            Gfx.box(ctx, px, py, w, h, 10, 0, th.border);
            VisualModulePreviews.pill(ctx,
                    "Тяните мышью, чтобы повернуть", px + 10, py + 8);
            // dragging turns the view
            hits.add(new Hit(px, py, w, h, () -> turnFrom = Float.NaN, d -> {
                if (!Float.isNaN(turnFrom)) LivePreview.turn += (float) (d - turnFrom) * 1.2f;
                turnFrom = (float) d;
            }, -1e9f, 1e9f));
            return;
        }
        previewPanel.select(m);
        float h = previewHeight;
        if (MorePreviews.supports(m))
            MorePreviews.draw(ctx, th, m, px, py, w, h, previewPanel.elapsed(),
                    mx >= px && mx < px + w && my >= py && my < py + h);
        else if (m instanceof Fullbright fb) Draft.preview(fb.settings, () -> renderFullbrightPreview(ctx, fb, px, py, w, h));
        else if (m instanceof Crosshair) renderCrosshairPreview(ctx, px, py, w);
        else if (m instanceof Trajectory tr) renderTrajectoryPreview(ctx, tr, px, py, w, h);
        else if (m instanceof HudModule hz) renderHudPreview(ctx, hz, px, py, w, h);
        else if (VisualModulePreviews.supports(m)) Draft.preview(m.settings, () -> VisualModulePreviews.draw(
                ctx, th, m, px, py, w, h, hitboxPreviewCategory, previewPanel.elapsed()));
        else previewPanel.drawGeneric(ctx, th, m, px, py, w, h);
        if (m instanceof HitboxCustomizer) {
            // category buttons under the preview, two per row
            for (int i = 0; i < VisualModulePreviews.HITBOX_NAMES.length; i++) {
                int hi = i;
                // Two buttons per row, with rows 32 apart below the preview.
                float bw = (w - 6) / 2f, bx = px + (i % 2) * (bw + 6), by = py + h + 10 + (i / 2) * 32;
                neonOption(ctx, "hitbox-cat" + i, VisualModulePreviews.HITBOX_NAMES[i], bx, by, bw, 26,
                        hitboxPreviewCategory == i);
                hits.add(new Hit(bx, by, bw, 26, () -> hitboxPreviewCategory = hi, null, -1e9f, 1e9f));
            }
        }
        sceneArrow(ctx, px + w - 40, py + h / 2 - 17);    // next background
        float by = py + h + 10;
        if (m instanceof HitColor || m instanceof Fullbright)
            smallButton(ctx, "preview-replay-" + m.id, px + w - 148, py + previewHeight - 36, 140, 28,
                    "Показать ещё раз", false, previewPanel::replay);
    }

    /** Arrow in the preview that switches to the next background scene. */
    private void sceneArrow(net.minecraft.class_332 ctx, float x, float y) {
        float s = 34;
        float v = hover("scene-next", mx >= x && mx < x + s && my >= y && my < y + s);
        ctx.method_71048();
        Gfx.glow(ctx, x, y, s, s, 9, glowColor(), v * glow());
        Gfx.box(ctx, x, y, s, s, 9, Gfx.lerp(0xC8101319, 0xE0242424, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.text(ctx, Gfx.Face.BOLD, "›", x + s / 2 - Gfx.width(Gfx.Face.BOLD, "›", 24) / 2, y + 15, 0xFFFFFFFF, 24);
        hits.add(new Hit(x, y, s, s, () -> {
            GuiSettings.previewScene = VisualModulePreviews.sceneIndex() + 1;
            BlConfig.save();
            showToast("Фон примера: " + VisualModulePreviews.SCENE_NAMES[VisualModulePreviews.sceneIndex()]);
        }, null, -1e9f, 1e9f));
    }

    private void finishRename() {
        if (renaming == null) return;
        String n = renameText.strip();
        // A name that equals another profile's name cancels the rename. The profile's own current
        // name does not count.
        for (int i = 0; i < renaming.profileCount(); i++) if (i != renamingIndex && renaming.profileName(i).equals(n)) {
            showToast("Такое название уже есть"); renaming = null; return;
        }
        // Renames only while the index is still inside the profile count.
        if (renamingIndex < renaming.profileCount()) renaming.renameProfile(renamingIndex, n);
        renaming = null;
    }

    /** The profile block under the preview: the profile list with rename/delete + creating a new one. */
    private void profileBlock(net.minecraft.class_332 ctx, PreviewProfiles p, float x, float y, float w, float h) {
        // Rows are 32 high at a 36 step. The bottom 42 holds the create button.
        float rowH = 32, step = 36, listH = h - 42;
        Gfx.box(ctx, x, y, w, h, 10, Gfx.a(th.main | 0xFF000000, 0.75f), th.border);
        profileArea = new float[]{x, y, w, h};
        int n = p.profileCount();
        // Example: a block 200 high has listH 158, so 6 profiles give a scroll limit of 6·36 - 4 -
        // 152 = 60.
        profileScroll = Math.max(0, Math.min(profileScroll, Math.max(0, n * step - 4 - (listH - 6))));
        float top = y + 6, bottom = y + listH;
        Gfx.scissor(ctx, x + 1, top, w - 2, bottom - top);
        for (int i = 0; i < n; i++) {
            int pi = i;
            float ry = top + i * step - profileScroll;
            float rx = x + 6, rw = w - 12;
            if (ry + rowH < top || ry > bottom) continue;
            boolean current = i == p.selectedProfile();
            boolean editing = renaming == p && renamingIndex == i;
            // Hover is limited to the visible list band.
            boolean hov = my >= top && my <= bottom && mx >= rx && mx < rx + rw && my >= ry && my < ry + rowH;
            float hv = hover("pf" + i, hov);
            float sv = hover("pfs" + i, current || editing);
            Gfx.box(ctx, rx, ry, rw, rowH, 8, Gfx.lerp(th.control, th.selected, Math.max(hv, sv)),
                    Gfx.lerp(th.border, borderHi(), Math.max(hv, editing ? 1f : sv * 0.6f)));
            if (current) Ticks.draw(ctx, rx + 14, ry + rowH / 2f, 1f, sv, th.text, acc());
            String label = editing ? renameText + ((System.currentTimeMillis() / 500) % 2 == 0 ? "|" : "")
                    : p.profileName(i);
            Gfx.text(ctx, Gfx.Face.MEDIUM,
                    Gfx.wrap(Gfx.Face.MEDIUM, label, 12.5f, rw - 96, 1).stream().findFirst().orElse(""),
                    rx + 28, ry + rowH / 2f, th.text, 12.5f);
            hits.add(new Hit(rx, ry, rw, rowH, () -> { p.selectProfile(pi); previewPanel.replay(); }, null, top, bottom));
            profileIcon(ctx, "pfe" + i, rx + rw - 58, ry + 3, false, n > 0, top, bottom, () -> {
                renaming = p;
                renamingIndex = pi;
                renameText = p.profileName(pi);
            });
            // Delete is enabled only with more than one profile, so the last profile cannot be
            // removed from here.
            profileIcon(ctx, "pfd" + i, rx + rw - 29, ry + 3, true, n > 1, top, bottom, () -> confirmDelete(p, pi));
        }
        ctx.method_44380();
        smallButton(ctx, "pf-new", x + 6, y + h - 36, w - 12, 30,
                n < 10 ? "+ Создать профиль из текущих" : "Не больше 10 профилей", false, () -> {
                    // At most 10 profiles.
                    if (p.profileCount() >= 10) return;
                    p.createProfile();
                    // 1e6 is clamped to the bottom limit on the next frame, which shows the new
                    // last entry.
                    profileScroll = 1e6f;          // scroll to the new profile
                    showToast("Профиль создан");
                });
    }

    /** A small icon button of a profile row: pencil (rename) or trash (delete). */
    private void profileIcon(net.minecraft.class_332 ctx, String key, float bx, float by, boolean trash, boolean enabled,
                             float clipTop, float clipBot, Runnable a) {
        float v = hover(key, enabled && my >= clipTop && my <= clipBot && mx >= bx && mx < bx + 26 && my >= by && my < by + 26);
        Gfx.glow(ctx, bx, by, 26, 26, 7, glowColor(), v * glow());
        Gfx.box(ctx, bx, by, 26, 26, 7, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        int col = enabled ? th.text : Gfx.a(th.muted, 0.35f);
        if (trash) {
            Gfx.image(ctx, "trash", bx + 6, by + 6, 14, col);
        } else {
            // The pencil is a diagonal run of nine small squares plus a tip.
            for (int i = 0; i < 9; i++) Gfx.fillRect(ctx, bx + 8 + i, by + 15 - i, 3, 3, col);
            Gfx.fillRect(ctx, bx + 6, by + 18, 2.5f, 2.5f, col);
        }
        hits.add(new Hit(bx, by, 26, 26, () -> { if (enabled) a.run(); }, null, clipTop, clipBot));
    }

    /** Modules with their own page or their own profile source have no generic profiles. */
    private static boolean hasProfiles(Module m) {
        // Generic profiles need more than two settings. Pages, PreviewProfiles, KeyBinds and
        // Activity modules are excluded.
        return m.page == null && !(m instanceof PreviewProfiles) && !(m instanceof KeyBinds)
                && !(m instanceof Activity) && m.settings.size() > 2;
    }

    private boolean hasPreview(Module m) {
        return MorePreviews.supports(m)
                || m instanceof Stretch || m instanceof Crosshair || m instanceof Fullbright || m instanceof Trajectory
                || (m instanceof HudModule hm && !(hm instanceof ImpactCamera))
                || VisualModulePreviews.supports(m);
    }

    /** The fullbright preview: a dark layer over the scene that fades with the brightness. */
    private void renderFullbrightPreview(net.minecraft.class_332 ctx, Fullbright m, float px, float py, float w, float h) {
        boolean on = Draft.enabled(m);
        // Switching the draft on or off replays the preview animation once.
        if (on != fullbrightWasOn) { fullbrightWasOn = on; previewPanel.replay(); }
        // Brightness is scaled over 12 and capped at 1. Example: brightness 6 with previewAmount 1
        // gives dark 0.5, so the overlay alpha is 0.93 - 0.465 = 0.465.
        float dark = on ? (float) Math.min(1.0, Draft.slider(m.brightness) / 12.0) * m.previewAmount() : 0f;
        Gfx.box(ctx, px, py, w, h, 12, th.control, th.border);
        Gfx.scene(ctx, VisualModulePreviews.scene(), px, py, w, h, 12, 0.5f);
        Gfx.rrect(ctx, px, py, w, h, 12, Gfx.a(0xFF020308, 0.93f - 0.93f * Math.max(0f, Math.min(1f, dark))));
        Gfx.box(ctx, px, py, w, h, 12, 0, th.border);
        VisualModulePreviews.pill(ctx,
                on ? "Включено" : "Выключено", px + 10, py + 8);
    }

    /** The trajectory preview: an archer on the scene and an arc drawn with the same shapes as in the game. */
    private void renderTrajectoryPreview(net.minecraft.class_332 ctx, Trajectory m, float px, float py, float w, float h) {
        Gfx.scene(ctx, VisualModulePreviews.scene(), px, py, w, h, 12, 0.5f);
        Gfx.box(ctx, px, py, w, h, 12, 0, th.border);
        VisualModulePreviews.archer(ctx, px + 14, py + h - 106, 80, 100);
        VisualModulePreviews.pill(ctx,
                "ЖИВОЙ ПРИМЕР", px + 10, py + 8);

        Draft.preview(m.settings, () -> {
            double sec = System.nanoTime() / 1e9;
            // animSpeed and colorSpeed are percentages. With animation off, the phase stays 0.
            double flow = sec * (m.animate.value ? m.animSpeed.value : 0.0) / 100;
            double drift = sec * 0.3 * (m.colorAnim.value ? m.colorSpeed.value : 0.0) / 100;
            // Opacity percent to 0..255, so 60 gives 153.
            int op = (int) Math.round(255 * m.opacity.value / 100);
            float s = 62;                  // design pixels per world unit
            float x0 = 76;
            float x1 = w * 0.76f;
            float y0 = h - 66, apex = h - 34;
            String fxKey = "trajfx";
            VisualModulePreviews.overlayFlat(ctx, fxKey, px, py, w, h, s, draw -> {
                class_243 a = new class_243(x0 / s, (h - y0) / s, 0);
                final int seg = 34;
                for (int i = 1; i <= seg; i++) {
                    float t = i / (float) seg;
                    class_243 b = new class_243(
                            (x0 + (x1 - x0) * t) / s, (h - (y0 + (apex - y0) * t - 224 * t * (1 - t))) / s, 0);
                    int c = Palette.color(m.color.index, drift - i * 0.02,
                            m.fade.value ? (int) (op * Math.max(0.15, 1.0 - i / 45.0)) : op);
                    Shapes.trail(draw, m.lineStyle.index, a, b, i, c, (float) m.width.value, flow);
                    // a ends at the last point, where the marker is drawn.
                    a = b;
                }
                if (!m.marker.value) return;
                int mc = (int) Math.round(255 * m.markerOpacity.value / 100);
                // markerColor 0 follows the line colour. Other indices are shifted down by one
                // into the palette.
                int mcol = m.markerColor.index == 0 ? Palette.color(m.color.index, drift, mc)
                        : Palette.color(m.markerColor.index - 1, drift, mc);
                Shapes.marker(draw, m.markerStyle.index, a, new class_243(1, 0, 0),
                        new class_243(0, 0, 1), new class_243(0, 1, 0),
                        m.markerSize.value / 100.0, mcol, (float) m.markerWidth.value, flow);
            });
        });
        VisualModulePreviews.pill(ctx,
                m.lineStyle.modes[Draft.mode(m.lineStyle)] + " · " + m.markerStyle.modes[Draft.mode(m.markerStyle)],
                px + 130, py + 8);
    }

    private static void previewLine(net.minecraft.class_332 ctx, float ax, float ay, float bx, float by, int col, float width) {
        int n = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay) / 2.0));
        for (int i = 0; i <= n; i++) {
            float f = (float) i / n;
            float S = Math.max(1f, width) / 2f;
            Gfx.rrect(ctx, ax + (bx - ax) * f - S, ay + (by - ay) * f - S, S * 2, S * 2, S, col);
        }
    }

    /** HUD modules draw their own preview, scaled to fit the frame. */
    private void renderHudPreview(net.minecraft.class_332 ctx, HudModule m, float px, float py, float w, float h) {
        Gfx.scene(ctx, VisualModulePreviews.scene(), px, py, w, h, 10, 0.5f);
        VisualModulePreviews.pill(ctx,
                "ТАК ВЫГЛЯДИТ СЕЙЧАС", px + 10, py + 8);
        float tx = Gfx.guiX(px + w / 2), ty = Gfx.guiY(py + h / 2 + 6);
        Gfx.scissor(ctx, px + 2, py + 2, w - 4, h - 4);
        // fit never enlarges. It stays at most 1, and small enough for m.w to fit within w - 100
        // and m.h within 78% of h - 20, both converted with layoutS.
        float fit = Math.min(1f, Math.min((w - 100) * layoutS / Math.max(1f, m.w), 0.78f * (h - 20) * layoutS / Math.max(1f, m.h)));
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(tx, ty);
        ctx.method_51448().scale(fit, fit);
        ctx.method_51448().translate(-tx, -ty);
        Draft.preview(m.settings, () -> m.drawPreview(ctx, tx, ty));
        ctx.method_51448().popMatrix();
        ctx.method_44380();
        Gfx.begin(oxL, oyL, layoutS);    // restore the Gfx context of the window
        Gfx.box(ctx, px, py, w, h, 10, 0, th.border);
    }

    /** The crosshair preview - the same renderer as in the game, centered in the frame. */
    private void renderCrosshairPreview(net.minecraft.class_332 ctx, float px, float py, float w) {
        Gfx.box(ctx, px, py, w, 300, 10, th.control, th.border);
        Gfx.scene(ctx, VisualModulePreviews.scene(), px, py, w, 300, 10, 0.5f);
        Gfx.box(ctx, px, py, w, 300, 10, 0, th.border);
        // the crosshair renderer works in window pixels
        float scale = Math.max(1, field_22787.method_22683().method_4495());
        // Centered at design (px + w/2, py + 150), the middle of the 300-high frame.
        double centerX = Gfx.guiX(px + w / 2) * scale, centerY = Gfx.guiY(py + 150) * scale;
        float len = 2.6f * layoutS * scale;
        Draft.preview(selected.settings, () -> CrosshairRenderer.preview(ctx, centerX, centerY, len));
    }

    /** One setting row: label plus the control for its type, and a reset button where it applies. */
    private void row(net.minecraft.class_332 ctx, Setting s, float nx, float rowY, float nw) {
        float h = rowH(s);
        boolean hov = my >= rowsTop && my <= rowsBottom && mx >= nx && mx < nx + nw && my >= rowY && my < rowY + h;
        // identityHashCode keeps the keys apart when two setting objects with the same id share a
        // page.
        String key = "set-" + s.id + (settingsPage ? "g" : selected.id) + System.identityHashCode(s);
        float hv = hover("row-" + key, hov);
        Gfx.glow(ctx, nx, rowY, nw, h, 10, glowColor(), hv * 0.7f * glow());
        Gfx.box(ctx, nx, rowY, nw, h, 10, Gfx.lerp(th.control, th.selected, hv), Gfx.lerp(th.border, borderHi(), hv));
        float midY = rowY + (s instanceof Setting.Grid ? 23 : h / 2f);
        // Part rows are always resettable. Key settings never get a reset button here.
        boolean resettable = s instanceof Setting.Part || (Draft.resettable(s) && !(s instanceof Setting.Key));
        float right = nx + nw - 14 - (resettable ? 38 : 0);
        // The dot marks a draft that differs from the saved value.
        if (Draft.dirty(s)) Gfx.rrect(ctx, nx + 7, midY - 3, 6, 6, 3, acc());
        float labelX = nx + 18;
        if (s.icon != null) {
            ctx.method_51448().pushMatrix();
            float iconSize = s.iconSize;
            ctx.method_51448().translate(Gfx.guiX(nx + 18), Gfx.guiY(midY - iconSize / 2f));
            // Items render at 16, so scaling by iconSize / 16 draws them iconSize design units
            // wide.
            ctx.method_51448().scale(Gfx.scale() * iconSize / 16f, Gfx.scale() * iconSize / 16f);
            ctx.method_51427(new class_1799(s.icon), 0, 0);
            ctx.method_51448().popMatrix();
            labelX += s.iconSize + 10;
        }
        Gfx.text(ctx, Gfx.Face.LABEL, s.name, labelX, midY, th.text, 13);
        float clipTop = rowsTop, clipBot = rowsBottom;
        if (s instanceof Setting.Bool b) {
            toggle(ctx, key, right - 52, midY - 15, Draft.bool(b));
            // The whole row toggles, and it changes only the draft.
            hits.add(new Hit(nx, rowY, nw, h, () -> Draft.set(b, !Draft.bool(b)), null, clipTop, clipBot));
        } else if (s instanceof Setting.Part part) {
            toggle(ctx, key, right - 52, midY - 15, Draft.enabled(part.module));
            // A Part row toggles the enabled draft of its linked module.
            hits.add(new Hit(nx, rowY, nw, h, () -> Draft.setEnabled(part.module, !Draft.enabled(part.module)), null,
                    clipTop, clipBot));
        } else if (s == profileRow) {
            Module m = selected;
            hits.add(new Hit(nx, rowY, nw, h,
                    () -> openProfileList(m.profiles(), Math.max(nx + 12, right - 260), rowY + h, 260),
                    null, clipTop, clipBot));
            valueButton(ctx, key, profileRow.button, right, midY);
        } else if (s instanceof Setting.Color c) {
            colorRow(ctx, key, c, right, midY);
            // The picker opens under the row, with its right edge at the control column.
            hits.add(new Hit(nx, rowY, nw, h, () -> openPicker(c, right - PICK_W, rowY + h + 4), null, clipTop, clipBot));
        } else if (s instanceof Setting.Text t) {
            float fw = nw * 0.52f;
            float fx = right - fw;
            boolean focused = typing == t;
            float textHv = hover(key + "-text", focused || hov);
            float focusHv = hover(key + "-textfocus", focused);
            Gfx.glow(ctx, fx, midY - 15, fw, 30, 8, glowColor(), (0.35f * textHv + 0.65f * focusHv) * glow());
            Gfx.box(ctx, fx, midY - 15, fw, 30, 8, th.control, Gfx.lerp(th.border, borderHi(), textHv));
            // show the end of a long text
            String shown = Draft.text(t);
            while (shown.length() > 1 && Gfx.width(Gfx.Face.MEDIUM, shown, 12.5f) > fw - 28) shown = shown.substring(1);
            if (focused && (System.currentTimeMillis() / 500) % 2 == 0) shown = shown + "|";
            Gfx.text(ctx, Gfx.Face.MEDIUM, shown, fx + 10, midY, th.text, 12.5f);
            hits.add(new Hit(nx, rowY, nw, h, () -> typing = t, null, clipTop, clipBot));
        } else if (s instanceof Setting.Grid g) {
            gridEditor(ctx, g, nx, rowY, resettable ? nw - 38 : nw);
        } else if (s instanceof Setting.Combo combo) {
            hits.add(new Hit(nx, rowY, nw, h,
                    () -> openComboList(combo, Math.max(nx + 12, right - 260), rowY + h, 260), null, clipTop, clipBot));
            // bindField adds its clear zone after the row zone, so a click on the trash clears the
            // binding instead of opening the list.
            bindField(ctx, key, combo,
                    listening == combo ? "Зажмите и нажмите…" : KeyNames.name(Draft.key(combo)),
                    right, midY, clipTop, clipBot);
        } else if (s instanceof Setting.Action action) {
            hits.add(new Hit(nx, rowY, nw, h, () -> {
                // resetAll asks first. An action with run and no open runs directly. Anything else
                // opens a screen with this one as parent, using ConfigScreen when no open function
                // is given.
                if (action == GuiSettings.resetAll) {
                    confirmReset();
                } else if (action.open == null && action.run != null) {
                    action.run.run();
                } else {
                    field_22787.method_1507(action.open != null ? action.open.apply(this) : new ConfigScreen(this));
                }
            }, null, clipTop, clipBot));
            valueButton(ctx, key, action.button, right, midY);
        } else if (s instanceof Setting.Mode mode) {
            hits.add(new Hit(nx, rowY, nw, h,
                    () -> openModeList(mode, Math.max(nx + 12, right - 240), rowY + h, 240), null, clipTop, clipBot));
            valueButton(ctx, key, mode.modes[Draft.mode(mode)], right, midY);
            if (selected instanceof ItemSwap swap) {
                swap.drawPreviewIcon(ctx, mode, Draft.mode(mode),
                        right - Gfx.width(Gfx.Face.BOLD, mode.modes[Draft.mode(mode)], 12) - 66, midY - 15, 30);
            }
        } else if (s instanceof Setting.Key k) {
            hits.add(new Hit(nx, rowY, nw, h, () -> listening = k, null, clipTop, clipBot));
            bindField(ctx, key, k,
                    listening == k ? "Нажмите клавишу…" : KeyNames.name(Draft.key(k)),
                    right, midY, clipTop, clipBot);
        } else if (s instanceof Setting.Slider sl) {
            double val = Draft.slider(sl);
            String txt = sl.text(val);
            float frac = (float) sl.fraction(val);
            float tw = Gfx.width(Gfx.Face.MEDIUM, txt, 12.5f);
            Gfx.text(ctx, Gfx.Face.MEDIUM, txt, right - tw, midY, th.muted, 12.5f);
            float trackW = Math.min(150, nw * 0.3f);
            float tx = right - tw - 14 - trackW;
            float ty = midY - 3;
            float knobHv = hover(key + "-sl", hov);
            Gfx.rrect(ctx, tx, ty, trackW, 6, 3, th.track);
            // The width is at least 0.5, so a fraction of 0 still gives a valid clip.
            Gfx.scissor(ctx, tx, ty - 2, Math.max(0.5f, trackW * frac), 10);
            Gfx.rrect(ctx, tx, ty, trackW, 6, 3, fillColor());
            ctx.method_44380();
            float knob = tx + trackW * frac;
            Gfx.glow(ctx, knob - 7, midY - 7, 14, 14, 7, glowColor(), (0.5f + 0.5f * knobHv) * glow());
            Gfx.rrect(ctx, knob - 7, midY - 7, 14, 14, 7, th.text);
            hits.add(new Hit(tx - 8, midY - 12, trackW + 16, 24, () -> {},
                    d -> Draft.set(sl, sl.min + (d - tx) / trackW * (sl.max - sl.min)), clipTop, clipBot));
        }
        if (resettable) resetButton(ctx, key, s, nx + nw - 14, midY, clipTop, clipBot);
    }

    private void resetButton(net.minecraft.class_332 ctx, String key, Setting s, float right, float midY, float clipTop, float clipBot) {
        // A Part counts as default when its enabled draft equals module.alwaysOn.
        boolean atDefault = s instanceof Setting.Part part ? Draft.enabled(part.module) == part.module.alwaysOn
                : Draft.atDefault(s);
        float bx = right - 30, by = midY - 15;
        // At default, the button gets no hover and its click does nothing.
        boolean on = !atDefault && my >= clipTop && my <= clipBot && mx >= bx && mx < bx + 30 && my >= by && my < by + 30;
        float v = hover(key + "-reset", on);
        Gfx.glow(ctx, bx, by, 30, 30, 8, glowColor(), v * glow());
        Gfx.box(ctx, bx, by, 30, 30, 8, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.image(ctx, "refresh", bx + 7, by + 7, 16, atDefault ? Gfx.a(th.muted, 0.35f) : th.text);
        hits.add(new Hit(bx, by, 30, 30, () -> {
            if (atDefault) return;
            if (s instanceof Setting.Part part) Draft.setEnabled(part.module, part.module.alwaysOn);
            else Draft.reset(s);
        }, null, clipTop, clipBot));
    }

    /** A key field: the key name on the left, a clear zone with a trash icon on the right. */
    private void bindField(net.minecraft.class_332 ctx, String key, Setting.Key k, String label, float right, float midY,
                           float clipTop, float clipBot) {
        // The label zone is the text width plus 28, followed by 32 for the clear zone.
        float bw = Gfx.width(Gfx.Face.BOLD, label, 12) + 28;
        float total = bw + 32;
        float bx = right - total;
        float by = midY - 15;
        boolean inRow = my >= clipTop && my <= clipBot && my >= by && my < by + 30;
        float hv = hover(key + "-btn", inRow && mx >= bx && mx < bx + bw);
        float clearHv = hover(key + "-clear", inRow && mx >= bx + bw && mx < right);
        Gfx.box(ctx, bx, by, total, 30, 8, th.valueBg, Gfx.lerp(th.valueBorder, borderHi(), Math.max(hv, clearHv)));
        if (hv > 0.01f) Gfx.rrect(ctx, bx + 2, by + 2, bw - 3, 26, 6, Gfx.a(th.valueHover, hv));
        if (clearHv > 0.01f) Gfx.rrect(ctx, bx + bw + 1, by + 2, 29, 26, 6, Gfx.a(th.valueHover, clearHv));
        Gfx.fillRect(ctx, bx + bw, by + 6, 1, 18, th.valueBorder);
        Gfx.text(ctx, Gfx.Face.BOLD, label, bx + 14, midY, th.text, 12);
        Gfx.image(ctx, "trash", bx + bw + 9, by + 8, 14, Draft.key(k) < 0 ? Gfx.a(th.muted, 0.45f) : th.text);
        // Only the clear zone gets a zone here. The label side relies on the zone of the row.
        hits.add(new Hit(bx + bw, by, 32, 30, () -> { Draft.set(k, -1); listening = null; }, null, clipTop, clipBot));
    }

    private void confirmReset() {
        dialog = new Dialog("Сбросить всё?",
                "Все функции, клавиши, профили, макросы, раскладки инвентаря и вид меню станут заводскими. Друзья, аккаунты и конфиги останутся. Отменить нельзя.",
                "Сбросить всё",
                () -> { Factory.everything(); previewPanel.replay(); showToast("Все настройки сброшены"); },
                null, null);
        dialog.icon = "refresh";
    }

    private void valueButton(net.minecraft.class_332 ctx, String key, String label, float right, float midY) {
        float bw = Gfx.width(Gfx.Face.BOLD, label, 12) + 28;
        float bh = 30;
        float bx = right - bw;
        float by = midY - bh / 2f;
        boolean on = my >= rowsTop && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        float v = hover(key + "-btn", on);
        Gfx.box(ctx, bx, by, bw, bh, 8, Gfx.lerp(th.valueBg, th.valueHover, v), Gfx.lerp(th.valueBorder, borderHi(), v));
        Gfx.text(ctx, Gfx.Face.BOLD, label, bx + 14, midY, th.text, 12);
    }

    private void toggle(net.minecraft.class_332 ctx, String key, float x, float y, boolean on) {
        float v = hover(key, on);
        boolean over = mx >= x && mx < x + 52 && my >= y && my < y + 30;
        float ov = hover(key + "-over", over);
        Gfx.glow(ctx, x, y, 52, 30, 15, glowColor(), ov * glow() * 0.6f);
        Gfx.box(ctx, x, y, 52, 30, 15, Gfx.lerp(th.control, toggleOn(), v),
                Gfx.lerp(Gfx.lerp(th.border, borderHi(), ov), toggleOn(), v));
        // The knob slides 22 as v goes from 0 to 1.
        Gfx.rrect(ctx, x + 4 + 22 * v, y + 4, 22, 22, 11, Gfx.lerp(th.knobOff, knobOn(), v));
    }

    private float labelWidth(String s) {
        // 40 for the icon part, then the text, then 14 of padding.
        return 40 + Gfx.width(Gfx.Face.BOLD, s, 13.5f) + 14;
    }

    /** The profile list dropdown of a module. */
    private void closeX(net.minecraft.class_332 ctx, String key, float bx, float by, float size, Runnable a) {
        float v = hover(key, mx >= bx && mx < bx + size && my >= by && my < by + size);
        float px = size >= 40 ? 20 : 16;      // larger icon for a larger button
        Gfx.glow(ctx, bx, by, size, size, 8, glowColor(), v * glow() * 0.6f);
        Gfx.box(ctx, bx, by, size, size, 8, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.image(ctx, "xmark", bx + (size - px) / 2f, by + (size - px) / 2f, px, th.text);
        hits.add(new Hit(bx, by, size, size, a, null, -1e9f, 1e9f));
    }

    // ===================== dialogs + toast =====================
    private void renderDialog(net.minecraft.class_332 ctx) {
        Dialog d = dialog;
        // 0.18 s each way. While closing, t counts down, and the dialog stays in place, blocking
        // input, until it reaches 0.
        d.t = Anim.clamp01(d.t + dt / 0.18f * (d.closing ? -1 : 1));
        if (d.closing && d.t <= 0) { dialog = null; return; }

        Gfx.fillRect(ctx, 0, 0, W, H, Gfx.a(0xFF000000, 0.55f * d.t));
        List<String> msg = Gfx.bullets(Gfx.Face.REGULAR, d.msg, 13.5f, 440, 7);

        // Example: three message lines give 68 + 60 + 88 = 216, centered on the card.
        float dw = 520, dh = 68 + msg.size() * 20 + 88, dx = (W - dw) / 2, dy = (H - dh) / 2;
        float s = Gfx.pushPose(ctx, Anim.eval(2, d.t, 0.6f), W / 2f, H / 2f);
        float cyy = frameBox(ctx, dx, dy, dw, dh, "", () -> d.closing = true, "dl");
        Gfx.image(ctx, d.icon, dx + 26, dy + 17, 18, th.text);
        Gfx.text(ctx, Gfx.Face.BOLD, d.title, dx + 54, dy + 26, th.text, 17);
        for (int i = 0; i < msg.size(); i++)
            Gfx.text(ctx, Gfx.Face.REGULAR, msg.get(i), dx + 30, cyy + 28 + i * 20, th.muted, 13.5f);

        float rowY = dy + dh - 66;
        if (d.p2 == null) {
            // The same click starts closing the dialog and runs the action.
            smallButton(ctx, "dl-1", dx + (dw - 200) / 2, rowY, 200, 46, d.p1, true, () -> { if (!d.closing) { d.closing = true; d.a1.run(); } });
        } else {
            smallButton(ctx, "dl-1", dx + dw / 2 - 4 - 200, rowY, 200, 46, d.p1, true, () -> { if (!d.closing) { d.closing = true; d.a1.run(); } });
            smallButton(ctx, "dl-2", dx + dw / 2 + 4, rowY, 200, 46, d.p2, false, () -> { d.closing = true; d.a2.run(); });
        }
        Gfx.popPose(ctx, s);
    }

    /** A framed card: background, title, corner close button and a line under the title.
     *  Returns the Y where the content area begins. */
    private float frameBox(net.minecraft.class_332 ctx, float fx, float fy, float fw, float fh,
                           String title, Runnable closeAction, String pk) {
        Gfx.glow(ctx, fx, fy, fw, fh, 12, glowColor(), 0.5f);
        Gfx.box(ctx, fx, fy, fw, fh, 12, (th.panel & 0x00FFFFFF) | 0xF4000000, th.window);
        Gfx.text(ctx, Gfx.Face.BOLD, title, fx + 26, fy + 26, th.text, 17);
        closeX(ctx, pk + "-x", fx + fw - 10 - 42, fy + 5, 42, closeAction);
        Gfx.fillRect(ctx, fx + 1, fy + 52, fw - 2, 1, th.border);
        // Content starts just below the line at fy + 52.
        return fy + 53;
    }

    private void renderToast(net.minecraft.class_332 ctx) {
        long now = System.nanoTime();
        if (now >= toastUntil) return;
        float left = (toastUntil - now) / 1e9f;
        float a = Anim.clamp01(Math.min(left / 0.3f, (1.8f - left) / 0.2f));
        float tw = Gfx.width(Gfx.Face.BOLD, toast, 13.5f) + 40;
        float tx = (W - tw) / 2f;
        float ty = 560;
        float pa = Gfx.getAlpha();
        Gfx.setAlpha(pa * a);
        Gfx.box(ctx, tx, ty - (1 - a) * 8, tw, 38, 10, (th.panel & 0x00FFFFFF) | 0xF4000000, borderHi());
        Gfx.text(ctx, Gfx.Face.BOLD, toast, tx + 20, ty - (1 - a) * 8 + 19, th.text, 13.5f);
        Gfx.setAlpha(pa);
    }

    /** A button with an icon and a label; disabled buttons are muted and not clickable. */
    private void iconButton(net.minecraft.class_332 ctx, String key, float bx, float by, float bw, float bh,
                            String icon, String label, boolean filled, Runnable a) {
        float v = hover(key, filled && mx >= bx && mx < bx + bw && my >= by && my < by + bh);
        int col = filled ? th.text : Gfx.a(th.muted, 0.6f);
        Gfx.glow(ctx, bx, by, bw, bh, 8, glowColor(), v * glow() * 0.6f);
        Gfx.box(ctx, bx, by, bw, bh, 8, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.image(ctx, icon, bx + 11, by + (bh - 20) / 2, 20, col);
        Gfx.text(ctx, Gfx.Face.BOLD, label, bx + 41, by + bh / 2f, col, 13.5f);
        // Only filled buttons add a zone.
        if (filled) hits.add(new Hit(bx, by, bw, bh, a, null, -1e9f, 1e9f));
    }

    /** An option row of a list, with a tick when selected. */
    private void neonOption(net.minecraft.class_332 ctx, String key, String label, float x, float y, float w, float h, boolean sel) {
        boolean on = mx >= x && mx < x + w && my >= y && my < y + h;
        float hv = hover("opt-" + key, on);
        float sv = hover("sel-" + key, sel);
        Gfx.glow(ctx, x, y, w, h, 8, glowColor(), Math.max(sv * 0.5f, hv * 0.45f) * glow());
        Gfx.box(ctx, x, y, w, h, 8, Gfx.lerp(th.control, th.selected, Math.max(hv, sv)),
                Gfx.lerp(th.border, borderHi(), Math.max(hv, sv)));
        // a leading space in the label leaves room for an item icon
        Gfx.text(ctx, Gfx.Face.BOLD, label, x + 12 + (label.startsWith(" ") ? 22 : 0), y + h / 2f, th.text, 12);
        if (sv > 0.02f) Ticks.draw(ctx, x + w - 16, y + h / 2f, 1f, sv, th.text, acc());
    }

    // ===================== dropdown lists and color picker =====================
    private boolean overPicker(double px, double py) {
        return picking != null && px >= pickX && px < pickX + PICK_W
                && py >= pickY && py < pickY + PICK_H;
    }

    private boolean listOpen() { return openMode != null || openProfiles != null; }
    private int listRows() {
        // Profile lists get one extra row for a new profile while there are fewer than 10. Mode
        // lists show at most 8 rows and scroll.
        if (openProfiles != null) return openProfiles.profileCount() + (openProfiles.profileCount() < 10 ? 1 : 0);
        return openMode == null ? 0 : Math.min(8, openMode.modes.length);
    }
    /**
     * Example: 3 profiles give 4 rows, so 42 + 136 + 10 = 188.
     */
    private float listHeight() { return LIST_HEAD + listRows() * 34 + 10; }
    /** Whether the point is over the open dropdown. */
    private boolean overList(double px, double py) {
        return listOpen() && px >= modeListX && px < modeListX + modeListW
                && py >= modeListY && py < modeListY + listHeight();
    }
    /** Starts closing the list after the given delay in nanoseconds. */
    private void closeList(long nsAhead) {
        // Only the first request sets the time, so repeated calls do not push the close back.
        if (listOpen() && modeCloseAt == 0) modeCloseAt = System.nanoTime() + nsAhead;
    }
    private void dropList() {
        // Clears every popup state at once: the lists, the combo list, the picker and text focus.
        comboMode = null;
        openMode = null; openProfiles = null; modeCloseAt = 0;
        picking = null; typing = null;
    }
    private boolean listClosing() { return modeCloseAt != 0 && System.nanoTime() >= modeCloseAt; }
    private void placeList(float x, float y, float w) {
        modeListX = x; modeListW = Math.max(240, w);
        // The list is kept 8 inside the card horizontally, at least 10 from the top and 8 from the
        // bottom. listHeight reads openMode/openProfiles, so they must be set before this call.
        modeListX = Math.max(8, Math.min(x, W - modeListW - 8));
        modeListY = Math.max(10, Math.min(y, H - listHeight() - 8));
        modeListAt = System.nanoTime(); modeCloseAt = 0;
        anim.keySet().removeIf(k -> k.startsWith("opt-mode") || k.startsWith("sel-mode")
                || k.startsWith("opt-prof") || k.startsWith("sel-prof"));   // hover does not carry over on reopening
    }

    private void openModeList(Setting.Mode mode, float x, float y, float w) {
        // Opening the list that is already open closes it instead.
        if (openMode == mode) { closeList(0); return; }
        dropList();
        openMode = mode;
        placeList(x, y, w);
        // Scrolls so the selection sits 3 rows down when possible. Example: selecting index 10 of
        // 12 modes gives min(7, 4) = 4.
        modeListScroll = Math.max(0, Math.min(Draft.mode(mode) - 3, mode.modes.length - 8));
    }

    private static final float LIST_HEAD = 42f;

    // presets of the combo list, encoded as modifier * 10000 + key (mouse buttons as 1000 + button)
    private static final int[] COMBO_CODES = {3401000, 3411000, 3421000, 3401001, 1002, 1003, 1004, 3400258, 86, 82, 71};

    /** A combo field opens as a mode list: presets + "assign yourself" + "not set". */
    private void openComboList(Setting.Combo combo, float x, float y, float w) {
        String[] names = new String[COMBO_CODES.length + 2];
        // The default selection is "assign yourself", used when the current binding matches no
        // preset.
        int sel = COMBO_CODES.length;   // "assign yourself"
        for (int i = 0; i < COMBO_CODES.length; i++) {
            names[i] = KeyNames.name(COMBO_CODES[i]);
            if (Draft.key(combo) == COMBO_CODES[i]) sel = i;
        }
        names[COMBO_CODES.length] = "Назначить самому";
        names[COMBO_CODES.length + 1] = "Не задана";
        if (Draft.key(combo) < 0) sel = COMBO_CODES.length + 1;
        // A throwaway Mode whose index holds the selection. renderModeList reads mode.index for it
        // rather than a draft.
        Setting.Mode fake = new Setting.Mode("combo-" + combo.id, combo.name, sel, names);
        comboTarget = combo;
        // dropList clears comboMode, so it runs before comboMode and openMode are set. It leaves
        // comboTarget untouched.
        dropList();
        comboMode = fake; openMode = fake;
        placeList(x, y, w);
        modeListScroll = Math.max(0, Math.min(sel - 3, names.length - 8));
    }

    /** Writes the text field being edited, capped at 80 characters. */
    private void typeText(String v) {
        // Longer input is cut to 80 characters.
        Draft.set(typing, v.substring(0, Math.min(80, v.length())));
    }

    private void colorRow(net.minecraft.class_332 ctx, String key, Setting.Color s, float nx, float rowY) {
        int cur = Draft.color(s);
        // the pipette button, the color swatch and the hex value
        float bX = nx - 30, bY = rowY - 15;
        boolean bOn = mx >= bX && mx < bX + 30 && my >= bY && my < bY + 30;
        float bv = hover(key + "-pip", bOn || picking == s);
        Gfx.glow(ctx, bX, bY, 30, 30, 8, glowColor(), bv * glow());
        Gfx.box(ctx, bX, bY, 30, 30, 8, th.control, Gfx.lerp(th.border, borderHi(), bv));
        Gfx.rrect(ctx, bX + 17, bY + 6, 7, 7, 3, th.text);                          // pipette bulb
        for (int i = 0; i < 9; i++) Gfx.fillRect(ctx, bX + 15 - i, bY + 11 + i, 4, 3, th.text);
        Gfx.fillRect(ctx, bX + 13, bY + 9, 3, 3, th.text);
        Gfx.fillRect(ctx, bX + 19, bY + 15, 3, 3, th.text);
        Gfx.fillRect(ctx, bX + 6, bY + 21, 4, 4, 0xFF000000 | cur);                 // drop
        Gfx.box(ctx, nx - 74, rowY - 13, 36, 26, 6, 0xFF000000 | cur, th.border);   // swatch
        String hex = String.format("#%06X", cur);
        Gfx.text(ctx, Gfx.Face.MEDIUM, hex, nx - 84 - Gfx.width(Gfx.Face.MEDIUM, hex, 12.5f), rowY, th.muted, 12.5f);
    }

    private static final int PICK_W = 300, PICK_H = 318;
    private Setting.Color picking;
    private Setting.Text typing;    // the text setting being edited
    private float pickX, pickY, pickHue, pickSat, pickVal;
    private String hex = "";
    private boolean hexFocus;       // the hex field has keyboard focus
    private long pickAt;            // picker opening time
    private void openPicker(Setting.Color s, float x, float y) {
        if (picking == s) { picking = null; return; }
        dropList();
        picking = s;
        // Kept 8 inside the card on every side.
        pickX = Math.max(8, Math.min(x, W - PICK_W - 8));
        pickY = Math.max(8, Math.min(y, H - PICK_H - 8));
        syncPicker(Draft.color(s));
        hexFocus = false;
        pickAt = System.nanoTime();
    }

    private void syncPicker(int rgb) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        if (hsb[1] > 0.02f && hsb[2] > 0.02f) pickHue = hsb[0];   // black/white/gray keep the current hue
        pickSat = hsb[1];
        pickVal = hsb[2];
        // hex is kept without the '#'.
        hex = String.format("%06X", rgb);
    }

    /** Sets a preset color and syncs the picker to it. */
    private void pickColor(int rgb) {
        // Alpha is stripped, so only the 24-bit colour is stored.
        Draft.set(picking, rgb & 0xFFFFFF);
        syncPicker(rgb & 0xFFFFFF);
    }

    /** Applies the current hue/saturation/value. */
    private void pickHsv() {
        int rgb = Color.HSBtoRGB(pickHue, pickSat, pickVal) & 0xFFFFFF;
        Draft.set(picking, rgb);
        hex = String.format("%06X", rgb);
    }

    private void typeHex(String v) {
        // Example: "#ff88zz00" becomes "FF8800".
        String s = v.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
        hex = s.substring(0, Math.min(6, s.length()));
        // Partial input only updates the field, and six digits apply at once. Unlike syncPicker,
        // the hue is taken even for grays.
        if (hex.length() == 6) {
            int rgb = Integer.parseInt(hex, 16);     // a complete value applies at once
            Draft.set(picking, rgb);
            float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
            pickHue = hsb[0]; pickSat = hsb[1]; pickVal = hsb[2];
        }
    }

    private void renderPicker(net.minecraft.class_332 ctx) {
        // Opens over 0.28 s divided by the speed factor.
        float a = anims() ? Anim.easeOut((System.nanoTime() - pickAt) / 1e9f / 0.28f * speed()) : 1f;   // opening progress
        float px = pickX, py = pickY + (1 - a) * 14;
        float pa = Gfx.getAlpha();
        Gfx.setAlpha(pa * a);
        Gfx.glow(ctx, px, py, PICK_W, PICK_H, 12, glowColor(), 0.5f);
        Gfx.box(ctx, px, py, PICK_W, PICK_H, 12, (th.panel & 0x00FFFFFF) | 0xFF000000, th.window);
        // The band 0..H covers the whole card, unlike the row zones clipped to the rows.
        hits.add(new Hit(px, py, PICK_W, PICK_H, () -> hexFocus = false, null, 0, H));   // clicks do not fall through

        int cur = Draft.color(picking);
        Gfx.box(ctx, px + 14, py + 11, 20, 20, 6, 0xFF000000 | cur, th.border);
        Gfx.text(ctx, Gfx.Face.MEDIUM, picking.name, px + 44, py + 21, th.text, 13);
        float cxx = px + PICK_W - 40, cyy = py + 6;
        boolean cHov = mx >= cxx && mx < cxx + 30 && my >= cyy && my < cyy + 30;
        Gfx.box(ctx, cxx, cyy, 30, 30, 8, th.control, Gfx.lerp(th.border, borderHi(), hover("pick-close", cHov)));
        Gfx.text(ctx, Gfx.Face.MEDIUM, "×", cxx + 15 - Gfx.width(Gfx.Face.MEDIUM, "×", 17) / 2, cyy + 15, th.text, 17);
        hits.add(new Hit(cxx, cyy, 30, 30, () -> picking = null, null, 0, H));

        // saturation/value square (242x120) and the hue bar
        float sx = px + 14, sy = py + 44, sw = 242, sh = 120;
        // 44 x 24 cells of 5.5 x 5 fill 242 x 120. Dividing by 43 and 23 puts exactly 1 and 0 at
        // the last column and row.
        for (int i = 0; i < 44; i++) for (int j = 0; j < 24; j++)
            Gfx.fillRect(ctx, sx + i * 5.5f, sy + j * 5f, 5.5f, 5f,
                    0xFF000000 | Color.HSBtoRGB(pickHue, i / 43f, 1f - j / 23f));
        Gfx.box(ctx, sx + pickSat * sw - 6, sy + (1 - pickVal) * sh - 6, 12, 12, 6, 0, 0xFFFFFFFF);
        // The drag callback receives only x. y comes from dragY, which the mouse handlers set
        // before calling it.
        hits.add(new Hit(sx, sy, sw, sh, () -> hexFocus = false, d -> {
            pickSat = (float) Math.max(0, Math.min(1, (d - sx) / sw));
            pickVal = (float) Math.max(0, Math.min(1, 1 - (dragY - sy) / sh));
            pickHsv();
        }, 0, H));

        float hx = px + PICK_W - 34;
        for (int j = 0; j < 60; j++)
            Gfx.fillRect(ctx, hx, sy + j * 2, 20, 2, 0xFF000000 | Color.HSBtoRGB(j / 60f, 1f, 1f));
        Gfx.box(ctx, hx - 2, sy + pickHue * sh - 3, 24, 6, 3, 0, 0xFFFFFFFF);
        hits.add(new Hit(hx, sy, 20, sh, () -> hexFocus = false, d -> {
            // Capped at 0.999, since hue 1 is the same colour as hue 0.
            pickHue = (float) Math.max(0, Math.min(0.999, (dragY - sy) / sh));
            // a gray/black color would hide the hue change, so give it full saturation/value
            if (pickSat < 0.05f) pickSat = 1f;
            if (pickVal < 0.05f) pickVal = 1f;
            pickHsv();
        }, 0, H));

        // the hex field; a click clears it and gives it focus
        float fy = py + 174, fw = PICK_W - 28;
        boolean fHov = mx >= sx && mx < sx + fw && my >= fy && my < fy + 32;
        float fvv = hover("pick-hex", hexFocus || fHov), ffvv = hover("pick-hexfocus", hexFocus);
        Gfx.glow(ctx, sx, fy, fw, 32, 8, glowColor(), (0.35f * fvv + 0.65f * ffvv) * glow());
        Gfx.box(ctx, sx, fy, fw, 32, 8, th.control, Gfx.lerp(th.border, borderHi(), fvv));
        String shown = "#" + hex + (hexFocus && (System.currentTimeMillis() / 500) % 2 == 0 ? "|" : "");
        Gfx.text(ctx, Gfx.Face.MEDIUM, shown, sx + 12, fy + 16, th.text, 13);
        // A click empties the field, so typing starts a new value.
        hits.add(new Hit(sx, fy, fw, 32, () -> { hexFocus = true; hex = ""; }, null, 0, H));

        // preset colors
        int[] preset = {0xFFFFFF, 0x000000, 0x808080, 0xFF0000, 0xFF8000, 0xFFFF00, 0x00C000,
                        0x40C8FF, 0x0040FF, 0x8B30E0, 0xFF69B4, 0x8B4513, 0xF5DEB3};
        for (int i = 0; i < preset.length; i++) {
            // Seven swatches per row, 40 apart.
            float qx = sx + (i % 7) * 40, qy = py + 220 + (i / 7) * 40;
            int col = preset[i];
            boolean qOn = mx >= qx && mx < qx + 32 && my >= qy && my < qy + 32;
            float qvv = hover("pick-q" + i, qOn);
            Gfx.glow(ctx, qx, qy, 32, 32, 8, glowColor(), qvv * glow());
            // The swatch equal to the current colour gets the accent border.
            Gfx.box(ctx, qx, qy, 32, 32, 8, 0xFF000000 | col, col == cur ? acc() : Gfx.lerp(th.border, borderHi(), qvv));
            hits.add(new Hit(qx, qy, 32, 32, () -> { hexFocus = false; pickColor(col); }, null, 0, H));
        }
        Gfx.setAlpha(pa);
    }

    // ===================== 15x15 grid editor =====================
    /** Paint cells with the mouse; a stroke paints or erases depending on the first cell it touched. */
    private void gridEditor(net.minecraft.class_332 ctx, Setting.Grid g, float x, float y, float w) {
        int n = 15;
        float cell = 14;
        float gx = x + 18, gy = y + 40;
        float clipTop = rowsTop, clipBot = rowsBottom;
        // A 225-character string of '0' and '1', row by row. Cell (row, col) is at index row·15 +
        // col.
        String cells = Draft.grid(g);
        for (int i = 0; i < n * n; i++) {
            float cellX = gx + i % n * cell, cellY = gy + i / n * cell;
            // Index 7 marks the middle row and column.
            boolean axis = i % n == n / 2 || i / n == n / 2;     // center lines
            Gfx.fillRect(ctx, cellX, cellY, cell - 1, cell - 1,
                    cells.charAt(i) == '1' ? th.text : axis ? th.selected : th.track);
        }
        // The press clears paint. The drag call that follows at once picks paint or erase from the
        // first cell, and the whole stroke keeps that choice.
        hits.add(new Hit(gx, gy, n * cell, n * cell, () -> paint = null, d -> {
            int col = (int) ((d - gx) / cell);
            int rowI = (int) ((dragY - gy) / cell);
            if (col >= 0 && col < n && rowI >= 0 && rowI < n) {
                char[] cs = Draft.grid(g).toCharArray();
                if (paint == null) paint = cs[rowI * n + col] != '1';
                cs[rowI * n + col] = paint ? '1' : '0';
                Draft.set(g, new String(cs));
            }
        }, clipTop, clipBot));
        float tx = gx + n * cell + 20;
        Gfx.text(ctx, Gfx.Face.REGULAR, "• Нажмите на клетку, чтобы закрасить или стереть.",
                tx, gy + 10, th.muted, 12);
        Gfx.text(ctx, Gfx.Face.REGULAR, "• Ведите мышью, чтобы рисовать.",
                tx, gy + 30, th.muted, 12);
        smallButton(ctx, "grid-clear", tx, gy + 48, 150, 30, "Очистить", false, () -> Draft.set(g, "0".repeat(n * n)));
        // Sets the draft back to the setting's value field, dropping unsaved strokes.
        smallButton(ctx, "grid-revert", tx, gy + 86, 150, 30, "Вернуть рисунок", false, () -> Draft.set(g, g.value));
    }

    private void openProfileList(PreviewProfiles m, float x, float y, float w) {
        // Opening the list that is already open closes it instead.
        if (openProfiles == m) { closeList(0); return; }
        dropList();
        openProfiles = m;
        placeList(x, y, w);
    }

    private void renderModeList(net.minecraft.class_332 ctx) {
        // opening/closing progress
        float a = 1f;
        if (anims()) {
            // Opens and closes over 0.38 s divided by the speed factor.
            a = Anim.easeOut((System.nanoTime() - modeListAt) / 1e9f / 0.38f * speed());
            if (listClosing()) a = Math.min(a, 1f - Anim.clamp01((System.nanoTime() - modeCloseAt) / 1e9f / 0.38f * speed()));
        } else if (listClosing()) a = 0;
        // Once fully faded, dropList clears the list along with the other popup state.
        if (listClosing() && a <= 0.001f) { dropList(); return; }       // fully closed
        final boolean live = !listClosing();     // a closing list takes no clicks

        float lx = modeListX, ly = modeListY - (1 - a) * 14, lw = modeListW, h = listHeight();
        float pa = Gfx.getAlpha();
        ctx.method_71048();
        Gfx.setAlpha(pa * a);
        Gfx.glow(ctx, lx, ly, lw, h, 12, glowColor(), 0.55f);
        Gfx.box(ctx, lx, ly, lw, h, 12, th.panel | 0xFF000000, th.border);
        String di = openProfiles == null && selected != null ? selected.icon : "sun";
        Gfx.image(ctx, openProfiles == null && settingsPage ? "gear" : di, lx + 14, ly + 13, 16, th.text);
        String ddTitle = openProfiles != null ? "Профили" : openMode.name;
        Gfx.text(ctx, Gfx.Face.BOLD, Gfx.wrap(Gfx.Face.BOLD, ddTitle, 13, lw - 90, 1).get(0), lx + 40, ly + 21, th.text, 13);
        Gfx.fillRect(ctx, lx + 1, ly + LIST_HEAD - 1, lw - 2, 1, th.border);
        if (live) hits.add(new Hit(lx, ly, lw, h, () -> {}, null, -1e9f, 1e9f));        // clicks do not fall through
        closeX(ctx, "list-x", lx + lw - 38, ly + 5, 32, () -> closeList(0));

        float y = ly + LIST_HEAD + 5;
        if (openProfiles != null) {
            renderProfileRows(ctx, openProfiles, lx, y, lw, live);
        } else {
            Setting.Mode mode = openMode;
            for (int i = 0; i < listRows(); i++) {
                // idx stays below modes.length, since listRows is at most 8 and modeListScroll at
                // most length - 8.
                int idx = modeListScroll + i;
                // ItemSwap modes show an item icon; the combo list does not
                boolean itemList = selected instanceof ItemSwap && mode != comboMode;
                // The combo list reads its selection from mode.index, while real modes read the
                // draft.
                boolean selected2 = (mode == comboMode ? mode.index : Draft.mode(mode)) == idx;
                String label = (itemList ? " " : "") + mode.modes[idx];
                neonOption(ctx, "mode" + mode.id + idx, label, lx + 6, y, lw - 12, 30, selected2);
                if (itemList) ((ItemSwap) selected).drawPreviewIcon(ctx, mode, idx, lx + 14, y + 3, 24);
                if (live) hits.add(new Hit(lx + 6, y, lw - 12, 30, () -> {
                    if (mode == comboMode) {
                        // A preset is stored directly, "assign yourself" starts listening for the
                        // combo, and "not set" stores -1.
                        if (idx < COMBO_CODES.length) Draft.set(comboTarget, COMBO_CODES[idx]);
                        else if (idx == COMBO_CODES.length) listening = comboTarget;   // listen for any key
                        else Draft.set(comboTarget, -1);
                        closeList(0);
                        return;
                    }
                    Draft.set(mode, idx);
                    previewPanel.replay();
                    // A real mode closes 260 ms after the choice.
                    closeList(260_000_000L);           // close shortly after the choice
                }, null, -1e9f, 1e9f));
                y += 34;
            }
        }
        Gfx.setAlpha(pa);
    }

    private void renderProfileRows(net.minecraft.class_332 ctx, PreviewProfiles m, float x, float y, float w, boolean live) {
        boolean canDelete = m.profileCount() > 1;
        for (int i = 0; i < m.profileCount(); i++) {
            int pi = i;
            float ow = w - 12 - (canDelete ? 36 : 0);
            neonOption(ctx, "prof" + i, m.profileName(i), x + 6, y, ow, 30, i == m.selectedProfile());
            if (live) hits.add(new Hit(x + 6, y, ow, 30, () -> { m.selectProfile(pi); previewPanel.replay(); closeList(260_000_000L); }, null, -1e9f, 1e9f));
            if (canDelete) {
                float bx = x + w - 36, by = y;
                boolean bo = mx >= bx && mx < bx + 30 && my >= by && my < by + 30;
                float v = hover("prof-del" + i, bo);
                Gfx.glow(ctx, bx, by, 30, 30, 8, glowColor(), v * glow() * 0.7f);
                Gfx.box(ctx, bx, by, 30, 30, 8, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
                Gfx.image(ctx, "trash", bx + 7, by + 7, 16, th.text);
                if (live) hits.add(new Hit(bx, by, 30, 30, () -> confirmDelete(m, pi), null, -1e9f, 1e9f));
            }
            y += 34;
        }
        if (m.profileCount() >= 10) return;     // at most 10 profiles
        neonOption(ctx, "prof-new", "+ Новый профиль", x + 6, y, w - 12, 30, false);
        if (live) hits.add(new Hit(x + 6, y, w - 12, 30, () -> { m.createProfile(); previewPanel.replay(); closeList(0); }, null, -1e9f, 1e9f));
    }

    private void confirmDelete(PreviewProfiles m, int i) {
        String name = m.profileName(i);
        // The list is closed first, so the dialog is the only layer taking input.
        closeList(0);
        dialog = new Dialog("Удалить профиль?",
                "• Профиль «" + name + "» будет удалён без возможности восстановления.",
                "Удалить",
                () -> { m.deleteProfile(i); previewPanel.replay(); showToast("Профиль удалён"); },
                null, null);
        dialog.icon = "trash";
    }

    private void smallButton(net.minecraft.class_332 ctx, String key, float bx, float by, float bw, float bh,
                             String label, boolean filled, Runnable a) {
        float v = hover(key, mx >= bx && mx < bx + bw && my >= by && my < by + bh);
        Gfx.glow(ctx, bx, by, bw, bh, 8, glowColor(), v * glow() * 0.6f);
        Gfx.box(ctx, bx, by, bw, bh, 8, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.text(ctx, Gfx.Face.BOLD, label, bx + (bw - Gfx.width(Gfx.Face.BOLD, label, 13)) / 2f, by + bh / 2f, th.text, 13);
        hits.add(new Hit(bx, by, bw, bh, a, null, -1e9f, 1e9f));
    }

    // ---- input ----
    private void bound() {
        // a binding started from a module card chip is applied to that module at once
        if (listening == listeningNow && listening != null)
            for (Module m : ModuleManager.MODULES)
                if (m.keybind == listening) Draft.applyFor(m);
        // Both fields are cleared, whether or not the binding was applied.
        listening = null; listeningNow = null;
    }

    /**
     * Must match the mouse formula in the render method.
     */
    private double toDesignX(double gmx) { return (cx + (gmx - cx - dxg) / kx - oxL) / layoutS; }
    private double toDesignY(double gmy) { return (cy + (gmy - cy - dyg) / ky - oyL) / layoutS; }

    @Override
    public boolean method_25402(class_11909 c, boolean dbl) {
        // not interactive during the close animation
        if (state == State.CLOSING) return true;
        // Set first, so handlers that read dragY on press see the current y.
        dragY = toDesignY(c.comp_4799());
        if (listening != null) {
            // mouse buttons are stored as 1000 + button; a combo adds modifier * 10000
            int mods = 0;
            if (listening instanceof Setting.Combo) {
                // Only one modifier is stored: Shift first, then Ctrl, then Alt.
                mods = c.method_74239() ? GLFW.GLFW_KEY_LEFT_SHIFT : c.method_74240() ? GLFW.GLFW_KEY_LEFT_CONTROL
                        : c.method_74238() ? GLFW.GLFW_KEY_LEFT_ALT : 0;
            }
            pendingModifier = 0;
            // Example: Ctrl with button 1 stores 341·10000 + 1000 + 1 = 3411001.
            Draft.set(listening, mods * KeyInput.COMBO + KeyInput.MOUSE_BASE + c.method_74245());
            bound();
            return true;
        }
        // This test comes after the binding branch, so any mouse button can be bound, but only the
        // left button clicks zones.
        if (c.method_74245() != 0) return super.method_25402(c, dbl);   // only the left button is handled below
        // The top bar gets the click first unless a dialog is open.
        if (dialog == null && topBar.click(c.comp_4798(), c.comp_4799())) {
            if (listOpen()) closeList(0); picking = null; searchFocused = false;
            return true;
        }
        double X = toDesignX(c.comp_4798()), Y = toDesignY(c.comp_4799());
        // a click outside an open list or picker only closes it
        if (listOpen() && !listClosing() && !overList(X, Y)) { closeList(0); return true; }
        if (picking != null && !overPicker(X, Y)) { picking = null; return true; }
        // Focus states are cleared before any zone runs, so a click on a field sets its focus
        // again in its own handler and a click elsewhere leaves none. A pending rename is
        // committed first.
        searchFocused = false;
        listening = null; listeningNow = null;
        typing = null;
        finishRename();
        if (selected != null && selected.page != null) selected.page.blur();
        // Newest zone first, matching the draw order.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.inside(X, Y)) {
                h.click().run();
                // A draggable zone gets its first value at the press position.
                if (h.drag() != null) { dragging = h; h.drag().accept(X); }
                return true;
            }
        }
        return dialog != null || super.method_25402(c, dbl);   // an open dialog swallows the click
    }

    @Override
    public boolean method_25403(class_11909 c, double dx, double dy) {
        // dragY is updated before the callback, since the two-dimensional zones read it.
        if (dragging != null) { dragY = toDesignY(c.comp_4799()); dragging.drag().accept(toDesignX(c.comp_4798())); return true; }
        return super.method_25403(c, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 c) {
        if (dragging != null) { dragging = null; return true; }
        return super.method_25406(c);
    }

    @Override
    public boolean method_25401(double gmx, double gmy, double hs, double vs) {
        // Any wheel movement closes the picker.
        picking = null;
        if (openProfiles != null) return true;
        if (openMode != null) {
            // One row per notch, within 0..length - 8, so a list of 8 modes or fewer never
            // scrolls.
            modeListScroll = Math.max(0, Math.min(openMode.modes.length - 8, modeListScroll - (int) Math.signum(vs)));
            return true;
        }
        if (dialog != null) return true;               // no scrolling under a dialog
        // the wheel over the profile block scrolls the profiles
        if (modalOpen() && profileArea != null) {
            double mx = toDesignX(gmx), my = toDesignY(gmy);
            if (mx >= profileArea[0] && mx < profileArea[0] + profileArea[2]
                    && my >= profileArea[1] && my < profileArea[1] + profileArea[3]) {
                // 36 per notch, one profile step. The block clamps it when drawn.
                profileScroll -= (float) vs * 36;
                return true;
            }
        }
        // 56 per notch. Both offsets are clamped when drawn.
        if (!modalOpen()) scrollT -= (float) vs * 56;                   // grid
        else if (selected != null && selected.page != null) selected.page.scroll(vs);   // the module page scrolls itself
        else scrollRightT -= (float) vs * 56;                   // settings rows
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        if (state == State.CLOSING) return true;
        if (topBar.isOpen() && keyCode == GLFW.GLFW_KEY_ESCAPE) { topBar.close(); return true; }
        // renaming a profile takes the keyboard
        if (renaming != null && dialog == null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) renaming = null;
            else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) finishRename();
            else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !renameText.isEmpty())
                renameText = renameText.substring(0, renameText.length() - 1);
            else if (input.method_74240() && keyCode == GLFW.GLFW_KEY_V)
                renameText += field_22787.field_1774.method_1460().replace("\n", " ");
            // Names are capped at 24 characters.
            if (renameText.length() > 24) renameText = renameText.substring(0, 24);
            return true;
        }
        // the color picker: Escape/Enter close it, the hex field takes backspace and paste, Ctrl+C copies
        if (picking != null && dialog == null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER)
                picking = null;
            else if (hexFocus && keyCode == GLFW.GLFW_KEY_BACKSPACE && !hex.isEmpty())
                hex = hex.substring(0, hex.length() - 1);
            else if (hexFocus && input.method_74240() && keyCode == GLFW.GLFW_KEY_V) typeHex(field_22787.field_1774.method_1460());
            else if (input.method_74240() && keyCode == GLFW.GLFW_KEY_C)
                field_22787.field_1774.method_1455("#" + hex);
            return true;
        }
        if (typing != null && dialog == null) {
            String cur = Draft.text(typing);
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) typing = null;
            else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !cur.isEmpty()) typeText(cur.substring(0, cur.length() - 1));
            else if (input.method_74240() && keyCode == GLFW.GLFW_KEY_V)
                typeText(cur + field_22787.field_1774.method_1460().replace("\n", " "));
            return true;
        }
        // open lists: Up/Down switch the mode, Escape/Enter close
        if (openProfiles != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) closeList(0);
            return true;
        }
        if (openMode != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER)
                closeList(0);
            else if ((keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) && openMode != comboMode) {
                // Wraps around: Up on the first of 5 modes selects index 4. The choice goes to the
                // draft at once.
                int ni = Math.floorMod(Draft.mode(openMode) + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), openMode.modes.length);
                Draft.set(openMode, ni);
                modeListScroll = Math.max(0, Math.min(openMode.modes.length - 8, ni - 3));
                previewPanel.replay();
            }
            return true;
        }
        if (dialog != null) {            // Escape cancels, Enter confirms
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) dialog.closing = true;
            else if (keyCode == GLFW.GLFW_KEY_ENTER && !dialog.closing) { dialog.closing = true; dialog.a1.run(); }
            return true;
        }
        // binding a key; a modifier pressed alone for a combo waits for its release (method_16803)
        if (listening != null) {
            // LEFT_SHIFT through RIGHT_SUPER are the eight GLFW modifier keys. Pressed alone for a
            // combo, they wait for their release.
            if (listening instanceof Setting.Combo && keyCode >= GLFW.GLFW_KEY_LEFT_SHIFT && keyCode <= GLFW.GLFW_KEY_RIGHT_SUPER) {
                pendingModifier = keyCode;
                return true;
            }
            int mods = 0;
            if (listening instanceof Setting.Combo)
                mods = input.method_74239() ? GLFW.GLFW_KEY_LEFT_SHIFT : input.method_74240() ? GLFW.GLFW_KEY_LEFT_CONTROL
                        : input.method_74238() ? GLFW.GLFW_KEY_LEFT_ALT : 0;
            // Escape leaves the binding as it was, and bound() is still called to end listening.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { /* cancel */ }
            else if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE)
                Draft.set(listening, -1);
            else Draft.set(listening, mods * KeyInput.COMBO + keyCode);
            pendingModifier = 0;
            bound();
            return true;
        }
        // a module page with an active text field takes the keys first
        if (selected != null && selected.page != null && selected.page.typing()) {
            Page pg = selected.page;
            if (TextKeys.handle(keyCode, input.method_74240(), pg::text, pg::clear, pg::charTyped)) return true;
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) TextKeys.beforeEdit(pg::clear);
            pg.key(keyCode);
            return true;
        }
        if (searchFocused) {
            if (TextKeys.handle(keyCode, input.method_74240(), () -> query, () -> { query = ""; scrollT = 0; },
                    s -> { query = (query + s).substring(0, Math.min(32, (query + s).length())); scrollT = 0; })) return true;
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) TextKeys.beforeEdit(() -> query = "");
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) { query = query.substring(0, query.length() - 1); scrollT = 0; }
            else if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) searchFocused = false;
            return true;
        }
        // Escape closes the module window first. With none open, it falls through.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && modalOpen()) { closeModal(); return true; }
        // the menu key closes the menu
        if (keyCode == GuiSettings.menuKeyCode()) {
            VelratroClient.menuKeyConsumed();
            requestClose();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_16803(class_11908 input) {
        // a modifier released without another key becomes the binding itself
        int keyCode = input.comp_4795();
        // Only releasing the same modifier ends the binding. It is stored as its plain key code,
        // without the ×10000 encoding.
        if (listening != null && pendingModifier != 0 && keyCode == pendingModifier) {
            Draft.set(listening, pendingModifier);
            pendingModifier = 0;
            bound();
            return true;
        }
        return super.method_16803(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (renaming != null && dialog == null) {
            // Names are capped at 24 characters.
            if (renameText.length() < 24) renameText += input.method_74226();
            return true;
        }
        if (typing != null) {
            typeText(Draft.text(typing) + input.method_74226());
            return true;
        }
        if (picking != null) {
            if (hexFocus) typeHex(hex + input.method_74226());   // only hex digits are kept
            return true;
        }
        if (selected != null && selected.page != null && selected.page.typing()) {
            TextKeys.beforeEdit(selected.page::clear);
            selected.page.charTyped(input.method_74226());
            return true;
        }
        if (searchFocused) TextKeys.beforeEdit(() -> query = "");
        // The search text is capped at 32 characters.
        if (searchFocused && query.length() < 32) { query += input.method_74226(); scrollT = 0; return true; }
        return super.method_25400(input);
    }

    /** A clickable zone, optionally draggable, active only between clipTop and clipBottom. */
    private record Hit(float x, float y, float w, float h, Runnable click, DoubleConsumer drag,
                       float clipTop, float clipBottom) {
        /**
         * x and y are half-open, while the clip range is inclusive at both ends.
         */
        boolean inside(double X, double Y) { return X >= x && X < x + w && Y >= y && Y < y + h && Y >= clipTop && Y <= clipBottom; }
    }
}

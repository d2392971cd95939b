/*
 * Full-screen overlay that shows up to five embedded web pages as tabs, with optional friends and
 * music side panels and top and bottom info strips. Mouse and keyboard input goes either to the
 * overlay's own controls or to the active page. The tab list, active index and close time are
 * static, so tabs and their pages outlive each overlay instance; background(), restore(),
 * addresses() and forget() work on that shared state while no overlay is shown. Each draw pass
 * clears the hit list and rebuilds it while drawing, so clicks are tested against the last layout.
 * Panels are laid out in a virtual 1440-unit-wide space scaled to the screen, while the page
 * texture and page events use GUI coordinates times the window's integer factor from method_4495.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.gui.Gfx;
import com.velratro.gui.TextKeys;
import com.velratro.gui.Theme;
import com.velratro.menu.BrowserSettingsScreen;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleConsumer;

import land.webgui.browser.WebBrowser;
import land.webgui.compat.TextInput;

import net.minecraft.class_1041;
import net.minecraft.class_10799;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

/** Полноэкранный браузер: вкладки, навигация, медиа, друзья, FPS/пинг. */
public final class BrowserOverlayScreen extends class_437 {
    /**
     * Width of the virtual layout space. Scale is screen width divided by this, so a 960-wide,
     * 540-tall screen gives scale 0.667 and a virtual height of 810.
     */
    private static final int                 W            = 1440;
    private static final int                 MAX_TABS     = 5;
    private static final int                 WHITE        = 0xFFFFFFFF;
    /**
     * Set once when the class loads, so the session minutes in the top strip count across every
     * opening of the overlay.
     */
    private static final long                STARTED      = System.currentTimeMillis();
    /** Вкладки переживают закрытие окна. */
    private static final List<Tab>           TABS         = new ArrayList<>();
    /**
     * Index into TABS, shared by all instances; tab() relies on it pointing at an existing entry,
     * which the constructor and closeTab re-establish by clamping.
     */
    private static int                       active;
    /** Когда окно закрыли; 0 — фоновая проверка вкладок не нужна. */
    private static long                      closedAt;
    /**
     * Time of the last media poll in background(); it limits polling to once every 1200 ms.
     */
    private static long                      polled;

    /** Три минуты после закрытия до проверки вкладок. */
    private static final long IDLE_CLOSE = 180_000L;

    /** Фоновое обслуживание: опрос медиа и закрытие давно молчащих страниц, пока оверлей закрыт. */
    static void background() {
        // Media polling runs first, even while the overlay is open; the idle-close part below runs
        // only when closedAt is set and three minutes have passed.
        long now = System.currentTimeMillis();
        if (now - polled >= 1200L) {
            polled = now;
            for (Tab tab : TABS) if (tab.web != null) BrowserMedia.poll(tab.web);
        }
        if (closedAt == 0L || now - closedAt < IDLE_CLOSE) return;
        // While any BrowserOverlayScreen is the client's field_1755, no page is closed, even if
        // closedAt is old.
        if (class_310.method_1551().field_1755 instanceof BrowserOverlayScreen) return;

        boolean audible = false;
        // Pages with sound in the last ten minutes stay alive; others are closed and nulled but
        // keep their address, so web() recreates them when the tab is shown again. When something
        // stayed alive, closedAt becomes now minus 120 s, so the 180 s check passes again 60 s
        // later.
        for (Tab tab : TABS) {
            if (tab.web == null) continue;
            if (BrowserMedia.playedWithin(tab.web, 10 * 60_000L)) audible = true;
            else { BrowserMedia.forget(tab.web); tab.web.close(); tab.web = null; }
        }
        /* Звук ещё идёт — повторная проверка через минуту. */
        closedAt = audible ? now - (IDLE_CLOSE - 60_000L) : 0L;
    }

    /** Адреса открытых вкладок. */
    static List<String> addresses() {
        // Only addresses starting with "http" are kept, so blank new tabs are never saved.
        List<String> out = new ArrayList<>();
        for (Tab tab : TABS) if (tab.address.startsWith("http")) out.add(tab.address);
        return out;
    }

    /** Восстановить прошлый набор вкладок. Страницы создаются лениво — только когда вкладку откроют. */
    static void restore(List<String> saved) { if (!TABS.isEmpty()) return;
        for (String address : saved) {
            if (TABS.size() >= MAX_TABS || !address.startsWith("http")) continue;
            Tab tab = new Tab();
            tab.address = address;
            TABS.add(tab);
        }
    }

    /** Закрывает все вкладки и сбрасывает список. */
    static void forget() {
        // Each live page is unregistered from BrowserMedia before closing. After the clear, the
        // next constructor call adds a fresh first tab at index 0.
        for (Tab tab : TABS) if (tab.web != null) { BrowserMedia.forget(tab.web); tab.web.close(); }
        TABS.clear(); active = 0;
    }

    /**
     * Clickable rectangle in virtual units. click runs on press; drag, when non-null, receives the
     * pointer's virtual x on press and on every drag until release.
     */
    private record Hit(float x, float y, float w, float h, Runnable click, DoubleConsumer drag) { }

    private final BrowserOverlay          settings;
    private final class_437               parent;
    private final List<Hit>               hits   = new ArrayList<>();

    /**
     * Which text input receives typed keys; NONE means keys go to the page when pageFocus is set.
     */
    private Field  field       = Field.NONE;
    private String address     = "";
    private String search      = "";
    private String friend      = "";
    private boolean pageFocus;
    /**
     * True when the open key was already down as the screen was built. While it stays true,
     * pressing the open key is swallowed instead of closing; any key release clears it.
     */
    private boolean held;

    /**
     * Virtual-to-screen factor, recomputed each pass from the screen width.
     */
    private float  scale = 1f;
    private float  height = 900f;
    /**
     * Pointer position in virtual units, taken from the last draw pass and used by over() for
     * hover.
     */
    private float  pointerX;
    private float  pointerY;
    /**
     * Offset of the friend list; it may go out of range from scrolling and is clamped on the next
     * draw.
     */
    private float  friendScroll;

    /** Область страницы в координатах GUI. */
    private int    viewX, viewY, viewW, viewH;
    /** Последний размер, переданный странице в resize. */
    private int    sizedW, sizedH;
    /** Частота кадров, выставленная активной странице. 0 — ещё не выставлялась. */
    private int    frames;
    /** Страница, под которую последний раз пересчитан размер. */
    private WebBrowser sized;
    /**
     * Last time SearchSkin.apply ran; poll() keeps runs at least 200 ms apart.
     */
    private long skinnedAt;
    /**
     * Drag consumer captured from a Hit on press; it is fed virtual x until the mouse is released.
     */
    private DoubleConsumer dragging;

    /**
     * Eased 0..1 values keyed by string ids built from kind plus position, name or index. Two
     * controls with the same key share one value.
     */
    private final Map<String, Float> anim = new HashMap<>();
    private long  frameAt;
    /**
     * Per-pass blend factor for ease(), equal to dt*12 capped at 1; at 60 fps that is about 0.2.
     */
    private float step;
    /**
     * Opening animation, rising from 0 toward 1 at the same rate as step.
     */
    private float open;
    private Theme theme = Theme.ALL[0];

    /** Поверхность с подсветкой: ease смешивает обычные и выделенные цвета. */
    private void surface(class_332 g, float x, float y, float w, float h, float r, float ease, float alpha) {
        // The glow strength scales with both the hover ease and the caller's alpha, so an idle
        // surface has no glow.
        Gfx.glow(g, x, y, w, h, r, theme.glow, ease * alpha);
        Gfx.box(g, x, y, w, h, r, Gfx.lerp(theme.control, theme.selected, ease),
                Gfx.lerp(theme.border, theme.borderHi, ease));
    }

    /**
     * Moves the stored value a fraction step toward 1 or 0. With step 0.2 and target true it goes
     * 0, 0.2, 0.36, 0.488, so the animation speed follows the frame time.
     */
    private float ease(String id, boolean target) {
        float current = anim.getOrDefault(id, 0f);
        float next = current + ((target ? 1f : 0f) - current) * step;
        anim.put(id, next);
        return next;
    }

    private enum Field { NONE, ADDRESS, SEARCH, FRIEND }

    /**
     * A null web means no page exists yet or it was closed; an empty address marks a new tab that
     * shows the search box.
     */
    private static final class Tab {
        WebBrowser web;
        String     address = "";
    }

    /**
     * Opening the overlay clears closedAt, so background() stops counting toward idle closing.
     */
    public BrowserOverlayScreen(String openAddress, class_437 parent, BrowserOverlay settings) {
        super(class_2561.method_43470("Браузер velratro"));
        this.parent   = parent;
        this.settings = settings;
        closedAt      = 0L;
        class_1041 window = class_310.method_1551().method_22683();
        // The window may be null, in which case the key is not treated as held.
        held = window != null && KeyInput.isDown(window, settings.openKey.key);

        // Tabs kept from earlier openings are reused; openAddress is used only when the list is
        // empty.
        if (TABS.isEmpty()) {
            Tab first = new Tab();
            first.address = openAddress;
            TABS.add(first);
        }
        // Clamps a stale index into range; the list is non-empty here, so the result is at least
        // 0.
        active  = Math.min(active, TABS.size() - 1);
        address = tab().address;
        // A blank tab starts with the search input focused so typing goes there right away.
        if (address.isEmpty()) field = Field.SEARCH;
    }

    /**
     * Relies on TABS containing index active; forget() empties the list, and the constructor
     * refills it.
     */
    private static Tab tab() {
        return TABS.get(active);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override protected void method_25426() {
        // TextInput.start here is paired with TextInput.stop in method_25432.
        TextInput.start(this);
        // Сброс заставляет первый же кадр прогнать ресайз.
        sized = null;
    }
    @Override public void method_25432() { TextInput.stop(this); }

    /** Страница вкладки; создаётся лениво, когда браузер готов. */
    private static WebBrowser web(Tab tab) {
        // No page is created for a blank tab or before WebBrowser.ready() reports true; callers
        // then get null and the center panel shows its placeholder. BrowserMedia.listen() is
        // called before the first creation.
        if (tab.web == null && !tab.address.isEmpty() && WebBrowser.ready()) {
            BrowserMedia.listen();
            tab.web = WebBrowser.create(tab.address, false);
        }
        return tab.web;
    }

    /**
     * Clearing sized makes the next page() call resize the newly active page and reset background
     * frame rates.
     */
    private void select(int index) {
        active  = index;
        address = tab().address;
        field   = Field.NONE;
        sized   = null;
    }

    private void newTab() {
        // At the five-tab cap this does nothing, so no tab is selected and no field is focused.
        if (TABS.size() >= MAX_TABS) return;
        TABS.add(new Tab());
        select(TABS.size() - 1);
        field = Field.SEARCH;
    }

    private void closeTab(int index) {
        // The removed page is unregistered from BrowserMedia and closed, so its resources do not
        // outlive the tab.
        Tab gone = TABS.remove(index);
        if (gone.web != null) { BrowserMedia.forget(gone.web); gone.web.close(); }
        // A blank tab replaces the last one closed, so the list is never left empty here.
        if (TABS.isEmpty()) TABS.add(new Tab());
        // Keeps the same tab active when an earlier one closes. With tabs A, B, C and C active
        // (2), closing A gives 1. Closing C itself gives 2, which is clamped to size-1 = 1.
        select(Math.max(0, Math.min(active > index ? active - 1 : active, TABS.size() - 1)));
    }

    private void home() {
        // Drops the current page entirely instead of navigating, turning the tab back into the
        // blank search view.
        Tab tab = tab();
        if (tab.web != null) { BrowserMedia.forget(tab.web); tab.web.close(); }
        tab.web = null;
        search  = ""; address = "";
        tab.address = "";
        sized   = null;
        field   = Field.SEARCH;
        pageFocus = false;
    }

    private void navigate(String raw) {
        // Text without "://" becomes either https plus the text, for "example.com", or a
        // DuckDuckGo search URL with the URL-encoded text, for "cats and dogs" or "a.b c" because
        // of the space.
        String url = raw.trim();
        if (url.isEmpty()) return;
        if (!url.contains("://")) {
            url = url.contains(".") && !url.contains(" ")
                    ? "https://" + url
                    : "https://html.duckduckgo.com/html/?q="
                            + URLEncoder.encode(url, StandardCharsets.UTF_8);
        }
        // Text that URI.create rejects is ignored without feedback, and the tab stays as it was.
        try {
            URI.create(url);
        } catch (IllegalArgumentException bad) {
            return;
        }

        Tab tab = tab();
        address = url;
        tab.address = url;
        field = Field.NONE;
        pageFocus = true;
        // When no page exists yet, only tab.address is set, and page() creates the page at that
        // address on the next draw.
        if (tab.web != null) tab.web.loadURL(url);
    }

    private void history(String step) {
        WebBrowser web = tab().web;
        if (web != null) web.executeJavaScript("history." + step + "()", web.getURL(), 1);
    }

    private static String title(Tab tab) {
        if (tab.address.isEmpty()) return "Новая вкладка";
        if (SearchSkin.query(tab.address) != null) return "Поиск";
        try {
            String host = URI.create(tab.address).getHost();
            return host == null ? tab.address : host.replaceFirst("^www\\.", "");
        } catch (IllegalArgumentException bad) {
            return tab.address;
        }
    }

    private boolean over(float x, float y, float w, float h) {
        // Half-open bounds in virtual units, so adjacent rectangles never both report hover.
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    private void panel(class_332 g, float x, float y, float w, float h) {
        // Keeps the theme panel's RGB and replaces its alpha byte with 0xF2.
        Gfx.box(g, x, y, w, h, 16, (theme.panel & 0x00FFFFFF) | 0xF2000000, theme.window);
    }

    private String cut(String text, float size, float maxWidth) {
        if (Gfx.width(Gfx.Face.MEDIUM, text, size) <= maxWidth) return text;
        String out = text;
        // Removes one trailing character per width check until the text plus "..." fits, but stops
        // at one character, so very narrow limits can still overflow.
        while (out.length() > 1 && Gfx.width(Gfx.Face.MEDIUM, out + "...", size) > maxWidth)
            out = out.substring(0, out.length() - 1);
        return out + "...";
    }

    private void center(class_332 g, Gfx.Face face, String text,
                        float cx, float y, int color, float size) {
        Gfx.text(g, face, text, cx - Gfx.width(face, text, size) / 2f, y, color, size);
    }

    private void button(class_332 g, float x, float y, float w, float h,
                        String label, boolean accent, Runnable click) {
        surface(g, x, y, w, h, 10,
                ease("b" + Math.round(x) + ":" + Math.round(y), over(x, y, w, h) || accent), 0.60f);
        center(g, Gfx.Face.MEDIUM, label, x + w / 2f, y + h / 2f, theme.text, 14);
        hits.add(new Hit(x, y, w, h, click, null));
    }

    private void input(class_332 g, float x, float y, float w, float h,
                       String value, String placeholder, Field target) {
        boolean focused = field == target;
        boolean hover   = over(x, y, w, h);
        // k drives the border for hover or focus; kf adds extra glow only for focus, so glow is
        // 0.4 on hover alone and 1.0 when focused and hovered.
        float k  = ease("f" + target, focused || hover);
        float kf = ease("ff" + target, focused);
        Gfx.glow(g, x, y, w, h, 10, theme.glow, 0.4f * k + 0.6f * kf);
        Gfx.box(g, x, y, w, h, 10, theme.control,
                Gfx.lerp(theme.border, theme.borderHi, k));

        String view = value;
        // Drops leading characters so the end of the text, where typing happens, stays visible
        // with 34 units of padding.
        while (view.length() > 1 && Gfx.width(Gfx.Face.REGULAR, view, 13.5f) > w - 34)
            view = view.substring(1);
        // The caret is on for 500 ms and off for 500 ms while the field is focused.
        boolean caret = focused && System.currentTimeMillis() / 500L % 2L == 0L;
        if (value.isEmpty() && !focused)
            Gfx.text(g, Gfx.Face.REGULAR, placeholder, x + 14, y + h / 2f, theme.muted, 13.5f);
        else
            Gfx.text(g, Gfx.Face.REGULAR, view + (caret ? "|" : ""),
                    x + 14, y + h / 2f, theme.text, 13.5f);
        // Clicking an input focuses it and takes keyboard focus away from the page.
        hits.add(new Hit(x, y, w, h, () -> { field = target; pageFocus = false; }, null));
    }

    private void bar(class_332 g, float x, float y, float w, double value, DoubleConsumer commit) {
        // The hover and hit area reach 8 units above the 5-unit track and 21 units tall, easier to
        // grab than the track itself.
        float k = ease("s" + Math.round(y), over(x, y - 8, w, 21));
        Gfx.glow(g, x, y, w, 5, 2.5f, theme.glow, 0.7f * k);
        Gfx.rrect(g, x, y, w, 5, 2.5f, theme.track);
        double frac = Math.max(0, Math.min(1, value));
        Gfx.rrect(g, x, y, (float) (w * frac), 5, 2.5f, theme.text);
        if (k > 0.02f) {
            float knob = 12 * k;
            Gfx.rrect(g, x + (float) (w * frac) - knob / 2f, y + 2.5f - knob / 2f,
                    knob, knob, knob / 2f, theme.text);
        }
        // The drag consumer maps virtual x to a fraction of the track without clamping: x=100,
        // w=200, pointer at 150 gives 0.25, and a pointer left of the track gives a negative
        // value.
        hits.add(new Hit(x, y - 8, w, 21, () -> { }, event -> commit.accept((event - x) / w)));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        theme = Theme.current();
        // Everything before beginGui is drawn in virtual units; pointer and height are converted
        // into that space.
        scale = field_22789 / (float) W;
        height  = field_22790 / scale;
        pointerX = mouseX / scale; pointerY = mouseY / scale;
        hits.clear();

        long nowNs  = System.nanoTime();
        // dt is 0 on the first pass and capped at 0.1 s, so a stall cannot jump animations past
        // their targets.
        float dt    = frameAt == 0 ? 0 : Math.min(0.1f, (nowNs - frameAt) / 1e9f);
        frameAt     = nowNs;
        step = Math.min(1f, dt * 12f);
        open += (1f - open) * Math.min(1f, dt * 12f);

        // Затемнение фона нарастает вместе с анимацией открытия.
        int scrim = (int) (176 * open);
        // The alpha of the dark backdrop is placed in the top byte and grows up to 176 as open
        // approaches 1.
        g.method_25294(0, 0, field_22789, field_22790, scrim << 24);
        // The second argument shrinks from 14*scale to 0 as open rises, and the overlay alpha
        // follows open.
        Gfx.begin(0, (1f - open) * 14 * scale, scale);
        Gfx.setAlpha(open);

        top(g);
        // Column bounds in virtual units. Each enabled side panel takes its width plus a 12-unit
        // gap from the center column, so the page area changes width when panels are toggled.
        float left = 16, right = W - 16, top = 80, bottom = height - 76;
        if (settings.showFriends.value) {
            friends(g, left, top, 250, bottom - top);
            left += 262;
        }
        if (settings.showMusic.value) {
            music(g, right - 270, top, 270, bottom - top);
            right -= 282;
        }
        center(g, left, top, right - left, bottom - top);
        dock(g);
        Gfx.setAlpha(1f);

        // Страница рисуется в обычных координатах GUI, без масштаба оверлея.
        Gfx.beginGui();
        // The page is drawn after the overlay and after beginGui, using the GUI-unit view
        // rectangle computed by center() during this same pass.
        page(g);
        poll();
    }

    private void flip(Setting.Bool setting) {
        setting.value = !setting.value;
        // Clearing sized forces a resize, because the center column width depends on these
        // toggles.
        sized = null;
        BlConfig.save();
    }

    // =====  ВЕРХНЯЯ ЛИНИЯ  =====

    private void top(class_332 g) {
        // Session minutes use integer division, so the count rises only after each full minute
        // since STARTED.
        Gfx.text(g, Gfx.Face.BOLD, LocalTime.now()
                .format(DateTimeFormatter.ofPattern("HH:mm")), 20, 30, WHITE, 22);
        Gfx.text(g, Gfx.Face.REGULAR,
                "Сессия: " + (System.currentTimeMillis() - STARTED) / 60000 + " мин",
                20, 55, 0xFFAAAAB0, 12);

        String name = field_22787.method_1548().method_1676();
        Gfx.skinFace(g, Skins.of(name), 660, 22, 36);
        Gfx.text(g, Gfx.Face.BOLD, name, 706, 32, WHITE, 15);
        Gfx.text(g, Gfx.Face.REGULAR, "velratro", 706, 52, 0xFFAAAAB0, 12);

        // The label switches on whether field_1687 is null; the key name below it comes from the
        // open-key setting.
        String label = field_22787.field_1687 == null
                ? "Закрыть браузер" : "Вернуться в игру";
        String key   = KeyNames.name(settings.openKey.key);
        Gfx.text(g, Gfx.Face.BOLD, label, 1374 - Gfx.width(Gfx.Face.BOLD, label, 16), 31, WHITE, 16);
        Gfx.text(g, Gfx.Face.REGULAR, key, 1374 - Gfx.width(Gfx.Face.REGULAR, key, 12), 53, 0xFFAAAAB0, 12);
        button(g, 1388, 24, 36, 36, "×", false, this::method_25419);
    }

    // =====  ПАНЕЛЬ ДРУЗЕЙ  =====

    private void friends(class_332 g, float x, float y, float w, float h) {
        panel(g, x, y, w, h);
        Activity.Snapshot snap = Activity.snapshot();

        String name = field_22787.method_1548().method_1676();
        Gfx.skinFace(g, Skins.of(name), x + 14, y + 14, 34);
        Gfx.text(g, Gfx.Face.MEDIUM, cut(name, 14, w - 80), x + 58, y + 23, theme.text, 14);
        GameServer server = GameServer.current();
        // The first matching case wins: field_1687 null, then method_1576 non-null, then a known
        // GameServer, then the server entry's field_3761, else "в меню".
        String place = field_22787.field_1687 == null ? "в главном меню"
                : field_22787.method_1576() != null ? "одиночная игра"
                : server != null ? "на сервере " + server.title
                : field_22787.method_1558() != null
                ? field_22787.method_1558().field_3761 : "в меню";
        Gfx.text(g, Gfx.Face.REGULAR, cut(place, 12, w - 72), x + 58, y + 41, theme.muted, 12);

        input(g, x + 12, y + 60, w - 24, 34, friend, "Поиск друзей", Field.FRIEND);

        List<String> online  = new ArrayList<>();
        List<String> offline = new ArrayList<>();
        // The filter is a case-insensitive substring match, so an empty search keeps every friend;
        // online membership is also checked case-insensitively.
        for (String who : snap.friends()) {
            if (!who.toLowerCase(Locale.ROOT)
                    .contains(friend.toLowerCase(Locale.ROOT))) continue;
            (snap.online().stream().anyMatch(who::equalsIgnoreCase) ? online : offline).add(who);
        }

        float top = y + 106, bottom = y + h - 10;
        // Content height is 56 units per row plus 26 for the "В сети" header. With 10 rows and a
        // 400-unit viewport, scrolling is limited to 0..186.
        float rows = snap.reqIn().size() + online.size() + offline.size();
        float total = rows * 56 + 26;
        friendScroll = Math.max(0, Math.min(friendScroll, Math.max(0, total - (bottom - top))));

        // Clipping covers the list only; drawing continues past the viewport but stays hidden.
        Gfx.scissor(g, x + 4, top, w - 8, bottom - top);
        float cursor = top - friendScroll;
        for (String requester : snap.reqIn()) {
            card(g, x + 12, cursor, w - 24, requester, "хочет дружить", true);
            // The accept button is registered only when its card is fully inside the viewport, so
            // clipped buttons cannot receive clicks.
            if (cursor >= top && cursor + 50 <= bottom)
                button(g, x + w - 98, cursor + 9, 78, 30, "Принять", false,
                        () -> Activity.INSTANCE.send("friend", "n", requester));
            cursor += 56;
        }

        Gfx.text(g, Gfx.Face.REGULAR, "В сети: " + online.size(), x + 16, cursor + 10, theme.muted, 12);
        cursor += 26;
        for (String who : online) {
            String area = PeerShare.place(who);
            card(g, x + 12, cursor, w - 24, who, area == null ? "в сети" : area, true);
            cursor += 56;
        }
        for (String who : offline) {
            card(g, x + 12, cursor, w - 24, who, "не в сети", false);
            cursor += 56;
        }

        // The empty-state text appears only when there are no friends and no incoming requests.
        if (snap.friends().isEmpty() && snap.reqIn().isEmpty()) {
            Gfx.text(g, Gfx.Face.REGULAR, "• Друзей пока нет.", x + 16, cursor + 14, theme.muted, 13);
            Gfx.text(g, Gfx.Face.REGULAR, "• Добавить: меню мода, Friends.", x + 16, cursor + 36, theme.muted, 13);
        }
        g.method_44380();
    }

    private void card(class_332 g, float x, float y, float w,
                      String name, String detail, boolean on) {
        // Cards register no hits; only their hover animation reacts to the pointer.
        surface(g, x, y, w, 50, 12, ease("c" + name, over(x, y, w, 50)), 0.40f);
        Gfx.skinFace(g, Skins.of(name), x + 8, y + 8, 34);
        Gfx.text(g, Gfx.Face.MEDIUM, cut(name, 14, w - 70), x + 52, y + 17, on ? theme.text : theme.muted, 14);
        Gfx.text(g, Gfx.Face.REGULAR, cut(detail, 12, w - 62), x + 52, y + 35, theme.muted, 12);
        if (on) Gfx.rrect(g, x + w - 15, y + 8, 7, 7, 3.5f, 0xFF4BE07A);
    }

    // =====  ЦЕНТР: ВКЛАДКИ + СТРАНИЦА  =====

    private void center(class_332 g, float x, float y, float w, float h) {
        panel(g, x, y, w, h);

        float cx = x + 8;
        // Tab width is min(190, (w-56)/count - 6). With w=868 and 3 tabs that is 190; with w=600
        // and 5 tabs it is 102.8.
        float tw = Math.min(190, (w - 56) / Math.max(1, TABS.size()) - 6);
        for (int i = 0; i < TABS.size(); i++) {
            final int index = i;
            Tab tab = TABS.get(i);
            boolean selected = i == active;
            surface(g, cx, y + 8, tw, 32, 10,
                    ease("t" + i, selected || over(cx, y + 8, tw, 32)), 0.50f);

            // Вкладка, где недавно звучал звук, помечается зелёной точкой.
            boolean audible = tab.web != null && BrowserMedia.playedWithin(tab.web, 2500L);
            if (audible) Gfx.rrect(g, cx + 9, y + 21, 6, 6, 3, 0xFF4BE07A);

            Gfx.text(g, Gfx.Face.MEDIUM, cut(title(tab), 13, tw - (audible ? 56 : 46)),
                    cx + (audible ? 21 : 12), y + 24, selected ? theme.text : theme.muted, 13);
            // The tab's hit is added before its close button, and clicks test hits in reverse
            // order, so the × wins where they overlap.
            hits.add(new Hit(cx, y + 8, tw, 32, () -> select(index), null));
            button(g, cx + tw - 28, y + 12, 24, 24, "×", false, () -> closeTab(index));
            cx += tw + 6;
        }
        // The "+" button exists only below the cap, so it cannot add a sixth tab.
        if (TABS.size() < MAX_TABS) button(g, cx, y + 8, 32, 32, "+", false, this::newTab);

        float barY = y + 48;
        button(g, x + 8, barY, 36, 34, "‹", false, () -> history("back"));
        button(g, x + 50, barY, 36, 34, "›", false, () -> history("forward"));
        button(g, x + 92, barY, 36, 34, "↻", false, () -> { if (tab().web != null) tab().web.reload(); });

        // The home button has no label. Its icon is drawn by hand: six widening strips as a roof,
        // a body, and a door filled with the control color.
        button(g, x + 134, barY, 36, 34, "", false, this::home);
        for (int i = 0; i < 6; i++)
            Gfx.fillRect(g, x + 151 - i, barY + 10 + i, 2 + i * 2, 1.2f, theme.text);
        Gfx.fillRect(g, x + 147, barY + 16, 10, 8, theme.text);
        Gfx.fillRect(g, x + 150.5f, barY + 19, 3, 5, theme.control);

        input(g, x + 176, barY, w - 184, 34, address, "Адрес или поиск", Field.ADDRESS);

        /* Область страницы; в полях — в координатах GUI. */
        float pageY = y + 92, pageH = h - 100;
        // The view rectangle is stored in GUI units by multiplying virtual units by scale; page()
        // and the input handlers use these fields.
        viewX = Math.round((x + 8) * scale);
        viewY = Math.round(pageY * scale);
        viewW = Math.round((w - 16) * scale);
        viewH = Math.round(pageH * scale);

        Tab tab = tab();
        // A blank tab shows the wordmark and the large search input; a tab whose page is missing
        // or has no texture yet shows a loading message.
        if (tab.address.isEmpty()) {
            float ax = x + w / 2f, ay = pageY + pageH * 0.4f;
            Gfx.imageH(g, "wordmark", ax - Gfx.widthAtHeight("wordmark", 52) / 2f, ay - 66, 52, theme.text);
            float fw = Math.min(520, w - 80);
            input(g, ax - fw / 2f, ay + 30, fw, 46, search, "Что найти?", Field.SEARCH);
        } else if (tab.web == null || !tab.web.isTextureReady()) {
            center(g, Gfx.Face.MEDIUM, "Запуск браузера...", x + w / 2f, pageY + pageH / 2f, theme.muted, 15);
        }
    }

    /** Страница активной вкладки: размер, частота кадров, текстура и строка адреса. */
    private void page(class_332 g) {
        Tab tab = tab();
        // This is where pages are created, so a tab gets its page the first time it is active
        // during a draw.
        WebBrowser web = web(tab);
        if (web == null || viewW <= 0 || viewH <= 0) return;

        int guiScale = field_22787.method_22683().method_4495();
        // Resizes when the active page changed or its pixel size changed. Pixel size is GUI size
        // times the window factor, so viewW 900 at factor 2 sends 1800.
        if (sized != web || sizedW != viewW * guiScale || sizedH != viewH * guiScale) {
            sized  = web;
            sizedW = viewW * guiScale;
            sizedH = viewH * guiScale;
            web.resize(sizedW, sizedH);
            // Остальные страницы — 1 кадр/с.
            for (Tab other : TABS)
                if (other.web != null && other.web != web) other.web.setWindowlessFrameRate(1);
            // Частоту активной страницы выставит проверка ниже.
            frames = 0;
            web.setFocus(true);
        }

        BrowserMedia.Track music = BrowserMedia.track();
        // The active page runs at 30 frames per second while it is the unpaused music source,
        // otherwise at 20.
        int wanted = music != null && music.tab() == web && !music.paused() ? 30 : 20;
        if (wanted != frames) {
            frames = wanted;
            web.setWindowlessFrameRate(wanted);
        }
        if (!web.isTextureReady()) return; // первый кадр ещё не пришёл

        // The page texture is drawn into the view rectangle in GUI units.
        g.method_25290(class_10799.field_56883,
                web.getTextureIdentifier(), viewX, viewY, 0, 0, viewW, viewH, viewW, viewH);

        /* Строка адреса следует за навигацией (для поиска показывает запрос),
           но не мешает печатать. */
        String live = web.getURL();
        // Only http URLs are copied into the tab, and the address input is left alone while it has
        // focus.
        if (live != null && live.startsWith("http")) {
            tab.address = live;
            String query = SearchSkin.query(live);
            if (field != Field.ADDRESS) address = query != null ? query : live;
        }
    }

    // =====  ПАНЕЛЬ МУЗЫКИ  =====

    private void music(class_332 g, float x, float y, float w, float h) {
        panel(g, x, y, w, h);
        Gfx.text(g, Gfx.Face.BOLD, "Музыка", x + 14, y + 24, theme.text, 16);

        BrowserMedia.Track track = BrowserMedia.track();
        // Cover side is min(w-28, h-260) and is shown only above 60. With w=270 and h=700 it is
        // 242, and the text below starts 22 units lower.
        float art = Math.min(w - 28, h - 260);
        float cx = x + w / 2f, ay = y + 44;
        if (art > 60) {
            // The cover texture is used only when a track exists and the cover is ready; otherwise
            // a drawn note placeholder appears.
            if (track != null && BrowserMedia.coverReady)
                Gfx.texture(g, BrowserMedia.cover(), BrowserMedia.coverSize, BrowserMedia.coverSize,
                        cx - art / 2f, ay, art);
            else {
                Gfx.box(g, cx - art / 2f, ay, art, art, 14, theme.control, theme.border);
                float note = ay + art / 2f;
                Gfx.rrect(g, cx - 14, note + 8, 18, 13, 6.5f, theme.muted);
                Gfx.fillRect(g, cx + 1, note - 20, 3, 34, theme.muted);
                Gfx.fillRect(g, cx + 4, note - 20, 12, 6, theme.muted);
            }
            ay += art + 22;
        }

        // With no track, only the hint is drawn and no controls or hits are added.
        if (track == null) {
            Gfx.text(g, Gfx.Face.REGULAR, "• Включите музыку в Spotify", x + 14, ay, theme.muted, 13);
            Gfx.text(g, Gfx.Face.REGULAR, "на компьютере или во вкладке.", x + 14, ay + 20, theme.muted, 13);
            return;
        }
        Gfx.text(g, Gfx.Face.MEDIUM, cut(track.title(), 15, w - 28), x + 14, ay, theme.text, 15);
        Gfx.text(g, Gfx.Face.REGULAR, cut(track.artist(), 12.5f, w - 28), x + 14, ay + 22, theme.muted, 12.5f);

        // Progress is position over length, or 0 when length is not positive, which avoids
        // dividing by zero.
        bar(g, x + 14, ay + 46, w - 28,
                track.length() > 0 ? track.at() / track.length() : 0, BrowserMedia::seek);
        Gfx.text(g, Gfx.Face.REGULAR, time(track.at()), x + 14, ay + 66, theme.muted, 12);
        // The right-hand label shows the full track length, right-aligned against the panel edge.
        String remaining = time(track.length());
        Gfx.text(g, Gfx.Face.REGULAR, remaining,
                x + w - 14 - Gfx.width(Gfx.Face.REGULAR, remaining, 12), ay + 66, theme.muted, 12);

        button(g, cx - 78, ay + 82, 44, 36, "«", false, BrowserMedia::previous);
        // The play/pause button is always lit, and its label shows the opposite of the paused
        // state.
        button(g, cx - 28, ay + 82, 56, 36, track.paused() ? "▷" : "II", true, BrowserMedia::toggle);
        button(g, cx + 34, ay + 82, 44, 36, "»", false, BrowserMedia::next);

        Gfx.text(g, Gfx.Face.REGULAR, "Громкость", x + 14, ay + 140, theme.muted, 12);
        bar(g, x + 14, ay + 156, w - 28, track.volume(), BrowserMedia::volume);
    }

    private static String time(double seconds) {
        // Negative input becomes 0, and fractions are truncated: 125.7 gives "2:05".
        int s = (int) Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    // =====  НИЖНЯЯ ЛИНИЯ  =====

    private void dock(class_332 g) {
        // The dock sits 60 units above the virtual bottom, so it follows the screen's aspect
        // ratio.
        float y = height - 60, cx = W / 2f;
        var net = field_22787.method_1562();
        class_642 server = field_22787.method_1558();
        Gfx.text(g, Gfx.Face.REGULAR, "Сервер", 20, y + 8, 0xFFAAAAB0, 12);
        Gfx.text(g, Gfx.Face.MEDIUM,
                field_22787.field_1687 == null ? "Главное меню"
                        : server == null ? "Одиночная игра" : cut(server.field_3761, 14, 300),
                20, y + 30, WHITE, 14);

        // Плашка с переключателями панелей и настройками.
        panel(g, cx - 172, y - 2, 344, 50);
        // The toggle buttons stay lit while their panel is shown, because the setting is passed as
        // accent.
        button(g, cx - 164, y + 6, 100, 34, "Друзья", settings.showFriends.value,
                () -> flip(settings.showFriends));
        button(g, cx - 56, y + 6, 100, 34, "Музыка", settings.showMusic.value,
                () -> flip(settings.showMusic));
        button(g, cx + 52, y + 6, 112, 34, "Настройки", false,
                () -> field_22787.method_1507(new BrowserSettingsScreen(this)));

        // The player's entry is looked up in method_1562 by id; with no connection or player, ping
        // shows "0 мс".
        class_640 me = net == null || field_22787.field_1724 == null
                ? null : net.method_2871(field_22787.field_1724.method_5667());
        Gfx.text(g, Gfx.Face.REGULAR, "FPS", 1290, y + 8, 0xFFAAAAB0, 12);
        Gfx.text(g, Gfx.Face.BOLD, String.valueOf(field_22787.method_47599()), 1290, y + 30, WHITE, 14);
        Gfx.text(g, Gfx.Face.REGULAR, "Пинг", 1356, y + 8, 0xFFAAAAB0, 12);
        Gfx.text(g, Gfx.Face.BOLD, me == null ? "0 мс" : me.method_2959() + " мс",
                1356, y + 30, WHITE, 14);
    }

    // =====  ВВОД  =====

    private void poll() {
        long now = System.currentTimeMillis();
        // System media is polled only while the music panel is visible.
        if (settings.showMusic.value) SystemMedia.poll();
        // SearchSkin.apply runs on the active page at most once per 200 ms.
        if (tab().web != null && now - skinnedAt > 200) {
            skinnedAt = now; SearchSkin.apply(tab().web);
        }
    }

    private boolean inPage(double mx, double my) {
        // Takes GUI coordinates, not virtual ones, and is false whenever the active tab has no
        // page.
        return tab().web != null && mx >= viewX && mx < viewX + viewW && my >= viewY && my < viewY + viewH;
    }

    private int localX(double mx) {
        // Converts to page pixels the same way page() sizes the page: mx 300, viewX 100, factor 2
        // gives 400.
        return (int) Math.round((mx - viewX) * field_22787.method_22683().method_4495());
    }

    private int localY(double my) {
        return (int) Math.round((my - viewY) * field_22787.method_22683().method_4495());
    }

    @Override
    public boolean method_25402(class_11909 event, boolean repeat) {
        float mx = (float) event.comp_4798() / scale, my = (float) event.comp_4799() / scale;
        int button = event.method_74245();
        // Left clicks test hits from last drawn to first; the first match consumes the click, and
        // a drag consumer gets the press position at once, so clicking a bar seeks immediately.
        if (button == 0) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);
                if (mx < hit.x || mx >= hit.x + hit.w || my < hit.y || my >= hit.y + hit.h) continue;
                pageFocus = false;
                hit.click.run();
                if (hit.drag != null) { dragging = hit.drag; dragging.accept(mx); }
                return true;
            }
        }
        // Buttons 3 and 4 go back and forward from anywhere in the overlay.
        if (button == 3 || button == 4) { history(button == 3 ? "back" : "forward"); return true; }
        // Rows 88..120 are the tab strip, center panel top 80 plus 8. Tab geometry is rebuilt with
        // center()'s formula: with no side panels and 2 tabs, tw = min(190, 1352/2 - 6) = 190.
        if (button == 2 && my >= 88 && my < 120) {
            // Средняя кнопка по вкладке — закрыть её.
            float tx  = 16f + (settings.showFriends.value ? 262 : 0) + 8;
            float tw  = Math.min(190, ((W - 16) - (tx - 8) - (settings.showMusic.value ? 282 : 0) - 56)
                    / Math.max(1, TABS.size()) - 6);
            for (int i = 0; i < TABS.size(); i++, tx += tw + 6)
                if (mx >= tx && mx < tx + tw) { closeTab(i); return true; }
        }

        // Any other click clears text focus and gives the page focus only when it lands inside the
        // view, sending a move before the press so the page sees the pointer there.
        field     = Field.NONE;
        pageFocus = inPage(event.comp_4798(), event.comp_4799());
        if (pageFocus) {
            tab().web.setFocus(true);
            tab().web.sendMouseMove(localX(event.comp_4798()), localY(event.comp_4799()));
            tab().web.sendMousePress(localX(event.comp_4798()), localY(event.comp_4799()), button);
        }
        return true;
    }

    @Override public boolean method_25406(class_11909 event) {
        // A release that ends a drag is consumed; otherwise it is forwarded to the page even
        // outside the view, so local coordinates can be negative.
        if (dragging != null) { dragging = null; return true; }
        if (tab().web != null)
            tab().web.sendMouseRelease(localX(event.comp_4798()), localY(event.comp_4799()), event.method_74245());
        return true;
    }

    @Override public boolean method_25403(class_11909 event, double dx, double dy) {
        // Drags feed the captured consumer in virtual units; without one, only movement inside the
        // view reaches the page.
        if (dragging != null) dragging.accept(event.comp_4798() / scale);
        else if (inPage(event.comp_4798(), event.comp_4799()))
            tab().web.sendMouseMove(localX(event.comp_4798()), localY(event.comp_4799()));
        return true;
    }

    public void method_16014(double x, double y) {
        if (inPage(x, y)) tab().web.sendMouseMove(localX(x), localY(y));
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Wheel input goes to the page inside the view. Outside it, the friend list scrolls 40
        // units per notch when the pointer is left of 278, the panel's right edge.
        if (inPage(x, y)) {
            tab().web.sendMouseWheel(localX(x), localY(y), vertical, 0);
        } else {
            double mx = x / scale;
            if (settings.showFriends.value && mx < 278) friendScroll -= (float) vertical * 40;
        }
        return true;
    }

    private String value() {
        return field == Field.ADDRESS ? address : field == Field.SEARCH ? search : friend;
    }

    private void value(String text) {
        // Friend search is limited to 16 characters and the address and search inputs to 2048.
        String clipped = text.substring(0, Math.min(text.length(), field == Field.FRIEND ? 16 : 2048));
        if (field == Field.ADDRESS) address = clipped;
        else if (field == Field.SEARCH) search  = clipped;
        else friend = clipped;
    }

    private void focusAddress() {
        field     = Field.ADDRESS;
        pageFocus = false;
    }

    private boolean shortcut(class_11908 event) {
        int key = event.comp_4795();
        // With the method_74240 modifier: T adds a tab, W closes the active one, L focuses the
        // address, R reloads, Tab cycles with wraparound, and 1..N select a tab. Going back from
        // tab 0 of 3 gives floorMod(-1, 3) = 2.
        if (event.method_74240()) {
            if      (key == GLFW.GLFW_KEY_T) newTab();
            else if (key == GLFW.GLFW_KEY_W) closeTab(active);
            else if (key == GLFW.GLFW_KEY_L) focusAddress();
            else if (key == GLFW.GLFW_KEY_R) { if (tab().web != null) tab().web.reload(); }
            else if (key == GLFW.GLFW_KEY_TAB)
                select(Math.floorMod(active + (event.method_74239() ? -1 : 1), TABS.size()));
            else if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + TABS.size())
                select(key - GLFW.GLFW_KEY_1);
            else return false;
            return true;
        }
        // The method_74238 modifier with left or right arrow goes back or forward; F5 reloads
        // without a modifier.
        if (event.method_74238() && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            history(key == GLFW.GLFW_KEY_LEFT ? "back" : "forward");
            return true;
        }
        if (key == GLFW.GLFW_KEY_F5) { if (tab().web != null) tab().web.reload(); return true; }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int code = event.comp_4795();
        // Only one modifier is counted, checked in this order, and packed as mods*10000 + code to
        // match the stored open key. A plain key keeps its own code.
        int mods = event.method_74239() ? 340 : event.method_74240() ? 341
                : event.method_74238() ? 342 : 0;

        // Печатную клавишу открытия не перехватываем, пока идёт ввод текста.
        if (mods * 10_000 + code == settings.openKey.key && (field == Field.NONE && !pageFocus
                || settings.openKey.key < 32 || settings.openKey.key >= 256)) {
            // A press while held is swallowed, so the key that opened the overlay does not close
            // it at once.
            if (held) return true;
            settings.consumed();
            method_25419();
            return true;
        }
        // Escape always closes, even while typing.
        if (code == GLFW.GLFW_KEY_ESCAPE) { settings.consumed(); method_25419(); return true; }

        // Shortcuts are checked before text editing, so they work while an input is focused.
        if (shortcut(event)) return true;

        if (field != Field.NONE) {
            // TextKeys.handle gets a getter, a clear action and an append action. Backspace
            // removes the last character. Enter submits the address or search input but does
            // nothing in the friend filter.
            if (TextKeys.handle(code, event.method_74240(), this::value, () -> value(""),
                    text -> value(value() + text))) return true;
            if (code == GLFW.GLFW_KEY_BACKSPACE && !value().isEmpty())
                value(value().substring(0, value().length() - 1));
            else if ((code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER)
                    && field != Field.FRIEND)
                navigate(value());
        } else if (pageFocus && tab().web != null) {
            // Ctrl+V вставляет текст буфера обмена посимвольно.
            if (code == GLFW.GLFW_KEY_V && event.method_74240()) {
                // Pasted characters below 32, such as newlines, are dropped.
                for (char ch : field_22787.field_1774.method_1460().toCharArray())
                    if (ch >= 32) tab().web.sendKeyTyped(ch, 0);
            } else
                PageKeys.down(tab().web, code, event.comp_4796(), event.comp_4797());
            tab().web.setFocus(true);
        }
        return true;
    }

    @Override public boolean method_16803(class_11908 event) {
        // Any key release clears held, and releases reach the page only while it has focus.
        held = false;
        if (field == Field.NONE && pageFocus && tab().web != null)
            PageKeys.up(tab().web, event.comp_4795(), event.comp_4796(), event.comp_4797());
        return true;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Typing on a blank tab with nothing focused focuses the search input, so the first
        // character lands there.
        if (field == Field.NONE && !pageFocus && tab().address.isEmpty()) field = Field.SEARCH;
        if (field != Field.NONE) value(value() + event.method_74226());
        else if (pageFocus && tab().web != null && event.comp_4793() <= 0xFFFF) {
            tab().web.sendKeyTyped((char) event.comp_4793(), event.comp_4794());
            tab().web.setFocus(true);
        }
        return true;
    }

    @Override public void method_25419() {
        // The active tab's address is handed to the settings before closing.
        settings.remember(tab().address);
        if (tab().web != null) tab().web.setFocus(false);
        // Вкладки остаются живыми; фоновая частота кадров зависит от того, звучала ли вкладка недавно.
        for (Tab gone : TABS) if (gone.web != null)
            gone.web.setWindowlessFrameRate(BrowserMedia.playedWithin(gone.web, 5000L) ? 5 : 1);

        sized = null;
        // Starts the idle timer that background() checks before closing silent pages.
        closedAt = System.currentTimeMillis();
        field_22787.method_1507(parent);
    }
}

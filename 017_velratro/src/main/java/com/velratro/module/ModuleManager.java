/*
 * Builds one static registry of every module when the class loads, giving each a category index
 * into the parallel name and icon arrays and recording its starting key as its default key. After
 * registration some modules are embedded in a parent with link, which marks the child hidden so
 * count and search skip it, while search still matches the parent by its children's names. search
 * returns one category's listing for a blank query; otherwise it scores every visible, available
 * module by name, then embedded part names, then description, and returns them by descending
 * score.
 */
package com.velratro.module;

import com.velratro.gui.Lang;
import com.velratro.gui.pages.ActiveEventsPage;
import com.velratro.gui.pages.ConfigsPage;
import com.velratro.gui.pages.FriendsPage;
import com.velratro.gui.pages.GroupPage;
import com.velratro.gui.pages.ProfilePage;

import java.util.ArrayList;
import java.util.List;

/** All modules. Categories are indexes into CATEGORIES. */
public final class ModuleManager {
    public static final List<Module> MODULES = new ArrayList<>();

    /**
     * CATEGORIES and CATEGORY_ICONS are parallel arrays of seven entries each: index i of both
     * describes category i, and every add call below uses an index from 0 to 6.
     */
    public static final String[] CATEGORIES = {
            "Экран", "Визуалы", "Бой", "Утилиты", "Игроки", "Помощники", "Косметика"
    };

    /** Icon per category. */
    public static final String[] CATEGORY_ICONS = {
            "eye", "sparkles", "target", "puzzle", "users", "flask", "hat"
    };

    /**
     * defaultKey is copied from keybind.key here, after the module's constructor has run, so a key
     * set in the constructor (Nimb sets -1) becomes the default.
     */
    private static void add(int category, Module module) {
        module.category = category;
        module.defaultKey = module.keybind.key;
        MODULES.add(module);
    }

    static {
        // Экран
        add(0, new Crosshair());
        add(0, new CustomHud());
        add(0, new Watermark());
        add(0, new Keystrokes());
        add(0, new PotionsHud());
        add(0, new ArmorHud());
        add(0, new InventoryHud());
        add(0, new ItemOverlay());
        add(0, new UseProgress());
        // The category comes from the first argument, not from the grouping comments, so TargetHud
        // lands in category 2 although it sits in the block for category 0.
        add(2, new TargetHud());
        add(0, new PickupLog());
        add(0, new SlotCooldowns());
        add(0, new HudExtras.HitCounter());
        add(0, new HudExtras.Saturation());
        add(0, new HudExtras.TntTimer());
        add(0, new HudExtras.TotemBar());
        add(0, new HudExtras.HotkeyList());
        add(0, new ScreenExtras.LowHp());
        add(0, new ScreenExtras.ShulkerPreview());
        add(0, new ScreenExtras.ItemHighlight());
        // Бой
        add(2, new MaceHelper());
        // Визуалы
        add(1, new Fullbright());
        add(2, new HitColor());
        add(1, new CustomHand());
        add(1, new PlayerAnimations());
        add(1, new EnchantGlint());
        add(1, new Trails());
        add(1, new Atmosphere.SelfNametag());
        add(1, new Atmosphere.World());
        add(1, new Atmosphere.Particles());
        add(1, new Atmosphere.KillEffect());
        add(2, new HitRange());
        add(1, new BodyGlow());
        // Косметика
        add(6, new Nimb());
        add(6, new Wings());
        add(6, new Aura());
        add(2, new HitEffect());
        add(6, new Emotes());
        add(6, new WorldVisuals.ChinaHat());
        add(6, new Cape());
        add(6, new Backpack());
        add(6, new Pet());
        add(6, new Graffiti());
        add(6, new Phrase());
        add(1, new ArrowNametag());
        add(0, new TabCustomizer());
        add(0, new Extras.Animations());
        add(1, new Extras.ItemPhysic());
        add(1, new Extras.MotionBlur());
        add(3, new Extras.AutoCommand());
        add(3, new Extras.FakePlayer());
        add(5, new Extras.FtRegions());
        // Помощники — на одном движке (ServerHelpers), списком
        ServerHelpers.Timed trap = new ServerHelpers.Timed("trap", "Трапка", "трапк", 15);
        ServerHelpers.Timed plate = new ServerHelpers.Timed("plate", "Пласт", "пласт", 20);
        add(5, new ServerHelpers.TimerHelper("fthelper", "FT Helper", GameServer.FUNTIME, 0.55,
                trap, plate,
                new ServerHelpers.Timed("disorient", "Дезориентация", "дезориент", 10),
                new ServerHelpers.Timed("dust", "Явная пыль", "явная пыль", 10),
                new ServerHelpers.Timed("freeze", "Снежок заморозки", "заморозк", 5)));
        add(5, new ServerHelpers.TimerHelper("hwhelper", "HW Helper", GameServer.HOLYWORLD, 0.55,
                new ServerHelpers.Timed("blast", "Взрывная трапка", "взрывная трапк", 15),
                trap,
                new ServerHelpers.Timed("stun", "Стан", "стан", 5),
                new ServerHelpers.Timed("drill", "Бур", "бур", 10),
                new ServerHelpers.Timed("jack", "Светильник Джека", "светильник", 10)));
        add(5, new ServerHelpers.TimerHelper("sthelper", "SpookyTime Helper", GameServer.SPOOKYTIME,
                0.55, trap, plate));
        add(5, new ServerHelpers.TimerHelper("rwhelper", "RW Helper", GameServer.REALLYWORLD,
                0.55, trap, plate));
        add(5, new ServerHelpers.HealingHelper());
        add(5, new ItemHelper());
        // мир и бой
        add(1, new WorldVisuals.JumpCircles());
        add(1, new WorldVisuals.BlockOverlay());
        add(2, new HitboxCustomizer());
        add(2, new Trajectory());
        add(2, new ImpactCamera());
        add(3, new CleanView());
        add(3, new Particles());
        add(3, new Stretch());
        add(3, new Zoom());
        add(3, new Optimization());
        add(3, new FreeLook());
        add(3, new KeyBinds());
        add(3, new Volume());
        add(3, new GameHelpers.EffectNotify());
        add(3, new GameHelpers.AutoRespawn());
        add(3, new GameHelpers.AutoReconnect());
        add(3, new GameHelpers.SafeCommands());
        add(3, new GameHelpers.ChatTime());
        add(3, new GameHelpers.Streamer());
        add(3, new AutoSprint());
        add(2, new ScreenExtras.HitSounds());
        add(2, new AutoClicker());
        add(2, new ShiftTap());
        add(3, new SlotLock());
        add(3, new InventoryManager());
        add(3, new AuctionHelper());
        add(3, new AutoTool());
        // Both modules stay in MODULES with category 3; link only sets scroller.hidden, so it
        // drops out of listings and search but is still registered.
        ChestTools chests = new ChestTools();
        ItemScroller scroller = new ItemScroller();
        add(3, chests);
        add(3, scroller);
        chests.link(scroller);
        add(2, new ItemSwap());
        add(2, new FastExp());
        add(3, new RuCommands());
        add(3, new DiscordRpc());
        add(3, new BrowserOverlay());
        add(4, new Activity());
        add(4, new PageModule("profile", "Profile",
                "Ваш профиль: аватарка и текст о себе, их видят друзья и группа", "user", ProfilePage::new));
        add(4, new PageModule("friends", "Friends",
                "Друзья по нику: добавить, принять заявку, удалить", "user", FriendsPage::new));
        add(4, new PageModule("group", "Group",
                "Группа: создатель, участники, приглашение друзей, которые в сети", "users", GroupPage::new));
        add(4, new PageModule("configs", "Configs",
                "Конфиги: создать, применить, скачать и установить из файла", "gear", ConfigsPage::new));
        add(4, new PageModule("activeevents", "Активные ивенты",
                "Текущие ивенты, координаты, расстояние и время до активации", "tag", ActiveEventsPage::new));
        add(4, new EventMarks());
        // Must run after both ids are registered: find throws IllegalStateException for an unknown
        // id, which makes this static initializer and the whole class fail to load.
        find("optimization").link(find("particles"));
    }

    /**
     * Linear scan of the registry; returns the first module with an equal id.
     */
    private static Module find(String id) {
        for (Module module : MODULES) {
            if (module.id.equals(id)) {
                return module;
            }
        }
        throw new IllegalStateException(id);
    }

    /** Number of visible modules in a category. */
    public static int count(int category) {
        int count = 0;
        for (Module module : MODULES) {
            if (module.category == category && !module.hidden) {
                count++;
            }
        }
        return count;
    }

    /** Tab results: fuzzy match by name, description as a fallback. */
    public static List<Module> search(String query, int fallbackCategory) {
        // Trimmed and lowercased with the ROOT locale; names and descriptions are lowercased the
        // same way before scoring.
        String term = query.trim().toLowerCase(java.util.Locale.ROOT);
        // A blank query returns the visible, available modules of fallbackCategory in registration
        // order, unscored.
        if (term.isEmpty()) {
            List<Module> all = new ArrayList<>();
            for (Module module : MODULES) {
                if (module.category == fallbackCategory && !module.hidden && module.available()) {
                    all.add(module);
                }
            }
            return all;
        }
        record Hit(Module module, int score) {
        }
        List<Hit> hits = new ArrayList<>();
        for (Module module : MODULES) {
            if (module.hidden || !module.available()) {
                continue;
            }
            int score = score(module.name.toLowerCase(java.util.Locale.ROOT), term);
            // Embedded part names are tried only when the module's own name gives nothing; the
            // best part score is kept.
            if (score == 0) {
                // Вшитые модули живут в ленте родителя — ищем и по ним.
                for (Module part : module.parts) {
                    score = Math.max(score, score(part.name.toLowerCase(java.util.Locale.ROOT), term));
                }
            }
            if (score == 0) {
                // Description matches are translated through Lang.tr and divided by 3, so they
                // rank below name matches: a description prefix scores 80/3 = 26, a description
                // subsequence 20/3 = 6.
                score = score(Lang.tr(module.description).toLowerCase(java.util.Locale.ROOT), term) / 3;
            }
            if (score > 0) {
                hits.add(new Hit(module, score));
            }
        }
        // List.sort is stable, so modules with equal scores keep their registration order.
        hits.sort((a, b) -> Integer.compare(b.score, a.score));
        List<Module> result = new ArrayList<>();
        for (Hit hit : hits) {
            result.add(hit.module);
        }
        return result;
    }

    /** Substring or in-order subsequence — "bhop" finds "BunnyHop". */
    private static int score(String hay, String needle) {
        if (hay.equals(needle)) {
            return 100;
        }
        if (hay.startsWith(needle)) {
            return 80;
        }
        int index = hay.indexOf(needle);
        if (index >= 0) {
            return 60 - Math.min(index, 30);
        }
        int pos = 0;
        int matched = 0;
        // Each character is searched from just past the previous match, so the characters must
        // appear in order; one missing character ends the search with 0.
        for (char ch : needle.toCharArray()) {
            int found = hay.indexOf(ch, pos);
            if (found < 0) {
                return 0;
            }
            matched++;
            pos = found + 1;
        }
        return matched == needle.length() && needle.length() >= 2 ? 20 : 0;
    }
}

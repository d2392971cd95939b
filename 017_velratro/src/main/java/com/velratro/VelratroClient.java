/*
 * Wires the mod into the Fabric client at startup and then handles input on every client tick.
 * onInitializeClient runs LegacyMigration before loading the config. It replaces the crosshair
 * layer and adds HUD layers. It hooks screen init to add overlays and buttons, and sends received
 * messages to the module handlers. It also registers the tick handler and a shutdown hook that
 * saves the config. Each tick runs the module and macro ticks and releases stuck keys after free
 * look. It opens BlScreen when the menu key goes down and passes key edges to each module. The
 * static flags keyWasDown, menuKeyWasDown and afterLook carry state from one tick to the next.
 */
package com.velratro;

import com.velratro.config.Accounts;
import com.velratro.config.BlConfig;
import com.velratro.config.GuiSettings;
import com.velratro.config.LegacyMigration;
import com.velratro.gui.BlScreen;
import com.velratro.gui.HandPreview;
import com.velratro.gui.Toasts;
import com.velratro.menu.BlMainMenu;
import com.velratro.menu.BlOptionsScreen;
import com.velratro.menu.ConnectView;
import com.velratro.menu.LoadingArt;
import com.velratro.menu.MenuBase;
import com.velratro.menu.MenuState;
import com.velratro.menu.Transition;
import com.velratro.module.ArmorHud;
import com.velratro.module.AutoSprint;
import com.velratro.module.CrosshairRenderer;
import com.velratro.module.CustomHud;
import com.velratro.module.EventMarks;
import com.velratro.module.FastExp;
import com.velratro.module.FreeLook;
import com.velratro.module.Fx;
import com.velratro.module.GroupChat;
import com.velratro.module.HudRenderer;
import com.velratro.module.InventoryManager;
import com.velratro.module.KeyBinds;
import com.velratro.module.KeyInput;
import com.velratro.module.Locks;
import com.velratro.module.MacroBinds;
import com.velratro.module.ModuleManager;
import com.velratro.module.PhysicalKeys;
import com.velratro.module.ScreenExtras;
import com.velratro.module.SlotCooldowns;
import com.velratro.module.VersionCheck;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_442;
import net.minecraft.class_465;
import net.minecraft.class_4666;

import org.lwjgl.glfw.GLFW;

public final class VelratroClient implements ClientModInitializer {

    /**
     * Holds the previous tick's key state for each module, at the same index as in
     * ModuleManager.MODULES. It is sized once from the module count when the class loads, so
     * tick's loop needs that list to keep its size.
     */
    private static final boolean[] keyWasDown = new boolean[ModuleManager.MODULES.size()];
    private static boolean menuKeyWasDown;
    /** сколько тиков после свободного обзора ещё отпускать залипшие клавиши */
    private static int afterLook;

    /**
     * Marks the menu key as already down. A later tick that still sees it held finds no rising
     * edge and does not open BlScreen. The flag clears on the first tick that reads the key as up.
     */
    public static void menuKeyConsumed() {
        menuKeyWasDown = true;
    }

    @Override
    public void onInitializeClient() {
        LegacyMigration.run();                   // перенос старого конфига ДО загрузки
        SpecialGuiElementRegistry.register(ctx -> new HandPreview.Renderer(ctx.vertexConsumers()));
        // The config must load after the migration above, so that the migrated values are the ones
        // that get read.
        BlConfig.load();
        VersionCheck.checkAsync();
        // свой кадр прицела в доступный Fabric-слой (см. CrosshairRenderer).
        // оборачиваем ванильный: при выключенном прицеле рисуем его как раньше
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR,
                vanilla -> (ctx, tickCounter) -> {
                    if (CrosshairRenderer.active()) CrosshairRenderer.render(ctx);
                    else vanilla.render(ctx, tickCounter);
                });
        HudElementRegistry.addLast(class_2960.method_60655("velratro", "hud"),
                (ctx, tickCounter) -> HudRenderer.render(ctx));

        // окну даём наш значок (иконка в панели задач и alt-tab)
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // These run on CLIENT_STARTED instead of during initialization, because
            // WindowIcon.apply reads the client's window handle.
            Accounts.init();
            WindowIcon.apply(client);
        });

        // после инициализации любого экрана навешиваем отрисовку поверх него
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Only class_408 screens get the HUD editor drawn over them.
            if (screen instanceof class_408) {
                ScreenEvents.afterRender(screen).register(HudRenderer::editor);
            }
            // всплывающие окна — поверх любого экрана
            ScreenEvents.afterRender(screen).register((s, ctx, mx, my, dt) -> Toasts.render(ctx));
            if (screen instanceof class_465 ss) {
                ScreenEvents.afterRender(screen).register((s2, ctx, mx, my, dt) -> ScreenExtras.ShulkerPreview.render(ctx, ss));
            }
            if (screen instanceof BlScreen) {
                // предупреждение ArmorHud поверх наших меню
                ScreenEvents.afterRender(screen).register((s2, ctx, mx, my, dt) -> ArmorHud.renderAlert(ctx));
            }
            // When custom menus are used, every class_4185 button on a class_412 screen is moved
            // onto ConnectView.closeRect, in the order x, y, width, height. Width and height are
            // clamped to at least 1. For example, r = {10.4, 20.6, 0.3, 15} gives x 10, y 21,
            // width 1 and height 15. The button's alpha is set to 0, so its click area stays but
            // nothing of it is drawn.
            if (screen instanceof class_412 && MenuState.useCustom()) {
                // кнопки экрана подключения переносим в область закрытия ConnectView
                for (var wd : Screens.getButtons(screen)) {
                    if (wd instanceof class_4185 b) {
                        float[] r = ConnectView.closeRect(w, h);
                        b.method_46421(Math.round(r[0]));
                        b.method_46419(Math.round(r[1]));
                        b.method_25358(Math.max(1, Math.round(r[2])));
                        b.method_53533(Math.max(1, Math.round(r[3])));
                        b.method_25350(0f);   // сама кнопка невидима
                    }
                }
            }
            // кнопка «velratro» в углу ванильных меню (главное меню и пр.)
            if ((MenuState.vanilla || MenuState.broken) && GuiSettings.customMenu.value
                    && !(screen instanceof MenuBase) && !(screen instanceof class_465)
                    && !(screen instanceof class_408) && !(screen instanceof BlScreen)) {
                // Adds an 80x20 button at x 6, y h-38. When pressed, it calls
                // MenuState.choose(false) and picks the next screen. A class_442 screen leads to a
                // new BlMainMenu. A screen whose class is exactly class_429 (subclasses don't
                // match getClass) leads to a BlOptionsScreen, which gets a new BlMainMenu when
                // field_1687 is null and null otherwise. Any other screen is opened again.
                Screens.getButtons(screen).add(class_4185
                        .method_46430(class_2561.method_43470("velratro"), b -> {
                            MenuState.choose(false);
                            client.method_1507(screen instanceof class_442 ? new BlMainMenu()
                                    : screen.getClass() == class_429.class
                                    ? new BlOptionsScreen(client.field_1687 == null ? new BlMainMenu() : null) : screen);
                        })
                        .method_46434(6, h - 38, 80, 20).method_46431());
            }
            // поверх остальных экранов рисуем переход
            if (!(screen instanceof MenuBase) && !(screen instanceof BlScreen))
                ScreenEvents.afterRender(screen).register((s2, ctx, mx, my, dt) -> Transition.render(ctx));
        });
        // свои HUD-модули
        CustomHud.register();
        // эффекты в мире, после отрисовки сущностей
        WorldRenderEvents.AFTER_ENTITIES
                .register(ctx -> Fx.render(ctx.matrices().method_23760().method_23761()));
        InventoryManager.register();
        GroupChat.register();
        // затухание загрузочной картинки, пока не открыт ни один экран
        HudElementRegistry.addLast(class_2960.method_60655("velratro", "loading_fade"),
                (ctx, tickCounter) -> { if (class_310.method_1551().field_1755 == null && MenuState.useCustom()) LoadingArt.fadeOut(ctx); });

        // Game messages go to all three handlers in this order, and the action-bar flag only
        // reaches FastExp. Chat messages go only to EventMarks.
        ClientReceiveMessageEvents.GAME.register((msg, actionBar) -> {
            EventMarks.onMessage(msg);
            SlotCooldowns.onMessage(msg);
            FastExp.onMessage(msg, actionBar);
        });
        ClientReceiveMessageEvents.CHAT.register((msg, sm, sender, p, at) -> EventMarks.onMessage(msg));

        ClientTickEvents.END_CLIENT_TICK.register(VelratroClient::tick);
        // The config is saved in a JVM shutdown hook, on its own thread and not the client tick
        // thread.
        Runtime.getRuntime().addShutdownHook(new Thread(BlConfig::save));
    }

    /**
     * Binds, locks, modules, macros and stuck-key release all run before the window check, so they
     * run even on ticks without a window.
     */
    private static void tick(class_310 mc) {
        KeyBinds.INSTANCE.tryInit(mc);
        Locks.tick(mc);
        for (var m : ModuleManager.MODULES) m.tick();
        MacroBinds.tick(mc);
        releaseStuckKeys(mc);
        if (mc.method_22683() == null) return;
        var win = mc.method_22683();

        // клавиша меню
        boolean menuDown = KeyInput.isDown(win, GuiSettings.menuKeyCode());
        // The menu opens only on the tick the key goes from up to down, with no screen open and
        // field_1687 set. Holding the key down opens it once.
        if (menuDown && !menuKeyWasDown && mc.field_1755 == null && mc.field_1687 != null) {
            mc.method_1507(new BlScreen());
        }
        // The key state is stored even when no screen opened. That way, a key still held when a
        // screen closes does not open BlScreen right away.
        menuKeyWasDown = menuDown;

        // пока открыт экран, модулям передаём отпущенную клавишу
        for (int i = 0; i < ModuleManager.MODULES.size(); i++) {
            com.velratro.module.Module m = ModuleManager.MODULES.get(i);
            // A negative key code means the bind has no key, so it never counts as down.
            boolean down = m.keybind.key >= 0 && KeyInput.isDown(win, m.keybind.key);
            // This is true only on the first tick of a press. Holding the key for 5 ticks gives
            // once = true on tick 1 and false on ticks 2 to 5.
            boolean once = down && !keyWasDown[i];
            if (mc.field_1755 == null) {
                m.onKey(down, once);
            } else {
                // While any screen is open, every module sees its key as released. keyWasDown is
                // still updated, so a key held when the screen closes does not count as a new
                // press.
                m.onKey(false, false);
            }
            keyWasDown[i] = down;
        }
    }

    /** Во время свободного обзора и ещё 20 тиков после него отпускает бинды, которые
     *  считаются зажатыми, хотя их клавиша или кнопка мыши физически не нажата.
     *  Клавишу бега не трогаем, пока активен AutoSprint. */
    private static void releaseStuckKeys(class_310 mc) {
        if (mc.field_1690 == null || mc.method_22683() == null) return;
        // Every tick with free look active resets the counter to 20, so the release keeps running
        // for 20 ticks after free look ends.
        if (FreeLook.active()) afterLook = 20;
        // The counter only goes down on ticks with no screen open, so the countdown pauses while a
        // screen is shown.
        if (afterLook <= 0 || mc.field_1755 != null) return;
        afterLook--;
        // AutoSprint активен → клавишу бега не отпускаем
        boolean togaOwnsForward = ModuleManager.MODULES.stream()
                .anyMatch(m -> m instanceof AutoSprint && m.isActive());
        for (var kb : mc.field_1690.field_1839) {
            // Only bindings that currently read as pressed are checked.
            if (!kb.method_1434() || kb instanceof class_4666) continue;   // переключаемые бинды не трогаем
            if (togaOwnsForward && kb == mc.field_1690.field_1867) continue;
            // если настоящая клавиша физически нажата — это не залипание, отпускать нельзя
            var s = class_3675.method_15981(kb.method_1428());
            // A field_1668 code counts as stuck unless both class_3675.method_15987 and
            // PhysicalKeys.held report it down, and a negative code never counts. A field_1672
            // code counts as stuck when GLFW does not report that mouse button as pressed. Any
            // other type is never released.
            boolean stuck = switch (s.method_1442()) {
                case field_1668 -> s.method_1444() >= 0
                        && (!class_3675.method_15987(mc.method_22683(), s.method_1444())
                        || !PhysicalKeys.held(mc.method_22683(), s.method_1444()));
                case field_1672 -> GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), s.method_1444())
                        != GLFW.GLFW_PRESS;
                default -> false;
            };
            // Only bindings found stuck are cleared, so a key that is really held keeps working.
            if (stuck) kb.method_23481(false);
        }
    }
}

package com.brivezo.client.edit;

import com.brivezo.client.BuildprintClient;
import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.ui.Screens;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;

/**
 * Notices that the editor key and the vanilla "Quick Actions" key have
 * collided, and warns the player.
 *
 * <p>Detection is reactive: after we fire the key, a dialog screen opening
 * within the next few ticks while both keys are bound the same is the
 * collision.
 *
 * <p>The warning offers to open the keybind screen, which happens on the
 * next tick, or to unbind the Quick Actions key.
 */
final class QuickActionsClash {
    /**
     * The check runs on the four ticks after a press, while sincePress is 0 to 3 before the
     * increment. On the fifth tick the watch ends.
     */
    private static final int WINDOW = 3;

    /** Ticks since we fired the key; negative means we have nothing to watch. */
    private static int sincePress = -1;

    /** One warning per connection. */
    private static Object warnedOn;

    /** Next tick: the keybind screen, when asked for. */
    private static boolean openKeys;

    private QuickActionsClash() {}

    /** We fired the key: if Quick Actions opens now, that is the collision. */
    static void pressed() {
        sincePress = 0;
    }

    static void tick(Minecraft mc, KeyMapping editorKey) {
        // The warning's button only sets this flag, and the keybind screen opens here on the
        // following tick.
        if (openKeys) {
            openKeys = false;
            Screens.open(new KeyBindsScreen(null, mc.options));
        }
        if (sincePress < 0) {
            return;
        }
        if (sincePress++ > WINDOW) {
            sincePress = -1;
            return;
        }
        if (!(Screens.current() instanceof DialogScreen) || !clashes(mc, editorKey)) {
            return;
        }
        // Warn once per connection.
        sincePress = -1;
        Object connection = mc.getConnection();
        // Without a connection no warning is shown. The same connection object is warned only
        // once, and a new one is warned again.
        if (connection == null || connection == warnedOn) {
            return;
        }
        warnedOn = connection;
        BuildprintClient.VOICE.warn("buildprint.editor.quick_actions",
                new Object[] {editorKey.getTranslatedKeyMessage()})
                .button("buildprint.editor.quick_actions.keys", "buildprint.editor.quick_actions.keys.tip",
                        () -> openKeys = true)
                .danger("buildprint.editor.quick_actions.off", "buildprint.editor.quick_actions.off.tip",
                        () -> unbindQuickActions(mc, editorKey))
                .send();
    }

    /** Both keys bound, and bound to the same key. */
    private static boolean clashes(Minecraft mc, KeyMapping editorKey) {
        KeyMapping quick = mc.options.keyQuickActions;
        // A null or unbound editor key never counts as a clash.
        return editorKey != null
                && !editorKey.isUnbound()
                && !quick.isUnbound()
                && editorKey.same(quick);
    }

    private static void unbindQuickActions(Minecraft mc, KeyMapping editorKey) {
        mc.options.keyQuickActions.setKey(InputConstants.UNKNOWN);
        // The key lookup is rebuilt so the new unbinding takes effect, then the options are saved
        // so it persists.
        KeyMapping.resetMapping();
        mc.options.save();
        BuildprintClient.VOICE.info("buildprint.editor.quick_actions.off.done",
                new Object[] {editorKey.getTranslatedKeyMessage()}).send();
    }
}

package com.telrario.common.ui.settings;

import com.telrario.common.ui.hud.HudMode;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudPanels;
import com.telrario.common.ui.hud.HudPosition;
import com.telrario.common.ui.hud.HudStyle;

import net.minecraft.network.chat.Component;

/**
 * Builders for the HUD settings: the on-screen layout and look rows, and the controls of each
 * HUD panel.
 */
public final class HudTab {

    private HudTab() {
    }

    /** The on-screen caption, the layout and reset-all actions, then the HUD look rows. */
    public static void layoutButton(SettingsTab t) {
        t.caption(Component.translatable("telrario_common.settings.hud.on_screen"));
        t.action(text("option.layout"), text("option.layout.desc"), text("option.layout.button"),
                screen -> HudPanels.open(HudPanels.layoutScreen(() -> HudPanels.open(screen))));
        t.danger(text("option.reset_all"), text("option.reset_all.desc"), text("option.reset_all.button"), null,
                HudPanels::resetAll);
        // See-through cards and menus, and room for chat.
        Setting cards = t.toggle(text("option.cards_see_through"), text("option.cards_see_through.desc"), true,
                HudStyle::seeThrough, HudStyle::setSeeThrough);
        // Hidden while see-through cards are off.
        t.slider(text("option.cards_opacity"), text("option.cards_opacity.desc"), 80, 20, 100, 5,
                v -> Component.literal(v + "%"), HudStyle::opacity, HudStyle::setOpacity)
                .hiddenUnless(cards);
        t.toggle(text("option.room_for_chat"), text("option.room_for_chat.desc"), true, HudStyle::roomForChat,
                HudStyle::setRoomForChat);
        Setting menus = t.toggle(text("option.menus_see_through"), text("option.menus_see_through.desc"), false,
                Look::panelSeeThrough, Look::setPanelSeeThrough);
        // Hidden while see-through menus are off.
        t.slider(text("option.menus_opacity"), text("option.menus_opacity.desc"), 75, 20, 100, 5,
                v -> Component.literal(v + "%"), Look::panelOpacity, Look::setPanelOpacity)
                .hiddenUnless(menus);
    }

    /** Controls for each of the mod's HUD panels, which are reset along with the tab. */
    public static void panels(SettingsTab t, String modId) {
        for (HudPanel p : HudPanels.all()) {
            // Matching on the id plus ":" keeps one mod's id from also matching panels of a mod
            // whose id merely starts the same way.
            if (p.id().startsWith(modId + ":")) {
                panel(t, p);
            }
        }
        // Scans HudPanels.all() at reset time rather than reusing the panels found while building.
        t.alsoReset(() -> {
            for (HudPanel p : HudPanels.all()) {
                if (p.id().startsWith(modId + ":")) {
                    p.reset();
                }
            }
        });
    }

    /** Every control one HUD panel declares: a caption, then how, where, how big and when. */
    private static void panel(SettingsTab t, HudPanel p) {
        t.caption(p.name());
        t.choice(text("option.mode"), text("option.mode.desc"), p.defaultMode(), p.modes(), HudMode::label, null,
                p::mode, p::setMode);
        t.choice(text("option.position"), text("option.position.desc"), p.defaultSpot(), p.spots(),
                HudPosition::label, null, p::spot, p::setSpot);
        t.slider(text("option.scale"), text("option.scale.desc"), 100, 50,
                150, 10, v -> Component.literal(v + "%"),
                () -> Math.round(p.scale() * 100), v -> p.setScale(v / 100f));
        t.toggle(text("option.fit"), text("option.fit.desc"), true, p::fit, p::setFit);
        t.toggle(text("option.debug"), text("option.debug.desc"), true, p::hideWithDebug, p::setHideWithDebug);
    }

    private static Component text(String key) {
        return Component.translatable("telrario_common.hud." + key);
    }
}

package com.telrario.common.freecam;

import com.telrario.common.ui.settings.Settings;
import com.telrario.common.ui.settings.SettingsTab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/// The rows of the camera settings tab, backed by [CameraChoice].
public final class CameraSettings {


    private CameraSettings() {
    }

    /// The camera tab's rows.
    ///
    /// @param t the tab to fill in
    public static void rows(SettingsTab t) {

        t.caption(text("caption"));

        // The view for worlds you host. Free by default.
        t.choice(text("own_worlds"), tip("own_worlds"), CameraChoice.View.FREE,
                List.of(CameraChoice.View.values()), CameraSettings::viewName, null,
                CameraChoice::ownWorlds, CameraChoice::setOwnWorlds);

        // For a server without a remembered answer.
        t.choice(text("new_servers"), tip("new_servers"), CameraChoice.NewServers.ASK,
                List.of(CameraChoice.NewServers.values()),
                mode -> text("new_servers." + mode.name().toLowerCase(Locale.ROOT)), null,
                CameraChoice::newServers, CameraChoice::setNewServers);

        // Rows come from a fresh servers() copy each time the supplier runs, so a forget never
        // changes the map being iterated.
        t.table(text("servers"), tip("servers"), () -> {

            List<Settings.Line> lines = new ArrayList<>();
            for (java.util.Map.Entry<String, CameraChoice.View> entry : CameraChoice.servers()
                    .entrySet()) {

                // Captured per row, so each forget button removes only its own server.
                String server = entry.getKey();
                // The entry text gets two arguments: the address first, then the view's name.
                lines.add(new Settings.Line(text("servers.entry", server,
                        viewName(entry.getValue())), text("servers.forget"), () -> CameraChoice.forget(server)));
            }
            return lines;
        }, text("servers.none"));

        // Forgets every remembered server answer.
        t.danger(text("forget_all"), tip("forget_all"), text("forget_all.button"), null,
                CameraChoice::forgetAll);
    }


    /// A view's name.
    ///
    /// @param view the view
    /// @return its readable name
    private static Component viewName(CameraChoice.View view) {

        // Uses the same "free" and "walk" keys as the dialog's answer titles, so both screens show
        // the same wording.
        return text(view == CameraChoice.View.FREE ? "free" : "walk");
    }

    /// A translatable component under this tab's keys.
    ///
    /// @param key  the part after `telrario_controls.camera.`
    /// @param args forwarded to the translation
    /// @return the component
    private static Component text(String key, Object... args) {
        return Component.translatable("telrario_controls.camera." + key, args);
    }

    /// A row's tooltip body.
    ///
    /// @param key the row's key
    /// @return the tooltip text
    private static Component tip(String key) {
        // Tooltip keys are the row key plus ".desc", e.g. "forget_all" reads
        // telrario_controls.camera.forget_all.desc.
        return Component.translatable("telrario_controls.camera." + key + ".desc");
    }
}

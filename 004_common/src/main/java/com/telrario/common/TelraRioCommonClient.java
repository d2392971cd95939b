package com.telrario.common;

import com.telrario.common.platform.ModInfo;
import com.telrario.common.platform.Platform;

import java.util.ArrayList;
import java.util.List;

public final class TelraRioCommonClient {
    private TelraRioCommonClient() {}

    private static final List<String> MODULES = List.of("core", "ui", "controls", "render", "ghost", "gizmo",
            "onboarding", "account", "edit", "report", "feedback", "hooks", "rules",
            "testkit", "devtools", "showcase");

    public static void logModules() {
        List<String> parts = new ArrayList<>();
        for (String m : MODULES) {
            // Only modules whose "telrario_" mod is loaded are listed. Absent ones are skipped
            // without a note, so with none loaded the log line ends in an empty list.
            Platform.mod("telrario_" + m).ifPresent(info -> parts.add(describe(m, info)));
        }
        TelraRioCommon.LOGGER.info("TelraRio libraries ({}): {}", Platform.loader(), String.join("; ", parts));
    }

    private static String describe(String name, ModInfo info) {
        // The "telrario:built" property is optional, and a missing one prints as "?".
        String built = info.properties().get("telrario:built");
        return name + " " + info.version() + " (built " + (built == null ? "?" : built) + ", from " + info.origin() + ")";
    }
}

package com.telrario.common.ui.settings;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/// Caption folds remembered across rebuilds of the settings screen, keyed by
/// the settings title and the caption label. Static so the memory outlives
/// every instance.
final class FoldMemory {

    private static final Map<String, Boolean> FOLDED = new HashMap<>();

    private FoldMemory() {}

    /// The remembered fold for `caption`, or null when none was recorded.
    static Boolean recall(Settings settings, Setting caption) {
        return FOLDED.get(key(settings, caption));
    }

    /// Record the fold the caption now carries, if it has one.
    static void remember(Settings settings, Setting caption) {
        if (caption.folded != null) FOLDED.put(key(settings, caption), caption.folded);
    }

    /// Drop every remembered fold.
    static void forget() { FOLDED.clear(); }

    /// The settings title plus the caption label, each by translation key where
    /// it has one, so the key survives a language change.
    private static String key(Settings settings, Setting caption) {
        return id(settings.title) + "\u0000" + id(caption.label);
    }

    private static String id(Component c) {
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString();
    }
}

package com.velratro.module;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9296;

import org.slf4j.LoggerFactory;

/**
 * Скины по нику. Ник совпал с локальным игроком: его собственный скин. Иначе,
 * если ник похож на имя, скин берётся через менеджер скинов, в остальных
 * случаях скин по умолчанию.
 */
public final class Skins {

    private static final Map<String, class_9296> BY_NAME = new ConcurrentHashMap<>();

    public static class_2960 of(String nick) {
        class_310 m = class_310.method_1551();
        try {
            // The local player's own nick, compared ignoring case, uses their current skin without
            // a lookup.
            if (m.field_1724 != null && m.field_1724.method_7334().name().equalsIgnoreCase(nick))
                return m.field_1724.method_52814().comp_1626().comp_3627();
            // Only 3–16 letters, digits or underscores get a profile. Any other nick gets the
            // default skin.
            if (nick.matches("[A-Za-z0-9_]{3,16}")) {
                // Lowercase key, so differently cased nicks share one profile. Entries are never
                // removed.
                class_9296 profile = BY_NAME.computeIfAbsent(nick.toLowerCase(Locale.ROOT),
                        k -> class_9296.method_74889(nick));
                return m.method_73362().method_73495(profile).method_73503().comp_1626().comp_3627();
            }
        } catch (RuntimeException e) {
            // Any runtime failure falls through to the default skin.
            LoggerFactory.getLogger("velratro").debug("skin {}", nick, e);
        }
        return class_1068.method_4649();
    }

    private Skins() {}
}

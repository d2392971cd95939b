package com.velratro.gui;

import com.velratro.config.GuiSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Перевод интерфейса на английский по словарю {@code assets/velratro/lang/en.txt}.
 * При русском языке строки показываются как написаны, при английском каждая
 * строка интерфейса прогоняется через словарь.
 *
 * <p>Сначала ищется точное совпадение всей строки, затем ключи заменяются
 * как отдельные слова, от длинных к коротким; остальное (числа, символы)
 * остаётся как есть.</p>
 */
public final class Lang {

    /** Английский ли язык интерфейса (индекс 1 в {@link GuiSettings#language}). */
    public static boolean english() {
        return GuiSettings.language.index == 1;
    }

    private Lang() {}

    private static Map<String, String> dictionary;
    /** Ключи словаря, отсортированные по убыванию длины (длинные фразы раньше). */
    private static List<String> keys;

    /** Кэш перевода (фраза -> результат), чтобы не переводить заново каждый кадр. */
    private static final java.util.Map<String, String> CACHE = new java.util.HashMap<>();

    /** Перевести строку для интерфейса (или оставить как есть, если язык русский). */
    public static String tr(String text) {
        if (text == null || text.isEmpty()) return text;
        if (!english()) return text; // язык русский — перевод не нужен
        String cached = CACHE.get(text);
        if (cached != null) return cached;
        String out = translate(text);
        // Ограничиваем рост кэша (на случай динамического текста).
        if (CACHE.size() > 6000) CACHE.clear();
        CACHE.put(text, out);
        return out;
    }

    private static boolean cyrillic(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'А' && c <= 'я') || c == 'Ё' || c == 'ё') return true;
        }
        return false;
    }

    private static String translate(String text) {
        // Text without Cyrillic returns before load(), so the dictionary file is read only when
        // the first Russian string needs it.
        if (!cyrillic(text)) return text; // английский — не трогаем вовсе
        load();
        String whole = dictionary.get(text);
        if (whole != null) return whole; // точное совпадение всей строки
        String out = text;
        // Ключи от 4 символов заменяем как отдельные слова, длинные первыми;
        // останавливаемся, когда кириллицы не осталось.
        for (String key : keys) {
            // Keys shorter than four characters take part only in the whole-string lookup above.
            if (key.length() < 4) continue;
            if (!out.contains(key)) continue;
            out = replaceWhole(out, key, dictionary.get(key));
            if (!cyrillic(out)) break;
        }
        return out;
    }

    /**
     * Заменяет вхождения {@code key} в {@code s}, но только если они не часть
     * более длинного русского слова.
     */
    private static String replaceWhole(String s, String key, String rep) {
        // A boundary is checked only on a side where the key has a letter, and only against
        // Cyrillic neighbours; an adjacent Latin letter or digit does not block the replacement.
        boolean startWord = Character.isLetter(key.charAt(0));
        boolean endWord = Character.isLetter(key.charAt(key.length() - 1));
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int idx;
        while ((idx = s.indexOf(key, i)) >= 0) {
            int end = idx + key.length();
            boolean okLeft = !startWord || idx == 0 || !isCyrillicLetter(s.charAt(idx - 1));
            boolean okRight = !endWord || end >= s.length() || !isCyrillicLetter(s.charAt(end));
            // A match inside a longer word is copied back unchanged and the search resumes after
            // it, so overlapping occurrences are skipped.
            sb.append(s, i, idx).append(okLeft && okRight ? rep : key);
            i = end;
        }
        return sb.append(s, i, s.length()).toString();
    }

    private static boolean isCyrillicLetter(char c) {
        return (c >= 'А' && c <= 'я') || c == 'Ё' || c == 'ё';
    }

    private static void load() {
        if (dictionary != null) return;
        Map<String, String> map = new HashMap<>();
        try (InputStream in = Lang.class.getResourceAsStream("/assets/velratro/lang/en.txt")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab <= 0 || line.startsWith("#")) continue;
                    // A literal backslash-n becomes a newline; a repeated key keeps its last
                    // translation.
                    String ru = line.substring(0, tab).replace("\\n", "\n");
                    String en = line.substring(tab + 1).replace("\\n", "\n");
                    map.put(ru, en);
                }
            }
        } catch (Exception e) {
            System.err.println("[velratro] Не удалось загрузить словарь английского: " + e);
        }
        // Also reached after a read error, so the lines read so far are kept and the file is never
        // read again.
        List<String> sorted = new ArrayList<>(map.keySet());
        // Longest first, so a phrase is replaced before any shorter key inside it; keys of equal
        // length have no fixed order.
        sorted.sort((a, b) -> Integer.compare(b.length(), a.length()));
        keys = sorted;
        dictionary = map;
    }
}

package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.mixin.BossOverlayAccessor;
import com.velratro.mixin.MinecraftAccessor;

import java.text.Normalizer;
import java.util.Locale;

import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_345;
import net.minecraft.class_3966;
import net.minecraft.class_742;
import net.minecraft.class_8646;
import net.minecraft.class_9011;

/**
 * Ускоряет бросок бутылок опыта, сокращая задержку правого клика.
 */
public final class FastExp extends Module {
    public static FastExp INSTANCE;

    public final Setting.Slider ticks = new Setting.Slider("ticks", "Пауза между бутылками, тиков (в игре 4)", 1, 4, 1, 2);
    public final Setting.Bool pauseInPvp = new Setting.Bool("pauseInPvp", "Не работать в PvP-режиме", true);
    public final Setting.Slider fightSeconds = new Setting.Slider("fightAfterHit", "Сколько секунд после удара считать боем (0 = не считать)", 0, 90, 5, 0);

    /** До какого времени (мс) считаем, что идёт бой. */
    private static long pvpUntil;
    /** Идёт ли сейчас бой. */
    public static boolean fighting() {
        class_310 client = class_310.method_1551();
        return INSTANCE != null && client.field_1724 != null && client.field_1687 != null && INSTANCE.inFight(client);
    }

    /** Продлевает время боя на заданное число секунд от текущего момента. */
    private static void fight(double seconds) {
        // Math.max keeps a longer window already running. A call with 0 seconds only extends the
        // timer to now, so it never starts a fight.
        pvpUntil = Math.max(pvpUntil, System.currentTimeMillis() + (long) (seconds * 1000));
    }

    /**
     * Сводит строку к виду для поиска.
     *
     * @param s исходная строка (может содержать §-коды)
     * @return очищенная от кодов, NFKC-нормализованная, нижний регистр строка
     */
    static String plain(String s) {
        // The § and the character after it are removed before NFKC, so colour and format codes
        // cannot split words being searched for.
        String f = Normalizer.normalize(s.replaceAll("§.", ""), Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        // Small-capital P and V, Cyrillic ё and Cyrillic р mixed with Latin letters are folded so
        // look-alike spellings still read as "pvp".
        return f.replace('\u1d18', 'p').replace('\u1d20', 'v').replace('\u0451', '\u0435')
                .replace("\u0440v\u0440", "pvp").replace("pv\u0440", "pvp").replace("\u0440vp", "pvp");
    }

    /** Упоминается ли в строке бой. */
    private static boolean mentionsFight(String s) {
        // The lookarounds match "бой" and its forms only as whole Cyrillic words, not inside
        // longer words.
        return s.contains("pvp") || s.contains("пвп") || s.contains("combat")
                || s.matches("(?s).*(?<![а-я])(бой|боя|бою|боем)(?![а-я]).*");
    }

    /**
     * Следит за чатом: сообщения о начале и конце боя.
     *
     * @param text  текст сообщения
     * @param force считать боем без проверки фраз о начале боя
     */
    public static void onMessage(class_2561 text, boolean force) {
        String s = plain(text.getString());
        if (!mentionsFight(s)) return;
        // сообщения игроков и строки с разделителем не учитываем
        if (s.contains("<") || s.contains(" | ")) return;
        // End phrases are checked before start phrases, so a message that mentions both clears the
        // timer.
        if (s.contains("закончен") || s.contains("окончен") || s.contains("вышли из")) {
            pvpUntil = 0;
            return;
        }
        if (force || s.contains("вы вступили") || s.contains("вы вошли") || s.contains("вы в режиме") || s.contains("вы начали")
                || (s.contains("во время") && (s.contains("нельзя") || s.contains("не можете")))) {
            // Chat-reported fights always count: with the slider at 0 or no instance, 35 seconds
            // is used instead.
            fight(INSTANCE == null || INSTANCE.fightSeconds.value <= 0 ? 35 : INSTANCE.fightSeconds.value);
        }
    }

    /**
     * Замечает удар по игроку и считает это боем.
     *
     * @param result результат наведения при ударе
     */
    public static void attacked(class_239 result) {
        if (INSTANCE == null) return;
        if (result instanceof class_3966 hit && hit.method_17782() instanceof class_1657) {
            // With the slider at 0 a hit adds no fight time.
            fight(INSTANCE.fightSeconds.value);
        }
    }

    /**
     * Идёт ли бой: недавний урон рядом с игроком, свой таймер боя, полоса босса или строка боковой панели.
     *
     * @param client клиент
     * @return {@code true}, если бой
     */
    private boolean inFight(class_310 client) {
        // недавно получен урон и рядом другой игрок - считаем боем
        if (client.field_1724.field_6235 > 0) {
            for (class_742 p : client.field_1687.method_18456()) {
                // The 64 is compared with a squared distance, so only players within 8 blocks
                // count.
                if (p != client.field_1724 && p.method_5858(client.field_1724) < 64) {
                    fight(fightSeconds.value);
                    break;
                }
            }
        }
        // собственный таймер боя
        if (System.currentTimeMillis() < pvpUntil) return true;
        // полоса босса с упоминанием боя
        for (class_345 bar : ((BossOverlayAccessor) client.field_1705.method_1740()).velratro$events().values()) {
            if (mentionsFight(plain(bar.method_5414().getString()))) return true;
        }
        // строки боковой панели скорборда
        class_269 board = client.field_1687.method_8428();
        class_266 side = board.method_1189(class_8646.field_45157);
        // With no sidebar objective, no sidebar line can signal a fight.
        if (side == null) return false;
        for (class_9011 entry : board.method_1184(side)) {
            String line = plain(class_268.method_1142(
                    board.method_1164(entry.comp_2127()), entry.method_55387()).getString());
            // A line needs a fight word plus a mode/fight word or a seconds count, e.g. "pvp 12
            // с", so bare server names mentioning pvp are ignored.
            if (mentionsFight(line) && line.matches("(?s).*(режим|бой|боя|\\d+ ?(с|сек)).*")) return true;
        }
        return false;
    }

    public FastExp() {
        super("fastexp", "Fast Exp", "Бутылки опыта летят чаще при зажатой правой кнопке. Чем меньше пауза, тем быстрее, но строгие серверы могут заметить", "flask");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(ticks);
        settings.add(pauseInPvp);
        // The fight-duration slider is shown only while the PvP pause is switched on.
        settings.add(fightSeconds.showIf(() -> Draft.bool(pauseInPvp)));
        finishSettings();
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        // модуль выключен или нет игрока/мира
        if (!isActive() || client.field_1724 == null || client.field_1687 == null) {
            // вне мира таймер боя сбрасываем
            if (client.field_1687 == null) pvpUntil = 0;
            return;
        }
        // In a fight the module stops entirely, before the screen and hand checks.
        if (pauseInPvp.value && inFight(client)) return;
        // при открытом экране не работаем
        if (client.field_1755 != null) return;
        // нужна бутылка опыта в одной из рук
        if (!client.field_1724.method_6047().method_31574(class_1802.field_8287) && !client.field_1724.method_6079().method_31574(class_1802.field_8287)) return;
        // сокращаем задержку правого клика до заданной
        MinecraftAccessor mc = (MinecraftAccessor) client;
        int cap = (int) ticks.value;
        // The delay is only ever lowered, never raised. At the slider maximum of 4, matching the
        // game's own pause, behaviour is unchanged.
        if (mc.velratro$getRightClickDelay() > cap) mc.velratro$setRightClickDelay(cap);
    }
}

package com.velratro.config;

import com.velratro.gui.Toasts;
import com.velratro.mixin.MinecraftAccessor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * Менеджер оффлайн‑аккаунтов. Пользователь меняется подстановкой {@link class_320} в Minecraft, поэтому
 * запоминаем оригинального юзера лаунчера и подставляем либо его (режим «лаунчер»), либо свой
 * с детерминированным оффлайн‑UUID.
 */
public final class Accounts {
    /** Добавленные оффлайн‑ники. Активный пустой — играем под ником лаунчера. */
    public static final List<String> OFFLINE = new ArrayList<>();

    /** Активный ник ("" = лаунчер). */
    public static String active = "";

    /**
     * The launcher's own user, captured once and never overwritten by later swaps, so selecting ""
     * can always restore it.
     */
    private static class_320 original;

    /** Сохраняем оригинального юзера и применяем сохранённый аккаунт. */
    public static void init() {
        class_310 mc = class_310.method_1551();
        if (original == null) original = mc.method_1548();
        // A saved active name that is no longer in the list falls back to the launcher account.
        apply(OFFLINE.contains(active) ? active : "");
    }

    /** Детерминированный оффлайн‑UUID ника. */
    public static UUID offlineUuid(String name) {
        // The same name always maps to the same name-based UUID, and the mapping is
        // case-sensitive: "Steve" and "steve" get different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Ник аккаунта, под которым открыт лаунчер, он же — режим «без ника». */
    public static String launcherName() {
        // Until the original is captured, this reads whatever user Minecraft currently holds.
        return original != null ? original.method_1676() : class_310.method_1551().method_1548().method_1676();
    }

    public static UUID launcherUuid() {
        return original != null ? original.method_44717() : class_310.method_1551().method_1548().method_44717();
    }

    /** Ник, под которым сейчас играем. */
    public static String currentName() {
        return active.isEmpty() ? launcherName() : active;
    }

    public static UUID currentUuid() {
        return active.isEmpty() ? launcherUuid() : offlineUuid(active);
    }

    public static void select(String name) {
        apply(name);
        Toasts.show(name.isEmpty() ? "Аккаунт из лаунчера: " + launcherName() : "Аккаунт: " + name);
    }

    private static void apply(String name) {
        class_310 mc = class_310.method_1551();
        // apply can run before init, so it captures the original itself; this must happen before
        // the swap, or an offline user would be remembered as the launcher one.
        if (original == null) original = mc.method_1548();
        class_320 user = name.isEmpty()
            ? original
            : new class_320(name, offlineUuid(name), "0", Optional.empty(), Optional.empty());
        ((MinecraftAccessor) mc).velratro$setUser(user);
        active = name;
        BlConfig.save();
    }

    /** Допустимый клиентский ник: 3–16 символов, латиница/цифры/подчёркивание. */
    public static boolean valid(String name) {
        return name.matches("[A-Za-z0-9_]{3,16}");
    }

    /** @return null если добавили, иначе причина почему нельзя. */
    public static String add(String name) {
        if (!valid(name)) return "Ник: 3–16 символов, только латиница, цифры и _";
        // The list check is case-sensitive, but the launcher-name check ignores case.
        if (OFFLINE.contains(name) || name.equalsIgnoreCase(launcherName()))
            return "Такой аккаунт уже есть";
        OFFLINE.add(name);
        BlConfig.save();
        Toasts.show("Аккаунт добавлен: " + name);
        return null;
    }

    public static void remove(String name) {
        OFFLINE.remove(name);
        // A name that was not in the list still gets the removal toast.
        if (active.equals(name)) apply(""); // удалили активный — возвращаемся под лаунчер
        BlConfig.save();
        Toasts.show("Аккаунт удалён: " + name, Toasts.Kind.INFO);
    }

    private Accounts() {
    }
}

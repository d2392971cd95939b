package com.telrario.common.hooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;

/**
 * One registry of quick entries: {@link Key}s, {@link Action}s and {@link Moment}s, each owned by a module that
 * can {@link #release(String) release} all of its entries at once. {@link #revision()} moves on every change.
 */
public final class QuickActions {
    /**
     * A key entry, registered under the key's name. {@code action}, when present, is the id of an
     * {@link Action} tied to the key.
     */
    public record Key(String owner, String name, String icon, String labelKey, BooleanSupplier on, String action) {}

    /** An action entry, owner-scoped like {@link Key}; {@code icon} may be null. */
    public record Action(String owner, String id, String labelKey, String icon, Runnable run, BooleanSupplier on) {}

    /** A moment entry; {@code active} tells whether it currently holds. */
    public record Moment(String owner, String id, String labelKey, BooleanSupplier active) {}

    /**
     * Linked maps keep registration order for the list views. Registering an existing name again
     * replaces the entry but keeps its first position.
     */
    private static final Map<String, Key> KEYS = new LinkedHashMap<>();
    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    private static final Map<String, Moment> MOMENTS = new LinkedHashMap<>();
    /**
     * Only compare revisions for change. An int can wrap after 2^31 changes.
     */
    private static int revision;

    private QuickActions() {}

    /** A key entry without an action. */
    public static void key(String owner, String keyName, String icon, String labelKey, BooleanSupplier on) {
        key(owner, keyName, icon, labelKey, on, null);
    }

    /**
     * A key entry, replacing any earlier one of the same name. Ignored when the owner or key name is blank; a
     * blank {@code action} means none.
     */
    public static void key(String owner, String keyName, String icon, String labelKey, BooleanSupplier on, String action) {
        if (blank(owner) || blank(keyName))
            return;
        // Entries are keyed by name alone. Another owner registering the same name takes the entry
        // over, and after that only the new owner's release removes it.
        KEYS.put(keyName, new Key(owner, keyName, icon, labelKey, on, blank(action) ? null : action));
        // The revision bumps even when the new entry equals the old one.
        revision++;
    }

    /** A key entry for a key mapping, under the mapping's name; ignored when the mapping is null. */
    public static void key(String owner, KeyMapping key, String icon, String labelKey, BooleanSupplier on) {
        if (key != null)
            key(owner, key.getName(), icon, labelKey, on, null);
    }

    /** {@link #key(String, KeyMapping, String, String, BooleanSupplier)} plus an action id. */
    public static void key(String owner, KeyMapping key, String icon, String labelKey, BooleanSupplier on, String action) {
        if (key != null)
            key(owner, key.getName(), icon, labelKey, on, action);
    }

    /** An action entry; ignored when the owner, id or label key is blank or {@code run} is null. */
    public static void action(String owner, String id, String labelKey, String icon, Runnable run, BooleanSupplier on) {
        // icon and on are not checked, so either may be null here.
        if (blank(owner) || blank(id) || blank(labelKey) || run == null)
            return;
        ACTIONS.put(id, new Action(owner, id, labelKey, icon, run, on));
        revision++;
    }

    /** A moment entry; ignored when the owner, id or label key is blank or {@code active} is null. */
    public static void moment(String owner, String id, String labelKey, BooleanSupplier active) {
        if (blank(owner) || blank(id) || blank(labelKey) || active == null)
            return;
        MOMENTS.put(id, new Moment(owner, id, labelKey, active));
        revision++;
    }

    /** Drops every entry an owner registered. */
    public static void release(String owner) {
        if (owner == null || owner.isBlank())
            return;
        // Removing through the values view removes from the map. Owners must match exactly under
        // equals.
        KEYS.values().removeIf(k -> k.owner().equals(owner));
        ACTIONS.values().removeIf(a -> a.owner().equals(owner));
        MOMENTS.values().removeIf(m -> m.owner().equals(owner));
        // The revision bumps even when this owner had no entries.
        revision++;
    }

    public static List<Key> keys() {
        // A snapshot: entries registered or released later don't show up in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(KEYS.values()));
    }

    /** The key entry registered under {@code name}, or null. */
    public static Key key(String name) {
        return name == null ? null : KEYS.get(name);
    }

    public static List<Action> actions() {
        return Collections.unmodifiableList(new ArrayList<>(ACTIONS.values()));
    }

    public static List<Moment> moments() {
        return Collections.unmodifiableList(new ArrayList<>(MOMENTS.values()));
    }

    /** Bumps on every registration and release. */
    public static int revision() {
        return revision;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

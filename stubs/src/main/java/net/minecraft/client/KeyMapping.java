// Stand-in for the game's key mapping: a named key that the start's `key NAME` line presses for one tick.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Mappings pressed by the start, released once the tick after the press has passed. */
    private static final List<KeyMapping> HELD = new ArrayList<>();

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
        public static final Category MULTIPLAYER = new Category(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
        public static final Category INTERFACE = new Category(Identifier.withDefaultNamespace("interface"));
        public static final Category CREATIVE = new Category(Identifier.withDefaultNamespace("creative"));
        public static final Category SPECTATOR = new Category(Identifier.withDefaultNamespace("spectator"));
        public static final Category DEBUG = new Category(Identifier.withDefaultNamespace("debug"));

        public static Category register(Identifier id) { return new Category(id); }
    }

    private final String name;
    private final Category category;
    private int key;
    private boolean down;
    private int clickCount;
    private int holdTicks;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** Every mapping made, for the window's keys. */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    /** The window's key went down or up: every mapping bound to it follows. */
    public static void set(com.mojang.blaze3d.platform.InputConstants.Key key, boolean down) {
        for (KeyMapping k : ALL) if (k.getKey() == key) k.down = down;
    }

    /** The window's key was pressed: every mapping bound to it counts a click. */
    public static void click(com.mojang.blaze3d.platform.InputConstants.Key key) {
        for (KeyMapping k : ALL) if (k.getKey() == key) k.clickCount++;
    }

    /** The mapping of this name, or null. */
    public static KeyMapping get(String name) {
        for (KeyMapping k : ALL) if (k.name.equals(name)) return k;
        return null;
    }

    /** A mapping of a key of the given type, sorted at {@code order} within its category. */
    public KeyMapping(String name, com.mojang.blaze3d.platform.InputConstants.Type type, int keyCode, Category category, int order) {
        this(name, keyCode, category);
        this.order = order;
    }

    private int order;

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public com.mojang.blaze3d.platform.InputConstants.Key getDefaultKey() { return com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(key); }

    private com.mojang.blaze3d.platform.InputConstants.Key bound;

    /** The key it is bound to now (the default until set). */
    public com.mojang.blaze3d.platform.InputConstants.Key getKey() {
        return bound != null ? bound : com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(key);
    }

    public void setKey(com.mojang.blaze3d.platform.InputConstants.Key k) { bound = k; }

    public boolean isUnbound() { return getKey().equals(com.mojang.blaze3d.platform.InputConstants.UNKNOWN); }

    public boolean isDefault() { return getKey().equals(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(key)); }

    /** The bound key's name, as the options file stores it. */
    public String saveString() { return getKey().getName(); }

    public net.minecraft.network.chat.Component getTranslatedKeyMessage() { return getKey().getDisplayName(); }

    /** Whether the key press is this mapping's keyboard key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) {
        com.mojang.blaze3d.platform.InputConstants.Key k = getKey();
        return k.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM && k.getValue() == event.key() && event.key() != -1;
    }

    /** Rebuilds the key-to-mapping table after a binding changed (the host looks mappings up by name). */
    public static void resetMapping() {}

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Presses it as the start's `key NAME` does: down now, one click, released after the next tick. */
    public void press() {
        down = true;
        clickCount++;
        holdTicks = 2;
        if (!HELD.contains(this)) HELD.add(this);
    }

    /** Called at each client tick: counts down the held keys. */
    public static void tickHeld() {
        HELD.removeIf(k -> {
            if (--k.holdTicks > 0) return false;
            k.down = false;
            return true;
        });
    }

    /** Makes it pressable from the start's input. */
    public KeyMapping host() {
        net.minecraft.client.main.Host.key(name, this::press);
        return this;
    }

    @Override
    public int compareTo(KeyMapping o) { return name.compareTo(o.name); }

    /** Whether both are bound to the same key. */
    public boolean same(KeyMapping other) { return getKey().equals(other.getKey()); }
}

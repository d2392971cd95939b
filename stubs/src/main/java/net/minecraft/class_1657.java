// Stand-in for the game's player entity (PlayerEntity) under intermediary names: an entity with a player name.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    private final String name;

    public class_1657(UUID uuid, String name) {
        super(uuid);
        this.name = name;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
    public float field_6283;
    /** The name shown for the player (nametag, tab list). */
    public class_2561 method_5476() { return method_5477(); }
    public boolean method_24828() { return false; }
    public net.minecraft.class_268 method_5781() { return null; }
    public float method_5705(float a0) { return this.field_6283; }
    public boolean method_18276() { return false; }
    public boolean method_7325() { return false; }


}

// Stand-in for the game's entity base class (Entity) under intermediary names: an id and a name.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;

    public class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    /** The entity's UUID. */
    public UUID method_5667() {
        return uuid;
    }

    /** The entity's name. */
    public class_2561 method_5477() {
        return class_2561.method_43470("entity");
    }
    public boolean method_5767() { return false; }
    public net.minecraft.class_238 method_5829() { return null; }
    public net.minecraft.class_243 method_30950(float a0) { return null; }
    public net.minecraft.class_243 method_73189() { return null; }
    public double method_5751() { return 0; }
    public net.minecraft.class_243 method_5828(float a0) { return null; }
    public int method_5628() { return 0; }
    public boolean method_5765() { return false; }
    public double method_23317() { return 0; }
    public double method_23318() { return 0; }
    public double method_23321() { return 0; }
    public boolean method_5858(java.lang.Object a0) { return false; }
    public double method_17682() { return 0; }
    public static class class_5529 {
        public static java.lang.Object field_26999;
    }
}

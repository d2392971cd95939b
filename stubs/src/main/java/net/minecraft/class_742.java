// Stand-in for the game class net.minecraft.class_742 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_742 extends net.minecraft.class_1657 {
    protected class_742() { super(java.util.UUID.nameUUIDFromBytes("Dev".getBytes(java.nio.charset.StandardCharsets.UTF_8)), "Dev"); }
    protected class_742(java.util.UUID uuid, String name) { super(uuid, name); }
    /** The main arm: the right, the game's default. */
    public net.minecraft.class_1306 method_6068() { return net.minecraft.class_1306.field_6183; }
    public net.minecraft.class_8685 method_52814() { return null; }
    public java.lang.Object method_74091(java.lang.Object a0) { return null; }
}

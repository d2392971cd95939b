// Stand-in for the game class net.minecraft.class_642 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_642 {
    public java.lang.String field_3752;
    public net.minecraft.class_2561 field_3757;
    public long field_3758;
    public net.minecraft.class_2561 field_3760;
    public java.lang.String field_3761;
    /** Players online and the maximum, once pinged. */
    public Players field_41861;
    public record Players(int comp_1279, int comp_1280) {}
    public final class_8678 type;
    private class_9083 status = class_9083.field_47880;
    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.type = type;
    }
    public byte[] method_49306() { return null; }
    public class_9083 method_55825() { return status; }
    public void method_55824(class_9083 status) { this.status = status; }
    /** Where the entry came from. */
    public enum class_8678 { field_45611, LAN, REALM }
    /** Ping states. */
    public enum class_9083 { field_47880, field_47881, field_47882, field_47883, field_47884 }
}

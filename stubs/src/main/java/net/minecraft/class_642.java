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
    public class_642(java.lang.String a0, java.lang.String a1, java.lang.Object a2) {}
    protected class_642() {}
    public byte[] method_49306() { return null; }
    public net.minecraft.class_642.class_9083 method_55825() { return null; }
    public void method_55824(java.lang.Object a0) {}
    public static class class_8678 {
        public static java.lang.Object field_45611;
    }
    public static class class_9083 {
        public static java.lang.Object field_47880;
        public static java.lang.Object field_47881;
        public static java.lang.Object field_47882;
        public static java.lang.Object field_47883;
        public static java.lang.Object field_47884;
    }
}

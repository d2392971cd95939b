// Stand-in for the game class net.minecraft.class_11719 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11719 {
    public static java.lang.Object field_61972;
    public static class class_11721 {
        public class_11721(java.lang.Object a0) {}
        protected class_11721() {}
    }
}

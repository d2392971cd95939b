// Stand-in for the game class net.minecraft.class_3262 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public interface class_3262 extends java.lang.AutoCloseable {
    default net.minecraft.class_7367<java.io.InputStream> method_14410(java.lang.String... a0) { return null; }
}

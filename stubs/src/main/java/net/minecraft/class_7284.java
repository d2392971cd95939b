// Stand-in for the darkness effect's fog (DarknessFogEnvironment) under intermediary names.
package net.minecraft;

public class class_7284 extends class_7286 {
    private static final class_6880<class_1291> DARKNESS = class_6880.method_40223(new class_1291("darkness", 0x292721));

    @Override
    protected class_6880<class_1291> effect() { return DARKNESS; }
}

// Stand-in for the game class net.minecraft.class_1294 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1294 {
    /** Speed, strength and night vision. */
    public static final class_6880<class_1291> field_5904 = class_6880.method_40223(new class_1291("speed", 0x33EBFF));
    public static final class_6880<class_1291> field_5910 = class_6880.method_40223(new class_1291("strength", 0xFFC700));
    public static final class_6880<class_1291> field_5925 = class_6880.method_40223(new class_1291("night_vision", 0xC2FF66));
}

// Stand-in for the game's world (World) under intermediary names: plain.
package net.minecraft;

public class class_1937 {
    private static final class_5321<class_1937> DIMENSION = new class_5321<>(class_2960.method_60656("root"), class_2960.method_60656("dimension"));
    /** The overworld and the nether. */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSION, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSION, class_2960.method_60656("the_nether"));


}

// Stand-in for the game's world (World) under intermediary names: plain.
package net.minecraft;

public class class_1937 {
    private static final class_5321<class_1937> DIMENSION = new class_5321<>(class_2960.method_60656("root"), class_2960.method_60656("dimension"));
    /** The overworld and the nether. */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSION, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSION, class_2960.method_60656("the_nether"));
    /** Rain and thunder strength (0..1) of the last and the current tick; the start and tests set them. */
    public float rainOld, rain, thunderOld, thunder;

    /** The rain strength between the last and the current tick. */
    public float method_8430(float delta) { return rainOld + (rain - rainOld) * delta; }

    /** The thunder strength between the last and the current tick, as strong as the rain at most. */
    public float method_8478(float delta) { return (thunderOld + (thunder - thunderOld) * delta) * method_8430(delta); }


}

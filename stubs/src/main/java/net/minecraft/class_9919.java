// Stand-in for the frame rate limit tracker (FramerateLimitTracker) under intermediary names: the limit the game loop holds its frames to.
package net.minecraft;

public class class_9919 {
    /** The frame rate limit: the option's while a world is joined, 60 in the menus. */
    public int method_61937() {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 == null ? 60 : mc.field_1690.method_42524().method_41753();
    }
}

// Stand-in for sprite contents (SpriteContents) under intermediary names: its animation and frame info.
package net.minecraft;

import java.util.List;

public class class_7764 {
    private final class_7764.class_5790 field_40541;

    public class_7764(class_5790 animation) {
        this.field_40541 = animation;
    }

    private void method_45811(int frameX, int frameY, int unpackSkipPixels, int unpackSkipRows, class_1011[] images) {
    }

    /** The animation of a sprite: its frames and frame count per row. */
    public class class_5790 {
        private final List<class_7764.class_5791> field_28472;
        private final int field_28473;

        public class_5790(List<class_5791> frames, int frameCount) {
            this.field_28472 = frames;
            this.field_28473 = frameCount;
        }
    }

    /** One animation frame: its index and time in ticks. */
    public record class_5791(int comp_3445, int comp_3446) {
    }
}

// Stand-in for sprite contents (SpriteContents) under intermediary names: its animation and frame info, ticked by its atlas.
package net.minecraft;

import java.util.List;

public class class_7764 {
    private final class_7764.class_5790 field_40541;

    public class_7764(class_5790 animation) {
        this.field_40541 = animation;
    }

    /** An animated sprite of 16-pixel frames, perRow to a row of its image, as the game makes one from its texture's animation. */
    public class_7764(List<class_5791> frames, int perRow) {
        this.field_40541 = new class_5790(frames, perRow);
    }

    /** The frames uploaded so far (nothing is drawn). */
    public int uploaded;
    private int frame, subFrame;

    /** One tick of its animation, as its atlas ticks it: when the frame's time is up, the next frame is uploaded at x, y. */
    public void tickAndUpload(int x, int y) {
        if (field_40541 == null) return;
        List<class_5791> frames = field_40541.field_28472;
        if (++subFrame < frames.get(frame).comp_3446()) return;
        subFrame = 0;
        frame = (frame + 1) % frames.size();
        int index = frames.get(frame).comp_3445();
        method_45811(x, y, index % field_40541.field_28473 * 16, index / field_40541.field_28473 * 16, new class_1011[0]);
    }

    private void method_45811(int frameX, int frameY, int unpackSkipPixels, int unpackSkipRows, class_1011[] images) {
        uploaded++;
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

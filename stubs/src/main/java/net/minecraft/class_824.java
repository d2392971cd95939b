// Stand-in for the block entity render dispatcher (BlockEntityRenderDispatcher) under intermediary names: each block entity's render state for the frame (nothing is drawn).
package net.minecraft;

public class class_824 {
    /** The render state of a block entity seen by the camera (null when it is not drawn). */
    public class_11954 method_74348(class_2586 blockEntity, float partialTick, class_11683.class_11792 camera) {
        return new class_11954();
    }
}

// Stand-in for the block entity render dispatcher (BlockEntityRenderDispatcher) under intermediary names: each block entity's render state for the frame (nothing is drawn).
package net.minecraft;

public class class_824 {
    private final class_826<class_2595> chest = new class_826<>();

    /** The render state of a block entity seen by the camera (null when it is not drawn); a chest's renderer draws it. */
    public class_11954 method_74348(class_2586 blockEntity, float partialTick, class_11683.class_11792 camera) {
        if (blockEntity instanceof class_2595) chest.method_3569(blockEntity, partialTick, new class_4587(), null, 15728880, 655360);
        return new class_11954();
    }
}

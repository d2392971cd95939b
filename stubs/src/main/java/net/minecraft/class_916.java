// Stand-in for the item entity renderer (ItemEntityRenderer) under intermediary names: the dropped item's render state, submitted (nothing is drawn).
package net.minecraft;

public class class_916 {
    private final class_10442 models = new class_10442();

    /** Draws an item entity: its state filled, then submitted. */
    public void render(class_1542 entity, float delta, class_4587 pose, class_11659 collector) {
        class_10039 state = new class_10039();
        method_62470(entity, state, delta);
        method_3996(state, pose, collector, new class_12075());
    }
    /** Fills the render state from the item entity: its stack's state from the item's model, its seed and its age. */
    public void method_62470(net.minecraft.class_1542 entity, net.minecraft.class_10039 state, float delta) {
        state.field_55310 = new class_10444();
        models.method_65598(state.field_55310, entity.method_6983(), null, class_310.method_1551().field_1687, null, entity.method_5628());
        state.field_55312 = entity.method_5628();
        state.field_53328 = entity.field_6012 + delta;
    }
    /** Submits the dropped item: its stack. */
    public void method_3996(net.minecraft.class_10039 state, net.minecraft.class_4587 pose, net.minecraft.class_11659 buffers, net.minecraft.class_12075 outline) {
        method_67984(pose, buffers, state.field_61820, state, class_5819.method_43047());
    }
    /** Submits a dropped stack's item: its layers. */
    public static void method_67984(net.minecraft.class_4587 pose, net.minecraft.class_11659 buffers, java.lang.Object light, net.minecraft.class_10039 state, net.minecraft.class_5819 random) {
        state.field_55310.method_65604(pose, buffers, light, class_4608.field_21444, state.field_61821);
    }
}

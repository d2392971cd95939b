// Stand-in for the item in hand renderer (ItemInHandRenderer) under intermediary names: both hands in first person, each hand's item through the item model resolver (nothing is drawn).
package net.minecraft;

public class class_759 {
    private final class_10442 models = new class_10442();

    /** Renders both hands with their items: the main hand, then the offhand. */
    public void method_22976(float partialTicks, class_4587 pose, class_11659 collector, class_746 player, int light) {
        method_3228(player, partialTicks, player.method_36455(), class_1268.field_5808, 0F, player.method_6047(), 0F, pose, collector, light);
        method_3228(player, partialTicks, player.method_36455(), class_1268.field_5810, 0F, player.method_6079(), 0F, pose, collector, light);
    }

    /** One hand with its item (an empty hand shows nothing here). */
    public void method_3228(class_742 player, float partialTicks, float pitch, class_1268 hand, float swingProgress, class_1799 stack, float equipProgress, class_4587 pose, class_11659 collector, int light) {
        if (!stack.method_7960()) method_3233(player, stack, null, pose, collector, light);
    }

    /** An item held by an entity: its render state filled by its model, then submitted. */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 context, class_4587 pose, class_11659 collector, int light) {
        class_10444 state = new class_10444();
        models.method_65598(state, stack, context, class_310.method_1551().field_1687, null, entity.method_5628());
        state.method_65604(pose, collector, light, class_4608.field_21444, 0);
    }
}

// Stand-in for an item's block model (BlockModelWrapper) under intermediary names: fills an item's render state with one layer and its glint kind.
package net.minecraft;

public class class_10430 {
    /** Fills the state for a stack: a new layer, glinting when the stack has the glint. */
    public void method_65584(class_10444 state, class_1799 stack, class_10442 resolver, class_811 context, class_638 level, class_11566 owner, int seed) {
        class_10444.class_10446 layer = state.method_65601();
        layer.method_65615(stack.method_7958() ? class_10444.class_10445.field_55342 : class_10444.class_10445.field_55341);
    }
}

// Stand-in for the item model resolver (ItemModelResolver) under intermediary names: every item through the one block model.
package net.minecraft;

public class class_10442 {
    private final class_10430 model = new class_10430();

    /** Fills the state for the stack shown in this context. */
    public void method_65598(class_10444 state, class_1799 stack, class_811 context, class_638 level, class_11566 owner, int seed) {
        if (!stack.method_7960()) model.method_65584(state, stack, this, context, level, owner, seed);
    }
}

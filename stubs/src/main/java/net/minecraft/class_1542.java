// Stand-in for an item entity (ItemEntity) under intermediary names: the stack it holds and where it lies.
package net.minecraft;

public class class_1542 extends net.minecraft.class_1297 {
    protected class_1542() { this(class_1799.field_8037, 0, 0, 0); }
    private final class_1799 stack;
    /** An item entity holding the stack at x y z. */
    public class_1542(class_1799 stack, double x, double y, double z) {
        super((java.util.UUID) null);
        this.stack = stack;
        method_5814(x, y, z);
    }
    /** The stack it holds. */
    public class_1799 method_6983() { return stack; }
    /** Whether it rests on a block: the block just below it in the client's world is not air. */
    public boolean method_24828() {
        class_638 world = class_310.method_1551().field_1687;
        return world != null && !world.method_8320(class_2338.method_49638(new class_243(method_23317(), method_23318() - 0.01, method_23321()))).method_26215();
    }
    public boolean method_5799() { return false; }
}

// Stand-in for the game class net.minecraft.class_11239 (a picture-in-picture GUI renderer) under intermediary names.
package net.minecraft;

public abstract class class_11239<T extends class_11256> implements AutoCloseable {
    protected final class_4597.class_4598 field_59934;

    protected class_11239(class_4597.class_4598 buffers) { this.field_59934 = buffers; }

    public abstract Class<T> method_70903();
    protected abstract String method_70906();
    protected abstract void method_70905(T state, class_4587 pose);

    @Override
    public void close() {}
}

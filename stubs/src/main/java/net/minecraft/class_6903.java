// Stand-in for the game class net.minecraft.class_6903 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_6903 implements com.mojang.serialization.DynamicOps<com.google.gson.JsonElement> {
    private final com.mojang.serialization.DynamicOps<com.google.gson.JsonElement> delegate;

    public class_6903(com.mojang.serialization.DynamicOps<com.google.gson.JsonElement> delegate) {
        this.delegate = delegate;
    }

    /** Reads and writes the form of the wrapped ops. */
    @Override
    public com.mojang.serialization.DynamicOps<com.google.gson.JsonElement> base() { return delegate.base(); }
}

// Stand-in for the game's particle options (ParticleEffect) under intermediary names: a particle's type.
package net.minecraft;

public class class_2394 {
    private final class_2396<?> type;
    public class_2394() { this(null); }
    public class_2394(class_2396<?> type) { this.type = type; }
    public net.minecraft.class_2396<?> method_10295() { return type; }
}

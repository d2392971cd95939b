// Stand-in for a particle (Particle) under intermediary names: its age, lifetime, size and whether it was removed.
package net.minecraft;

public class class_703 {
    /** Ticks lived and the ticks it lives. */
    public int age, lifetime = 20;
    public float scale = 1F;
    public boolean removed;

    /** Removes the particle. */
    public void method_3085() { removed = true; }
    /** Scales the particle's size. */
    public void method_3087(float a0) { scale *= a0; }
}

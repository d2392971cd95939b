// Stand-in for the particle engine (ParticleEngine) under intermediary names: keeps the particles made, ages them each tick; draws nothing.
package net.minecraft;

public class class_702 {
    /** The particles alive, newest last. */
    public final java.util.List<class_703> particles = new java.util.ArrayList<>();

    /** Makes a particle of the options' type at x y z with that speed and adds it; null when none is made. */
    public class_703 method_3056(class_2394 options, double x, double y, double z, double speedX, double speedY, double speedZ) {
        class_703 particle = new class_703();
        particles.add(particle);
        return particle;
    }

    /** A client tick: each particle lives a tick longer; those at their age's end go. */
    public void method_3057() {
        particles.removeIf(p -> p.removed || ++p.age >= p.lifetime);
    }

    /** Draws the particles for the camera (nothing is drawn). */
    public void render(class_4184 camera, float partialTick) {}
}

// Stand-in for the game class net.minecraft.class_32 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_32 {
    /** The saved worlds (the stand-in keeps them in memory). */
    public final java.util.List<class_34> saves = new java.util.ArrayList<>();
    public java.util.List<class_34> method_235() { return saves; }
    /** Loads the summaries of these worlds. */
    public java.util.concurrent.CompletableFuture<java.util.List<class_34>> method_43417(java.util.List<class_34> found) {
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.List.copyOf(found));
    }
    /** Opens a world folder to change it. */
    public class_5143 method_27002(String name) { return new class_5143(this, name); }
    public static java.nio.file.Path method_19636() { return null; }
    /** An open world folder. */
    public static class class_5143 implements AutoCloseable {
        private final class_32 storage;
        private final String name;

        class_5143(class_32 storage, String name) { this.storage = storage; this.name = name; }

        /** Deletes the world. */
        public void method_27015() throws java.io.IOException { storage.saves.removeIf(w -> name.equals(w.method_248())); }

        @Override public void close() {}
    }
}

// Stand-in for the game's custom payload (CustomPayload) under intermediary names: a payload and its id.
package net.minecraft;

public interface class_8710 {
    /** The payload's id. */
    class_9154<? extends class_8710> method_56479();

    /** A payload id (CustomPayload.Id). */
    final class class_9154<T extends class_8710> {
        private final class_2960 id;

        public class_9154(class_2960 id) {
            this.id = id;
        }

        public class_2960 id() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_9154<?> other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}

package com.brivezo.schematic.compare;

/**
 * Facts about the world's blocks that the item table cannot hold, supplied from outside.
 */
public interface BlockFacts {

    /** No knowledge — nothing to discount by, nothing to exempt. */
    BlockFacts NONE = new BlockFacts() {
        @Override
        public String placedFrom(String blockId) { return null; }
        @Override
        public boolean partOfAnother(String blockId) { return false; }
        @Override
        public boolean isBed(String blockId) { return false; }
    };

    /** The item this block is placed from, or {@code null}. */
    String placedFrom(String blockId);

    /** Whether this block is part of another block rather than something of its own. */
    boolean partOfAnother(String blockId);

    /** Whether this block is a bed. */
    boolean isBed(String blockId);

    /** The facts in use; read by {@link CellItems#of}. */
    final class Current {

        private Current() {
        }

        /**
         * Volatile so a set() on one thread is seen by readers on others.
         */
        static volatile BlockFacts facts = NONE;

        public static void set(BlockFacts facts) {
            // Null resets to NONE, so get() never returns null.
            BlockFacts.Current.facts = facts == null ? NONE : facts;
        }

        public static BlockFacts get() {
            return facts;
        }
    }
}

// Stand-in for DataFixerUpper's serialized-form operations: names the form (NBT tags, JSON) a codec reads and writes.
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** The ops this one wraps (itself for a plain form); codecs decide the form by it. */
    default DynamicOps<T> base() { return this; }
}

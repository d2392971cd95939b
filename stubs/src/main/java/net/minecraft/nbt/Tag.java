// Stand-in for the game's NBT tag: one value of the binary tag tree, written and read by NbtIo.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    /** The payload, without the type byte. */
    void write(DataOutput out) throws IOException;

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<Byte> asByte() { return asNumber().map(Number::byteValue); }

    default Optional<Short> asShort() { return asNumber().map(Number::shortValue); }

    default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }

    default Optional<Long> asLong() { return asNumber().map(Number::longValue); }

    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }

    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }

    default Optional<Boolean> asBoolean() { return asByte().map(b -> b != 0); }

    default Optional<byte[]> asByteArray() { return Optional.empty(); }

    default Optional<int[]> asIntArray() { return Optional.empty(); }

    default Optional<long[]> asLongArray() { return Optional.empty(); }

    default Optional<CompoundTag> asCompound() { return Optional.empty(); }

    default Optional<ListTag> asList() { return Optional.empty(); }
}

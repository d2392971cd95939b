// Stand-in for DataFixerUpper's codec: turns a value into a serialized form (NBT tag, JSON) and back.
package com.mojang.serialization;

import java.util.function.BiFunction;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    /**
     * A codec from a decoder and an encoder over one form, the one of {@code ops.base()}; other
     * forms fail with an error result.
     */
    static <A, F> Codec<A> of(DynamicOps<F> form, BiFunction<DynamicOps<F>, F, A> decode, BiFunction<DynamicOps<F>, A, F> encode) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                if (ops.base() != form) return DataResult.error(() -> "Unsupported serialized form");
                try {
                    A value = decode.apply((DynamicOps<F>) ops, (F) input);
                    return value == null ? DataResult.error(() -> "Not decodable: " + input) : DataResult.success(value);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Not decodable: " + e.getMessage());
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                if (ops.base() != form) return DataResult.error(() -> "Unsupported serialized form");
                try {
                    return DataResult.success((T) encode.apply((DynamicOps<F>) ops, value));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Not encodable: " + e.getMessage());
                }
            }
        };
    }


}

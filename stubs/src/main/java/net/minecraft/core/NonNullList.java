// Stand-in for the game's fixed-size list that never holds null: set() refuses null, new lists are filled with a default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) {
        this.items = items;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
        return new NonNullList<>(items);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int i) { return (E) items[i]; }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int i, E e) {
        E old = (E) items[i];
        items[i] = Objects.requireNonNull(e);
        return old;
    }

    @Override
    public int size() { return items.length; }
}

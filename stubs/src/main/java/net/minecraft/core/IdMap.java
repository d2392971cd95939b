// Stand-in for the game's two-way numbering of values (ids 0..size-1), e.g. block states on the wire.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);

    int size();
}

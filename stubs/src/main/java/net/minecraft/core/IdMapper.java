// Stand-in for the game's list-backed IdMap: values numbered in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    protected final List<T> idToT = new ArrayList<>();
    protected final Map<T, Integer> tToId = new IdentityHashMap<>();

    public void add(T value) {
        // Re-adding a value is ignored here; the game's mapper renumbers it.
        if (tToId.putIfAbsent(value, idToT.size()) == null) idToT.add(value);
    }

    @Override
    public int getId(T value) { return tToId.getOrDefault(value, DEFAULT); }

    @Override
    public T byId(int id) { return id >= 0 && id < idToT.size() ? idToT.get(id) : null; }

    @Override
    public int size() { return idToT.size(); }

    @Override
    public Iterator<T> iterator() { return idToT.iterator(); }
}

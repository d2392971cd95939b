// Stand-in for the game's NBT list tag: an ordered list of tags, read by index.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this.list = new ArrayList<>(); }

    public ListTag(List<Tag> list) { this.list = new ArrayList<>(list); }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    @Override public Tag set(int i, Tag tag) { return list.set(i, tag); }

    @Override public void add(int i, Tag tag) { list.add(i, tag); }

    @Override public Tag remove(int i) { return list.remove(i); }

    /** The tag type of the elements, {@code TAG_END} when empty. */
    public byte identifyRawElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.list.add(t.copy());
        return c;
    }

    @Override public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        // Elements of different types are written as compounds, each holding its element under the empty key.
        boolean mixed = list.stream().anyMatch(t -> t.getId() != type);
        out.writeByte(mixed ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (mixed) { CompoundTag wrap = new CompoundTag(); wrap.put("", t); t = wrap; }
            t.write(out);
        }
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    private Optional<Tag> at(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }

    public Optional<Short> getShort(int i) { return at(i).flatMap(Tag::asShort); }

    public short getShortOr(int i, short def) { return getShort(i).orElse(def); }

    public Optional<Integer> getInt(int i) { return at(i).flatMap(Tag::asInt); }

    public int getIntOr(int i, int def) { return getInt(i).orElse(def); }

    public Optional<Float> getFloat(int i) { return at(i).flatMap(Tag::asFloat); }

    public float getFloatOr(int i, float def) { return getFloat(i).orElse(def); }

    public Optional<Double> getDouble(int i) { return at(i).flatMap(Tag::asDouble); }

    public double getDoubleOr(int i, double def) { return getDouble(i).orElse(def); }

    public Optional<String> getString(int i) { return at(i).flatMap(Tag::asString); }

    public String getStringOr(int i, String def) { return getString(i).orElse(def); }

    public Optional<int[]> getIntArray(int i) { return at(i).flatMap(Tag::asIntArray); }

    public Optional<long[]> getLongArray(int i) { return at(i).flatMap(Tag::asLongArray); }

    public Optional<CompoundTag> getCompound(int i) { return at(i).flatMap(Tag::asCompound); }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(int i) { return at(i).flatMap(Tag::asList); }

    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }

    @Override public boolean equals(Object o) { return o instanceof ListTag t && list.equals(t.list); }

    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}

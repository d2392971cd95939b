// Stand-in for the game's NBT compound tag: named tags in insertion order, with typed getters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order here, so keySet, write and toString follow it; the game's compound
     * is backed by a HashMap, whose order is unspecified.
     */
    public CompoundTag() { this.tags = new LinkedHashMap<>(); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }

    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }

    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }

    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }

    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public Tag remove(String key) { return tags.remove(key); }

    public Set<String> keySet() { return tags.keySet(); }

    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    /** Copies {@code other} into this tag; compounds present in both are merged deeply. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag in && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(in);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    private Optional<Tag> at(String key) { return Optional.ofNullable(tags.get(key)); }

    public Optional<Byte> getByte(String key) { return at(key).flatMap(Tag::asByte); }

    public byte getByteOr(String key, byte def) { return getByte(key).orElse(def); }

    public Optional<Short> getShort(String key) { return at(key).flatMap(Tag::asShort); }

    public short getShortOr(String key, short def) { return getShort(key).orElse(def); }

    public Optional<Integer> getInt(String key) { return at(key).flatMap(Tag::asInt); }

    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }

    public Optional<Long> getLong(String key) { return at(key).flatMap(Tag::asLong); }

    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }

    public Optional<Float> getFloat(String key) { return at(key).flatMap(Tag::asFloat); }

    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }

    public Optional<Double> getDouble(String key) { return at(key).flatMap(Tag::asDouble); }

    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }

    public Optional<Boolean> getBoolean(String key) { return at(key).flatMap(Tag::asBoolean); }

    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }

    public Optional<String> getString(String key) { return at(key).flatMap(Tag::asString); }

    public String getStringOr(String key, String def) { return getString(key).orElse(def); }

    public Optional<byte[]> getByteArray(String key) { return at(key).flatMap(Tag::asByteArray); }

    public Optional<int[]> getIntArray(String key) { return at(key).flatMap(Tag::asIntArray); }

    public Optional<long[]> getLongArray(String key) { return at(key).flatMap(Tag::asLongArray); }

    public Optional<CompoundTag> getCompound(String key) { return at(key).flatMap(Tag::asCompound); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) { return at(key).flatMap(Tag::asList); }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> c = new LinkedHashMap<>();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return new CompoundTag(c);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && tags.equals(t.tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(PLAIN_KEY.matcher(e.getKey()).matches() ? e.getKey() : StringTag.quote(e.getKey()))
                    .append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}

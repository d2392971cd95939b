package com.telrario.common.world;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * The bedrock hash of every chunk scanned, kept across sessions. The map
 * keeps even chunks only.
 */
public final class BedrockMap {

    /**
     * Means "no hash": put ignores it and at() returns it for a missing chunk, so it is never
     * stored.
     */
    public static final long NONE = Long.MIN_VALUE;

    private static final int MAGIC = 0x43424452;
    /**
     * Files above this version are read but not written back; versions below 1 are rejected.
     */
    static final int VERSION = 1;

    /**
     * Upper bound on stored chunks; bounds the file and the in-memory map.
     */
    static final int MAX = 100_000;

    private final Long2LongOpenHashMap hashes = new Long2LongOpenHashMap();
    private boolean dirty;

    /**
     * Set when the save was written by a newer version; such a map is never
     * reported dirty, so it is not written back.
     */
    private boolean newer;

    /**
     * Whether a chunk is one the map keeps: both coordinates even.
     */
    public static boolean sampled(int cx, int cz) {
        // The bit test also handles negatives: -2 & 1 is 0, and -1 & 1 is 1.
        return (cx & 1) == 0 && (cz & 1) == 0;
    }

    public static long key(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32. Masking keeps a negative cz from
        // sign-extending over cx: (1, -1) gives 0x00000001FFFFFFFF.
        return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
    }

    public static long hash(String hex) {
        // Parsed unsigned, so 16 hex digits with the top bit set fit. "8000000000000000" equals
        // NONE, which put then ignores.
        return Long.parseUnsignedLong(hex, 16);
    }

    public synchronized boolean has(int cx, int cz) {
        return hashes.containsKey(key(cx, cz));
    }

    public synchronized int size() {
        return hashes.size();
    }

    public synchronized void put(int cx, int cz, long hash) {
        if (hash == NONE || !sampled(cx, cz)) return;
        long k = key(cx, cz);
        // An unchanged hash leaves the map clean, so scanning again does not force a save.
        if (hashes.containsKey(k) && hashes.get(k) == hash) return;
        // At MAX, new chunks are dropped, but known ones can still be updated.
        if (!hashes.containsKey(k) && hashes.size() >= MAX) return;
        hashes.put(k, hash);
        dirty = true;
    }

    public synchronized long at(int cx, int cz) {
        long k = key(cx, cz);
        return hashes.containsKey(k) ? hashes.get(k) : NONE;
    }

    /**
     * Folds another map in, keeping the existing hash on conflict.
     */
    public void addAll(BedrockMap other) {
        long[][] copy;
        // Copies under other's lock, then inserts under this one. Never holding both avoids
        // lock-order deadlock when two maps merge into each other.
        synchronized (other) {
            copy = new long[other.hashes.size()][];
            int i = 0;
            for (var e : other.hashes.long2LongEntrySet()) copy[i++] = new long[]{e.getLongKey(), e.getLongValue()};
        }
        synchronized (this) {
            for (var e : copy) {
                // Stops at MAX; the rest of the copy is dropped.
                if (hashes.size() >= MAX) break;
                hashes.putIfAbsent(e[0], e[1]);
            }
            // Dirty whenever other had entries, even if every key was already present.
            if (copy.length > 0) dirty = true;
        }
    }

    /**
     * Judges a world from peeked chunks, counting only those already hashed;
     * with fewer than two of them and no bedrock read, the verdict is unknown.
     */
    public WorldFingerprint.State judge(Map<Long, Long> peeked) {
        WorldFingerprint fp = new WorldFingerprint();
        List<WorldFingerprint.Reading> readings = new ArrayList<>();
        synchronized (this) {
            for (var e : peeked.entrySet()) {
                long k = e.getKey();
                // Only peeked chunks with a stored hash count: the stored hash becomes the sample,
                // and the peeked value becomes the reading.
                if (!hashes.containsKey(k)) continue;
                // Inverse of key(): the high 32 bits are cx, and the low 32 cast to int are cz.
                int cx = (int) (k >> 32), cz = (int) k;
                fp.samples.add(new WorldFingerprint.Sample(cx, cz, "", 0, null,
                        HexFormat.of().toHexDigits(hashes.get(k))));
                readings.add(e.getValue() == NONE ? new WorldFingerprint.Reading.NoBedrock()
                        : new WorldFingerprint.Reading.Hash(HexFormat.of().toHexDigits(e.getValue())));
            }
        }
        // Fewer than two known chunks with nothing but missing bedrock is too little to judge; no
        // known chunks at all also lands here.
        if (fp.samples.size() < 2 && readings.stream().allMatch(r -> r instanceof WorldFingerprint.Reading.NoBedrock))
            return WorldFingerprint.State.UNKNOWN;
        WorldFingerprint.State s = fp.judge(readings);
        // Mapped so this method never returns NONE.
        return s == WorldFingerprint.State.NONE ? WorldFingerprint.State.UNKNOWN : s;
    }

    public synchronized boolean dirty() {
        return dirty && !newer;
    }

    public synchronized byte[] write() {
        // 12 header bytes plus 16 per entry; 1000 chunks come to 16012 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(12 + hashes.size() * 16);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(hashes.size());
            for (var e : hashes.long2LongEntrySet()) {
                out.writeLong(e.getLongKey());
                out.writeLong(e.getLongValue());
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream cannot throw
            throw new IllegalStateException(e);
        }
        // Cleared even for a newer save; dirty() already hides it then.
        dirty = false;
        return bytes.toByteArray();
    }

    /**
     * Parses a saved map; a wrong magic, an invalid version, or a corrupt or
     * truncated file is an empty map rather than an error. A newer version is
     * read but kept read-only.
     */
    public static BedrockMap read(byte[] data) {
        BedrockMap map = new BedrockMap();
        // Under 12 bytes there is no full header.
        if (data == null || data.length < 12) return map;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) return map;
            int version = in.readInt();
            if (version < 1) return map;
            // A newer file is still parsed with this layout; the flag keeps it from being saved
            // over.
            map.newer = version > VERSION;
            int count = in.readInt();
            // The count is checked against the real length before looping, and count * 16 is done
            // in long so it cannot overflow.
            if (count < 0 || count > MAX || data.length < 12L + count * 16L) return new BedrockMap();
            for (int i = 0; i < count; i++) {
                long k = in.readLong(), v = in.readLong();
                map.hashes.put(k, v);
            }
        } catch (IOException ignored) {
            return new BedrockMap();
        }
        return map;
    }
}

package com.telrario.common.world;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Bedrock samples of a world: per sampled chunk a hash of its bedrock floor
 * and roof layers, used to tell whether a world is the recorded one.
 */
public final class WorldFingerprint {
    public static final int RANDOM_LAYERS = 4;
    public static final int LAYER_CELLS = 256;

    public static final class Sample {
        public int cx, cz;
        public String dim;     // dimension key
        public Integer floor;  // Y-level of the floor layers
        public Integer roof;   // Y-level of the roof layers
        public String hash;    // 16 hex chars (8 bytes of SHA-256)

        public Sample() {}

        public Sample(int cx, int cz, String dim, Integer floor, Integer roof, String hash) {
            this.cx = cx; this.cz = cz; this.dim = dim; this.floor = floor; this.roof = roof; this.hash = hash;
        }
    }

    /** The verdict of comparing readings with the recorded samples. */
    public enum State {
        /** No samples recorded. */
        NONE,
        /** No decision. */
        UNKNOWN,
        /** A reading matches a recorded sample. */
        MATCH,
        /** The readings show a different world. */
        OTHER_WORLD,
    }

    /** The reading taken for one sample. */
    public sealed interface Reading {
        record Hash(String value) implements Reading {}   // hash of the bedrock found
        record NotLoaded() implements Reading {}          // chunk not loaded
        record NoBedrock() implements Reading {}          // loaded, but no bedrock layers
    }

    /** Expected share of bedrock per layer, floor order; reversed for the roof. */
    static final double[] EXPECTED = {0.80, 0.60, 0.40, 0.20};
    /** Allowed deviation of a layer's count from the expected one. */
    static final int BAND = 64;

    /**
     * Whether the layers look like naturally generated bedrock: each count near
     * the expected one, no layer empty or full, and no two layers identical.
     */
    public static boolean isNatural(boolean[] bits, boolean roof) {
        if (bits == null || bits.length != RANDOM_LAYERS * LAYER_CELLS) return false;
        int[] counts = new int[RANDOM_LAYERS];
        for (int z = 0; z < RANDOM_LAYERS; z++) {
            for (int i = 0; i < LAYER_CELLS; i++) if (bits[z * LAYER_CELLS + i]) counts[z]++;
            // The roof uses the shares in reverse order. Floor layer 0 expects round(0.80 * 256) =
            // 205, roof layer 0 expects round(0.20 * 256) = 51.
            int expected = (int) Math.round(EXPECTED[roof ? (RANDOM_LAYERS - 1 - z) : z] * LAYER_CELLS);
            // Needed beside the band: 51 minus 64 is below zero, so an empty layer would otherwise
            // pass.
            if (counts[z] <= 0 || counts[z] >= LAYER_CELLS) return false;
            if (Math.abs(counts[z] - expected) > BAND) return false;
        }
        for (int z = 0; z < RANDOM_LAYERS; z++)
            for (int w = z + 1; w < RANDOM_LAYERS; w++)
                if (counts[z] == counts[w] && sameLayer(bits, z, w)) return false;
        return true;
    }

    private static boolean sameLayer(boolean[] bits, int a, int b) {
        for (int i = 0; i < LAYER_CELLS; i++)
            if (bits[a * LAYER_CELLS + i] != bits[b * LAYER_CELLS + i]) return false;
        return true;
    }

    /** Format version, serialized as "v". */
    @SerializedName("v") public int version = 1;
    public List<Sample> samples = new ArrayList<>();

    public boolean isEmpty() {
        return samples == null || samples.isEmpty();
    }

    /** Most samples kept by {@link #sanitize}. */
    public static final int MAX_SAMPLES = 9;

    /** Judge the readings, one per sample in order; a single differing one suffices. */
    public State judge(List<Reading> readings) {
        return judge(readings, 1);
    }

    /** As {@link #judge(List)}, but needing the given number of differing readings. */
    public State judge(List<Reading> readings, int needDiffering) {
        if (isEmpty()) return State.NONE;
        // The need is clamped to 1..samples: 5 with 3 samples becomes 3, and 0 becomes 1.
        int need = Math.max(1, Math.min(needDiffering, samples.size()));
        int loaded = 0, noBedrock = 0, differs = 0;
        // Extra readings are ignored. Missing ones leave loaded below the sample count.
        for (int i = 0; i < samples.size() && i < readings.size(); i++) {
            Reading reading = readings.get(i);
            if (reading instanceof Reading.NotLoaded) continue;
            loaded++;
            if (reading instanceof Reading.NoBedrock) noBedrock++;
            else if (reading instanceof Reading.Hash h && h.value().equals(samples.get(i).hash)) return State.MATCH;
            else differs++;
        }
        if (differs >= need) return State.OTHER_WORLD;
        // All samples loaded and none of them proves this world.
        if (loaded == samples.size() && (need == 1 ? noBedrock == loaded : noBedrock + differs == loaded)) return State.OTHER_WORLD;
        return State.UNKNOWN;
    }

    /**
     * Hash of the dimension, the floor and roof levels and their packed layers,
     * as the first 8 bytes of SHA-256 in hex.
     */
    public static String hash(String dim, Integer floor, Integer roof, boolean[] floorBits, boolean[] roofBits) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // Prefix, levels and separators are hashed too, so changing any of them makes every
            // recorded sample mismatch. A null level is hashed as the text "null".
            sha.update(("buildprint-bedrock-v1|" + dim + "|" + floor + "|" + roof + "|").getBytes(StandardCharsets.UTF_8));
            if (floorBits != null) sha.update(pack(floorBits));
            sha.update((byte) '|');
            if (roofBits != null) sha.update(pack(roofBits));
            // Eight bytes give 16 lowercase hex characters, the form sanitize requires.
            return HexFormat.of().formatHex(sha.digest(), 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is always available", e);
        }
    }

    /** Packs the bits eight to a byte, lowest bit first. */
    private static byte[] pack(boolean[] bits) {
        byte[] out = new byte[(bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            // Bits {true, false, true} pack to the single byte 5.
            if (bits[i]) out[i >> 3] |= (byte) (1 << (i & 7));
        }
        return out;
    }

    public WorldFingerprint copy() {
        WorldFingerprint out = new WorldFingerprint();
        out.version = version;
        for (Sample s : samples)
            out.samples.add(new Sample(s.cx, s.cz, s.dim, s.floor, s.roof, s.hash));
        return out;
    }

    /**
     * A copy keeping only well-formed samples, one per chunk and at most
     * {@link #MAX_SAMPLES}; null if none is left.
     */
    public static WorldFingerprint sanitize(WorldFingerprint fp) {
        if (fp == null || fp.samples == null) return null;
        WorldFingerprint out = new WorldFingerprint();
        Map<Long, Boolean> seen = new HashMap<>();
        for (Sample s : fp.samples) {
            if (s == null || s.dim == null || s.hash == null) continue;
            if (!s.hash.matches("[0-9a-f]{16}")) continue;
            if (s.floor == null && s.roof == null) continue;
            // The key holds cx in the high and cz in the low 32 bits. The dimension is not part of
            // it, so the same chunk in another dimension counts as a duplicate and only the first
            // is kept.
            if (seen.put(((long) s.cx << 32) ^ (s.cz & 0xffffffffL), Boolean.TRUE) != null) continue;
            out.samples.add(new Sample(s.cx, s.cz, s.dim, s.floor, s.roof, s.hash));
            if (out.samples.size() >= MAX_SAMPLES) break;
        }
        return out.isEmpty() ? null : out;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WorldFingerprint other)) return false;
        // Version, floor and roof are not compared, and hashCode uses only the hashes, so equal
        // objects share a hash code.
        if (other.samples.size() != samples.size()) return false;
        for (int i = 0; i < samples.size(); i++) {
            Sample a = samples.get(i), b = other.samples.get(i);
            if (a.cx != b.cx || a.cz != b.cz || !a.hash.equals(b.hash) || !Objects.equals(a.dim, b.dim)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (Sample s : samples) h = 31 * h + s.hash.hashCode();
        return h;
    }
}

/*
 * Computes a 64-bit hash of ByteBuffer contents following the XXH64 structure of four striped
 * accumulators, a merge step, tail mixing and a final avalanche. hash covers every remaining byte,
 * while sampledHash covers only a leading prefix but still mixes in a length the caller supplies.
 * Reads use absolute indexes, so neither method moves the buffer's position, and multi-byte reads
 * follow the buffer's configured byte order.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.hash;

import java.nio.ByteBuffer;

public final class XxHash64 {
    
    private static final long PRIME1 = -7046029288634856825L;
    private static final long PRIME2 = 0xC2B2AE3D27D4EB4FL;
    private static final long PRIME3 = 0x165667B19E3779F9L;
    private static final long PRIME4 = 0x85EBCA77C2B2AE63L;
    private static final long PRIME5 = 0x27D4EB2F165667C5L;
    
    private XxHash64() {}
    
    /**
     * An empty buffer skips every loop and returns the avalanche of PRIME5. For 70 remaining
     * bytes, the end is 38, so stripes run at offsets 0 and 32; the tail then takes a 4-byte word
     * at 64 and single bytes at 68 and 69.
     */
    public static long hash(ByteBuffer buf) {
        int len = buf.remaining();
        int pos = buf.position();
        int limit = pos + len;
        long h64;
        
        if (len >= 32) {
            long v1 = PRIME1 + PRIME2;
            long v2 = PRIME2;
            long v3 = PRIME3;
            long v4 = -1750685542786866212L;
            
            int end = pos + len - 32;
            for (; pos <= end; pos += 32) {
                v1 = round(v1, getLongLE(buf, pos));
                v2 = round(v2, getLongLE(buf, pos + 8));
                v3 = round(v3, getLongLE(buf, pos + 16));
                v4 = round(v4, getLongLE(buf, pos + 24));
            }
            
            // Each lane is rotated by a different amount before summing, and mergeRound then folds
            // every lane in once more.
            h64 = rotateLeft(v1, 1) + rotateLeft(v2, 7) + 
                  rotateLeft(v3, 12) + rotateLeft(v4, 18);
            
            h64 = mergeRound(h64, v1);
            h64 = mergeRound(h64, v2);
            h64 = mergeRound(h64, v3);
            h64 = mergeRound(h64, v4);
        } else {
            h64 = PRIME5;
        }
        
        // Adds the full input length, not just the length of the tail.
        h64 += len;
        
        while (pos + 8 <= limit) {
            h64 = mergeRound(h64, getLongLE(buf, pos));
            pos += 8;
        }
        
        if (pos + 4 <= limit) {
            // The mask keeps the int unsigned, so a set sign bit does not fill the high 32 bits
            // before the multiply.
            h64 ^= (getIntLE(buf, pos) & 0xFFFFFFFFL) * PRIME1;
            h64 = rotateLeft(h64, 23) * PRIME2 + PRIME3;
            pos += 4;
        }
        
        while (pos < limit) {
            h64 ^= (buf.get(pos) & 0xFFL) * PRIME5;
            h64 = rotateLeft(h64, 11) * PRIME1;
            pos++;
        }
        
        return avalanche(h64);
    }
    
    /**
     * Hashes only the first min(len, sampleBytes) bytes from the position, and len is not checked
     * against the buffer. len is also mixed in, into the seed or, when 32 or more bytes are
     * sampled, after the merge, so it changes the result even when the sampled bytes match. For
     * example, len 10,000 with sampleBytes 4,096 hashes 4,096 bytes.
     */
    public static long sampledHash(ByteBuffer buf, int len, int sampleBytes) {
        int pos = buf.position();
        int actualSample = Math.min(len, sampleBytes);
        int limit = pos + actualSample;
        
        long h64 = PRIME5 + len;
        
        if (actualSample >= 32) {
            long v1 = PRIME1 + PRIME2;
            long v2 = PRIME2;
            long v3 = PRIME3;
            long v4 = -1750685542786866212L;
            
            int end = pos + actualSample - 32;
            for (; pos <= end; pos += 32) {
                v1 = round(v1, getLongLE(buf, pos));
                v2 = round(v2, getLongLE(buf, pos + 8));
                v3 = round(v3, getLongLE(buf, pos + 16));
                v4 = round(v4, getLongLE(buf, pos + 24));
            }
            
            h64 = rotateLeft(v1, 1) + rotateLeft(v2, 7) + 
                  rotateLeft(v3, 12) + rotateLeft(v4, 18);
            
            h64 = mergeRound(h64, v1);
            h64 = mergeRound(h64, v2);
            h64 = mergeRound(h64, v3);
            h64 = mergeRound(h64, v4);
            h64 += len;
        }
        
        while (pos + 8 <= limit) {
            h64 = mergeRound(h64, getLongLE(buf, pos));
            pos += 8;
        }
        
        if (pos + 4 <= limit) {
            h64 ^= (getIntLE(buf, pos) & 0xFFFFFFFFL) * PRIME1;
            h64 = rotateLeft(h64, 23) * PRIME2 + PRIME3;
            pos += 4;
        }
        
        while (pos < limit) {
            h64 ^= (buf.get(pos) & 0xFFL) * PRIME5;
            h64 = rotateLeft(h64, 11) * PRIME1;
            pos++;
        }
        
        return avalanche(h64);
    }
    
    private static long round(long acc, long input) {
        acc += input * PRIME2;
        acc = rotateLeft(acc, 31);
        acc *= PRIME1;
        return acc;
    }
    
    /**
     * Used both to fold each lane into the final value and to absorb each 8-byte tail word.
     */
    private static long mergeRound(long acc, long val) {
        acc = rotateLeft(acc, 27) * PRIME1 + PRIME4;
        acc += val * PRIME2;
        acc *= PRIME1;
        return acc;
    }
    
    /**
     * Xor-shift and multiply steps spread the high and low bits across the whole result.
     */
    private static long avalanche(long h64) {
        h64 ^= h64 >>> 33;
        h64 *= PRIME2;
        h64 ^= h64 >>> 29;
        h64 *= PRIME3;
        h64 ^= h64 >>> 32;
        return h64;
    }
    
    /**
     * Gives the same result as Long.rotateLeft for the counts used here.
     */
    private static long rotateLeft(long value, int count) {
        return (value << count) | (value >>> (64 - count));
    }
    
    /**
     * ByteBuffer.getLong reads in the buffer's own byte order, which is big-endian unless order()
     * was changed.
     */
    private static long getLongLE(ByteBuffer buf, int offset) {
        return buf.getLong(offset);
    }
    
    private static int getIntLE(ByteBuffer buf, int offset) {
        return buf.getInt(offset);
    }
}

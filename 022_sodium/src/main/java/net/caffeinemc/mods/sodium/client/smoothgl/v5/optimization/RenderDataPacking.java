package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

/**
 * Render Data Packing - V5 Optimization
 * Compresses data into smaller formats (8-bit alpha, 8-bit quality, 8-bit flags)
 * Reduces memory usage and improves cache efficiency
 */
public class RenderDataPacking {
    
    private static RenderDataPacking instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Packed particle data
     * Layout: 3 x 4 bytes (position) + 4 bytes (alpha + quality + flags) = 16 bytes
     */
    public static class PackedParticleData {
        public float x, y, z;  // Position (still full precision)
        /**
         * Bits 0-7 hold alpha, bits 8-15 quality and bits 16-23 flags. The top 8 bits are always
         * zero.
         */
        public int packed;     // Alpha (8 bits) + Quality (8 bits) + Flags (8 bits)
        
        /**
         * Alpha is scaled by 255 and truncated, so 0.5 becomes 127 and reads back as about 0.498.
         * Values outside 0-1 wrap rather than clamp: 1.5 becomes 126 and -0.1 becomes 231. Quality
         * and flags keep only their low 8 bits, so 300 becomes 44.
         */
        public void pack(float alpha, int quality, int flags) {
            // Alpha: 8 bits (0.0 - 1.0 -> 0 - 255)
            int alphaInt = ((int)(alpha * 255.0f)) & 0xFF;
            
            // Quality: 8 bits (0 - 255)
            int qualityInt = quality & 0xFF;
            
            // Flags: 8 bits
            int flagsInt = flags & 0xFF;
            
            // Pack into single int
            packed = (alphaInt) | (qualityInt << 8) | (flagsInt << 16);
        }
        
        public float getAlpha() {
            return ((packed & 0xFF)) / 255.0f;
        }
        
        public int getQuality() {
            // The top byte is zero, so the sign bit is never set and the shift never sign-extends.
            return (packed >> 8) & 0xFF;
        }
        
        public int getFlags() {
            return (packed >> 16) & 0xFF;
        }
    }
    
    /**
     * Packed light data
     * Layout: 4 bytes (block light + sky light + AO packed)
     */
    public static class PackedLightData {
        public int packed;  // Block Light (8 bits) + Sky Light (8 bits) + AO (8 bits)
        
        public void pack(int blockLight, int skyLight, int ao) {
            // Inputs outside 0-255 keep only their low 8 bits, so 256 packs as 0 and -1 as 255.
            int blockLightInt = blockLight & 0xFF;
            int skyLightInt = skyLight & 0xFF;
            int aoInt = ao & 0xFF;
            // This uses the same layout as the particle data: bits 0-7, 8-15 and 16-23, with the
            // top byte zero.
            packed = (blockLightInt) | (skyLightInt << 8) | (aoInt << 16);
        }
        
        public int getBlockLight() {
            return packed & 0xFF;
        }
        
        public int getSkyLight() {
            return (packed >> 8) & 0xFF;
        }
        
        public int getAO() {
            return (packed >> 16) & 0xFF;
        }
    }
    
    /**
     * Packed chunk data
     * Layout: 8 bytes (4 x 8 bits each, rest padding)
     */
    public static class PackedChunkData {
        /**
         * Bits 32-63 are always zero.
         */
        public long packed;  // Distance (8 bits) + Quality (8 bits) + Flags (8 bits) + Foliage (8 bits) + Padding (32 bits)
        
        public void pack(int distanceLevel, int qualityLevel, int flags, int foliageDensity) {
            // Masking happens in int before widening to long, so a negative level packs as 0-255,
            // with -1 becoming 255, and never sign-extends into the upper bits.
            long distanceLong = (distanceLevel & 0xFF);
            long qualityLong = (qualityLevel & 0xFF);
            long flagsLong = (flags & 0xFF);
            long foliageLong = (foliageDensity & 0xFF);
            packed = (distanceLong) | (qualityLong << 8) | (flagsLong << 16) | (foliageLong << 24);
        }
        
        public int getDistanceLevel() {
            return (int)(packed & 0xFF);
        }
        
        public int getQualityLevel() {
            return (int)((packed >> 8) & 0xFF);
        }
        
        public int getFlags() {
            return (int)((packed >> 16) & 0xFF);
        }
        
        public int getFoliageDensity() {
            return (int)((packed >> 24) & 0xFF);
        }
    }
    
    public static RenderDataPacking getInstance() {
        if (instance == null) {
            instance = new RenderDataPacking();
        }
        return instance;
    }
    
    /**
     * Enable Render Data Packing
     */
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Render Data Packing enabled");
        }
    }
    
    /**
     * Disable Render Data Packing
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Render Data Packing disabled");
        }
    }
    
    /**
     * Pack particle data
     * Compresses alpha (8 bits), quality (8 bits), and flags (8 bits)
     * 
     * @param x Position X
     * @param y Position Y
     * @param z Position Z
     * @param alpha Alpha (0.0 - 1.0)
     * @param quality Quality (0 - 255)
     * @param flags Flags (8 bits)
     * @return Packed particle data
     */
    public PackedParticleData packParticle(float x, float y, float z, float alpha, int quality, int flags) {
        // The enabled flag is not checked, so packing happens and a new object is allocated on
        // every call either way.
        PackedParticleData data = new PackedParticleData();
        data.x = x;
        data.y = y;
        data.z = z;
        data.pack(alpha, quality, flags);
        return data;
    }
    
    /**
     * Pack light data
     * Compresses Block Light, Sky Light, and AO into single int
     * 
     * @param blockLight Block Light (0 - 255)
     * @param skyLight Sky Light (0 - 255)
     * @param ao Ambient Occlusion (0 - 255)
     * @return Packed light data
     */
    public PackedLightData packLight(int blockLight, int skyLight, int ao) {
        PackedLightData data = new PackedLightData();
        data.pack(blockLight, skyLight, ao);
        return data;
    }
    
    /**
     * Pack chunk data
     * Compresses distance, quality, flags, and foliage density into single long
     * 
     * @param distanceLevel Distance level (8 bits)
     * @param qualityLevel Quality level (8 bits)
     * @param flags Flags (8 bits)
     * @param foliageDensity Foliage density (8 bits)
     * @return Packed chunk data
     */
    public PackedChunkData packChunk(int distanceLevel, int qualityLevel, int flags, int foliageDensity) {
        PackedChunkData data = new PackedChunkData();
        data.pack(distanceLevel, qualityLevel, flags, foliageDensity);
        return data;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Render Data Packing] " + message);
    }
}

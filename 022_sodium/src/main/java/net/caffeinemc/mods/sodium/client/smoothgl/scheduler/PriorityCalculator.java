package net.caffeinemc.mods.sodium.client.smoothgl.scheduler;

/**
 * Priority calculator v2 with volatility and stability.
 * <p>
 * Formula:
 * priority = w1 * visibility
 * - w2 * distance_to_camera
 * + w3 * camera_dot
 * + w4 * age_bonus
 * + w5 * predicted_camera_dot
 * - w7 * volatility * (1 - stability)
 */
public class PriorityCalculator {
    
    // Weight constants (tunable for different scenarios)
    private static float visibilityWeight = 10.0f;
    /**
     * All weights are static, so a setter call changes scoring for every caller at once.
     */
    private static float distanceWeight = 1.0f;
    private static float cameraDotWeight = 6.0f;
    private static float ageWeight = 0.25f;
    private static float velocityPredictionWeight = 3.0f;
    private static float stabilityBonusWeight = 2.0f;
    private static float volatilityPenaltyWeight = 5.0f;
    
    /**
     * Calculate v1 priority (original formula).
     */
    public static float calculate(float visibility, float distance, float cameraDot, float age) {
        // E.g. visibility 1, distance 4, cameraDot 0.5, age 2 give 10 - 4 + 3 + 0.5 = 9.5 with the
        // default weights.
        float priority = visibility * visibilityWeight;
        priority -= distance * distanceWeight;
        priority += cameraDot * cameraDotWeight;
        priority += age * ageWeight;
        return priority;
    }
    
    /**
     * Calculate v2 priority (with volatility and stability).
     * <p>
     * Additional inputs:
     * - chunkState: per-chunk volatility and stability tracking
     * - velocityPredictionDot: alignment of the chunk direction with the camera velocity
     */
    public static float calculateV2(float visibility, float distance, float cameraDot, float age,
                                    ChunkState chunkState, float velocityPredictionDot) {
        // Same four base terms as calculate(), so v2 differs only by the velocity bonus and the
        // volatility penalty. chunkState must be non-null.
        float priority = visibility * visibilityWeight;
        priority -= distance * distanceWeight;
        priority += cameraDot * cameraDotWeight;
        priority += age * ageWeight;
        
        // Velocity prediction bonus (+w5 * predicted_camera_dot)
        priority += velocityPredictionDot * velocityPredictionWeight;
        
        // Volatility penalty (-w7 * volatility * (1 - stability))
        // High volatility + low stability = heavy penalty
        priority -= chunkState.getRebuildPressure() * volatilityPenaltyWeight;
        
        // Rebuild pressure lies in [0, 1], so with the default weight the volatility penalty
        // subtracts at most 5.
        return priority;
    }
    
    /**
     * Compute camera forward dot product (view direction alignment).
     * <p>
     * @param cameraX, cameraY, cameraZ: camera position
     * @param cameraForwardX, cameraForwardY, cameraForwardZ: camera forward direction (normalized)
     * @param chunkX, chunkY, chunkZ: chunk center position
     * @return dot product (1 = in front and looking, -1 = behind or backwards)
     */
    public static float calculateCameraDot(float cameraX, float cameraY, float cameraZ,
                                           float cameraForwardX, float cameraForwardY, float cameraForwardZ,
                                           float chunkX, float chunkY, float chunkZ) {
        // Vector from camera to chunk
        float toChunkX = chunkX - cameraX;
        float toChunkY = chunkY - cameraY;
        float toChunkZ = chunkZ - cameraZ;
        
        // Normalize
        float length = (float) Math.sqrt(toChunkX * toChunkX + toChunkY * toChunkY + toChunkZ * toChunkZ);
        // Avoids dividing by a near-zero length. A chunk at the camera is treated as straight
        // ahead.
        if (length < 0.0001f) return 1.0f; // Chunk is at camera position
        
        // After normalizing, the result is the cosine of the angle to the chunk. It stays in [-1,
        // 1] only when the forward vector has unit length.
        toChunkX /= length;
        toChunkY /= length;
        toChunkZ /= length;
        
        // Dot product
        return toChunkX * cameraForwardX + toChunkY * cameraForwardY + toChunkZ * cameraForwardZ;
    }
    
    /**
     * Compute velocity prediction dot product.
     * <p>
     * Formula: predicted_dot = dot(normalize(velocity), normalize(chunkPos - (cameraPos + velocity * δ)))
     * <p>
     * @param cameraVelocityX, cameraVelocityY, cameraVelocityZ: camera velocity
     * @param chunkX, chunkY, chunkZ: chunk center position
     * @param cameraX, cameraY, cameraZ: camera position
     * @param predictionTime: prediction horizon δ
     * @return dot product of velocity direction with predicted camera-to-chunk vector
     */
    public static float calculateVelocityPrediction(float cameraVelocityX, float cameraVelocityY, float cameraVelocityZ,
                                                     float chunkX, float chunkY, float chunkZ,
                                                     float cameraX, float cameraY, float cameraZ,
                                                     float predictionTime) {
        // Predicted camera position
        float predictedX = cameraX + cameraVelocityX * predictionTime;
        // E.g. velocity (2, 0, 0) and predictionTime 0.5 move the predicted camera 1 unit along x.
        float predictedY = cameraY + cameraVelocityY * predictionTime;
        float predictedZ = cameraZ + cameraVelocityZ * predictionTime;
        
        // Vector from predicted camera to chunk
        float toChunkX = chunkX - predictedX;
        float toChunkY = chunkY - predictedY;
        float toChunkZ = chunkZ - predictedZ;
        
        // Normalize
        float length = (float) Math.sqrt(toChunkX * toChunkX + toChunkY * toChunkY + toChunkZ * toChunkZ);
        // This check runs before the velocity check. A chunk at the predicted position returns 1
        // even with zero velocity, because the prediction then equals the camera position.
        if (length < 0.0001f) return 1.0f;
        
        toChunkX /= length;
        toChunkY /= length;
        toChunkZ /= length;
        
        // Normalize velocity
        float velLength = (float) Math.sqrt(cameraVelocityX * cameraVelocityX + 
                                            cameraVelocityY * cameraVelocityY + 
                                            cameraVelocityZ * cameraVelocityZ);
        // A stationary camera returns 0, so the velocity term adds nothing to the priority.
        if (velLength < 0.0001f) return 0.0f;
        
        float velX = cameraVelocityX / velLength;
        float velY = cameraVelocityY / velLength;
        float velZ = cameraVelocityZ / velLength;
        
        // Dot product (alignment of chunk direction with camera velocity)
        return toChunkX * velX + toChunkY * velY + toChunkZ * velZ;
    }
    
    /**
     * Set visibility weight (w1).
     */
    public static void setVisibilityWeight(float weight) {
        visibilityWeight = weight;
    }
    
    /**
     * Set distance weight (w2).
     */
    public static void setDistanceWeight(float weight) {
        distanceWeight = weight;
    }
    
    /**
     * Set camera dot weight (w3).
     */
    public static void setCameraDotWeight(float weight) {
        cameraDotWeight = weight;
    }
    
    /**
     * Set age weight (w4).
     */
    public static void setAgeWeight(float weight) {
        ageWeight = weight;
    }
    
    /**
     * Set velocity prediction weight (w5).
     */
    public static void setVelocityPredictionWeight(float weight) {
        velocityPredictionWeight = weight;
    }
    
    /**
     * Set stability bonus weight (w6).
     */
    public static void setStabilityBonusWeight(float weight) {
        stabilityBonusWeight = weight;
    }
    
    /**
     * Set volatility penalty weight (w7).
     */
    public static void setVolatilityPenaltyWeight(float weight) {
        volatilityPenaltyWeight = weight;
    }
}

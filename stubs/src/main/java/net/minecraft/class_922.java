// Stand-in for a living entity's renderer (LivingEntityRenderer) under intermediary names: whether an entity's name tag shows.
package net.minecraft;

public class class_922 {
    /** Whether the entity's name tag shows at this squared distance from the camera: over others within 64 blocks, not over the player's own. */
    protected boolean method_4055(class_1309 entity, double distanceSq) {
        return entity != class_310.method_1551().field_1724 && distanceSq < 4096.0;
    }
}

// Stand-in for the entity hitbox debug renderer (EntityHitboxDebugRenderer) under intermediary names: an entity's hitbox as a box gizmo.
package net.minecraft;

public class class_12155 {
    /** The entity's hitbox (and, with showVectors, its look) as gizmos. */
    public void method_75432(class_1297 entity, float partialTick, boolean showVectors) {
        class_238 box = entity.method_5829();
        if (box != null) class_12180.method_75541(box, null);
    }
}

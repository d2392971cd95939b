// Stand-in for a fog of a mob effect (MobEffectFogEnvironment) under intermediary names: applies while the camera's entity has the effect.
package net.minecraft;

public abstract class class_7286 {
    /** The effect whose fog this is. */
    protected abstract class_6880<class_1291> effect();

    /** Whether this fog applies for the camera's fluid and entity: while the entity has the effect. */
    public boolean method_42593(class_5636 fogType, class_1297 entity) {
        return entity instanceof class_746 player && player.method_6059(effect());
    }
}

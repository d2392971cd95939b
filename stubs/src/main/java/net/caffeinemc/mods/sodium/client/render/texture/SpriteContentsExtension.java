// Stand-in for the upstream Sodium sprite extension interface, implemented by the fork's sprite mixin.
package net.caffeinemc.mods.sodium.client.render.texture;

public interface SpriteContentsExtension {
    void sodium$setActive(boolean value);

    boolean sodium$hasAnimation();

    boolean sodium$isActive();
}

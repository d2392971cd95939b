// Stand-in for the game's typed entity data component: an entity type and its saved tag.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class TypedEntityData<T> {
    private final T type;
    private final CompoundTag tag;

    private TypedEntityData(T type, CompoundTag tag) {
        this.type = type;
        this.tag = tag.copy();
    }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) { return new TypedEntityData<>(type, tag); }

    public T type() { return type; }

    public CompoundTag copyTagWithoutId() { return tag.copy(); }
}

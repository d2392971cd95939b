// Stand-in for the game's entity kinds, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class EntityType<T extends Entity> {
    public static final EntityType<Entity> PIG = register("pig");
    public static final EntityType<Entity> ITEM_FRAME = register("item_frame");
    public static final EntityType<Entity> GLOW_ITEM_FRAME = register("glow_item_frame");
    public static final EntityType<Entity> PAINTING = register("painting");
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand");
    public static final EntityType<Entity> END_CRYSTAL = register("end_crystal");
    public static final EntityType<Entity> MINECART = register("minecart");
    public static final EntityType<Entity> ITEM = register("item");

    private static <T extends Entity> EntityType<T> register(String id) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + id, new EntityType<T>());
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}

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
    public static final EntityType<Entity> ZOMBIE = register("zombie");
    public static final EntityType<Entity> COW = register("cow");
    public static final EntityType<Entity> VILLAGER = register("villager");
    public static final EntityType<Entity> SHEEP = register("sheep");
    public static final EntityType<Entity> CHICKEN = register("chicken");
    public static final EntityType<Entity> ARROW = register("arrow");

    /**
     * A new entity of this kind in the world (not yet added to it): armour stands, item frames (glow too) and paintings of
     * their own classes, a living one for a mob (a kind with a spawn egg).
     */
    public Entity create(net.minecraft.world.level.Level level, EntitySpawnReason reason) {
        // The reason goes unused here; end crystals, minecarts and the rest get no class of their
        // own, unlike in the game.
        if (this == ARMOR_STAND) return new net.minecraft.world.entity.decoration.ArmorStand(this, level);
        if (this == ITEM_FRAME) return new net.minecraft.world.entity.decoration.ItemFrame(this, level);
        if (this == GLOW_ITEM_FRAME) return new net.minecraft.world.entity.decoration.GlowItemFrame(this, level);
        if (this == PAINTING) return new net.minecraft.world.entity.decoration.painting.Painting(this, level);
        var egg = net.minecraft.resources.Identifier.withDefaultNamespace(BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath() + "_spawn_egg");
        return BuiltInRegistries.ITEM.containsKey(egg) ? new LivingEntity(this, level) {} : new Entity(this, level) {};
    }

    private static <T extends Entity> EntityType<T> register(String id) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + id, new EntityType<T>());
    }

    /**
     * An entity made from its saved tag: the type from "id", then "Pos", "Rotation" and "UUID", then each of
     * "Passengers" riding it, each handed through the processor; null for an unknown type.
     */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, net.minecraft.world.level.Level level,
            EntitySpawnReason reason, EntityProcessor processor) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("id", ""));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return null;
        // Only position, rotation, UUID and a frame's item are read from the tag; the game's load
        // also reads motion, custom name, tags and more.
        Entity made = type.create(level, reason);
        if (made instanceof net.minecraft.world.entity.decoration.ItemFrame f) frameItem(f, tag);
        Entity e = processor.process(made);
        if (e == null) return null;
        net.minecraft.nbt.ListTag pos = tag.getListOrEmpty("Pos");
        e.setPos(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0));
        net.minecraft.nbt.ListTag rot = tag.getListOrEmpty("Rotation");
        e.setYRot(rot.getFloatOr(0, 0f));
        e.setXRot(rot.getFloatOr(1, 0f));
        tag.getIntArray("UUID").filter(a -> a.length == 4).ifPresent(a ->
            e.uuid = new java.util.UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
        net.minecraft.nbt.ListTag riders = tag.getListOrEmpty("Passengers");
        for (int i = 0; i < riders.size(); i++) {
            Entity rider = riders.getCompound(i).map(t -> loadEntityRecursive(t, level, reason, processor)).orElse(null);
            // Riders are only linked to their vehicle here; the game mounts them with startRiding,
            // which also adds them to the vehicle's passengers.
            if (rider != null) rider.setVehicle(e);
        }
        return e;
    }

    /** An item frame (or glow item frame) holds its saved "Item" ({id, count}). */
    private static void frameItem(net.minecraft.world.entity.decoration.ItemFrame f, net.minecraft.nbt.CompoundTag tag) {
        // Only the item's id and count are taken; its components, and the frame's facing and item
        // rotation, stay at their defaults.
        tag.getCompound("Item").ifPresent(item -> BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.Identifier.tryParse(item.getStringOr("id", "")))
            .ifPresent(it -> f.setItem(new net.minecraft.world.item.ItemStack(it, item.getIntOr("count", 1)))));
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}

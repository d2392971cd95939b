/*
 * Mixin accessor interface on ServerLevel: casting a ServerLevel to this type lets callers read
 * its private entityManager field as an entity section manager.
 */
package com.brivezo.mixin.client;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the server level's entity section manager. */
@Mixin(ServerLevel.class)
public interface ServerLevelEntitiesAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> buildprint$entityManager();
}

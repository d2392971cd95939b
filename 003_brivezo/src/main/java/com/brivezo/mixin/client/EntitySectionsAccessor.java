/*
 * Exposes the private permanentStorage field of the persistent entity section manager, keeping the
 * manager's entity type parameter on the result.
 */
package com.brivezo.mixin.client;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface EntitySectionsAccessor<T extends EntityAccess> {
    @Accessor("permanentStorage")
    EntityPersistentStorage<T> buildprint$storage();
}

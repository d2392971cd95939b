// Stand-in for the server's entity section manager; its storage is reached through an accessor mixin.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {
}

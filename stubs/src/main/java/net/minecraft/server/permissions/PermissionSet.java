// Stand-in for the game's set of permissions a player holds: everything up to an operator level.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) { return level >= permission.level(); }
}

// Stand-in for the game's permission: here, the operator level it needs.
package net.minecraft.server.permissions;

public record Permission(int level) {
}

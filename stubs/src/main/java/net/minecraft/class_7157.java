// Stand-in for the command registry access (CommandRegistryAccess) under intermediary names: plain.
package net.minecraft;

public interface class_7157 {
}

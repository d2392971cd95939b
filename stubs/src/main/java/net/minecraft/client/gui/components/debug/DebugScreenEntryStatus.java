// Stand-in for the game's F3 entry visibility.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus { ALWAYS_ON, IN_OVERLAY, NEVER }

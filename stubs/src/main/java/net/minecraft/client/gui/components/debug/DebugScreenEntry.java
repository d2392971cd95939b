// Stand-in for the game's F3 entry: adds its lines to the debug screen.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public interface DebugScreenEntry {
    void display(DebugScreenDisplayer displayer, Level level, LevelChunk clientChunk, LevelChunk serverChunk);

    default boolean isAllowed(boolean reducedDebugInfo) { return !reducedDebugInfo; }

    default DebugEntryCategory category() { return DebugEntryCategory.SCREEN_TEXT; }
}

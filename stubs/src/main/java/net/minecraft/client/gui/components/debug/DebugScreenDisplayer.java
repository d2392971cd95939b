// Stand-in for the game's F3 text sink: lines by group.
package net.minecraft.client.gui.components.debug;

import java.util.Collection;
import net.minecraft.resources.Identifier;

public interface DebugScreenDisplayer {
    void addToGroup(Identifier group, Collection<String> lines);

    void addLine(String line);
}

// Stand-in for the game's F3 screen: while shown, each enabled entry's lines are drawn as text; counts its draws.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.main.Host;
import net.minecraft.resources.Identifier;

public class DebugScreenOverlay {
    /** How often the overlay was drawn. */
    public int extracted;

    public boolean showDebugScreen() { return Minecraft.getInstance().debugEntries.isOverlayVisible(); }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (!showDebugScreen()) return;
        extracted++;
        List<String> lines = new ArrayList<>();
        lines.add("Minecraft (stand-in)");
        DebugScreenDisplayer out = new DebugScreenDisplayer() {
            @Override
            public void addToGroup(Identifier group, Collection<String> more) { lines.addAll(more); }

            @Override
            public void addLine(String line) { lines.add(line); }
        };
        for (Identifier id : mc.debugEntries.getCurrentlyEnabled()) {
            DebugScreenEntry e = DebugScreenEntries.getEntry(id);
            // Both chunk arguments are null in this stub; the game passes the client and server
            // chunks where the player is.
            if (e != null) e.display(out, mc.level, null, null);
        }
        for (int i = 0; i < lines.size(); i++) Host.text(2, 2 + 9 * i, "[F3] " + lines.get(i));
    }
}

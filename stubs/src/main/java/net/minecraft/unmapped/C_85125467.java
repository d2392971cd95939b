// Stand-in for the 1.8.9 game's button: position, size, label, active and visible flags; drawing prints the label.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;

public class C_85125467 {
    public final int id;
    public int x;
    /** y */
    public int f_24716782;
    public int width;
    public int height;
    /** label */
    public String f_35112386;
    /** active */
    public boolean f_89460239 = true;
    /** visible */
    public boolean f_59331544 = true;
    protected boolean hovered;

    public C_85125467(int id, int x, int y, int width, int height, String label) {
        this.id = id;
        this.x = x;
        this.f_24716782 = y;
        this.width = width;
        this.height = height;
        this.f_35112386 = label;
    }

    /** Draws the button (when visible) and notes whether the mouse is over it. */
    public void m_43811351(Minecraft client, int mouseX, int mouseY) {
        if (!f_59331544) return;
        hovered = isOver(mouseX, mouseY);
        Host.text(f_89460239 ? "[" + f_35112386 + "]" : "(" + f_35112386 + ")");
        Host.place(x, f_24716782, "[" + f_35112386 + "]");
    }

    /** Whether the mouse was over the button when it was last drawn. */
    public boolean m_26949167() {
        return hovered;
    }

    /** A press at the mouse position: true when it lands on this active, visible button. */
    public boolean pressed(Minecraft client, int mouseX, int mouseY) {
        return f_89460239 && f_59331544 && isOver(mouseX, mouseY);
    }

    protected boolean isOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseY >= f_24716782 && mouseX < x + width && mouseY < f_24716782 + height;
    }
}

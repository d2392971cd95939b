// Stand-in for the 1.8.9 game's slider button: a press sets the value from the mouse position, tells the responder
// and relabels the slider through its formatter.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

public class C_98399068 extends C_85125467 {
    /** Formats the label from (id, name, value). */
    @FunctionalInterface
    public interface Formatter {
        String format(int id, String name, float value);
    }

    private final C_63401380.C_46965160 responder;
    private final String name;
    private final float min;
    private final float max;
    private final Formatter formatter;
    private float position;

    public C_98399068(C_63401380.C_46965160 responder, int id, int x, int y, String name, float min, float max, float value, Formatter formatter) {
        super(id, x, y, 150, 20, name);
        this.responder = responder;
        this.name = name;
        this.min = min;
        this.max = max;
        this.formatter = formatter;
        this.position = (value - min) / (max - min);
        this.f_35112386 = formatter.format(id, name, value);
    }

    /** Sets the width. */
    public void m_85987159(int width) {
        this.width = width;
    }

    public float value() {
        return min + (max - min) * position;
    }

    @Override
    public boolean pressed(Minecraft client, int mouseX, int mouseY) {
        if (!super.pressed(client, mouseX, mouseY)) return false;
        position = Math.clamp((float) (mouseX - (x + 4)) / (width - 8), 0.0F, 1.0F);
        responder.m_46743616(id, value());
        f_35112386 = formatter.format(id, name, value());
        return true;
    }
}

// Stand-in for the 1.8.9 game's screen: buttons, size, text renderer and client; clicks press the button under the
// mouse; Escape closes; drawing prints the buttons' labels. Handlers declare no checked exceptions.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class C_85740840 {
    private static boolean shiftDown;
    private static boolean wheelIgnored;

    /** buttons */
    protected List<C_85125467> f_78519977 = new ArrayList<>();
    /** width, height */
    public int f_05230747;
    public int f_07021018;
    /** text renderer */
    protected TextRenderer f_11884601;
    /** client */
    protected Minecraft f_78495264;

    public C_85740840() {
    }

    /** Sets the client and size, then (re)builds the screen. */
    public void resize(Minecraft client, int width, int height) {
        this.f_78495264 = client;
        this.f_11884601 = client.textRenderer;
        this.f_05230747 = width;
        this.f_07021018 = height;
        this.f_78519977.clear();
        m_41805697();
    }

    /** Builds the widgets. */
    public void m_41805697() {
    }

    /** Draws the buttons. */
    public void m_93956703(int mouseX, int mouseY, float delta) {
        for (C_85125467 button : f_78519977) button.m_43811351(f_78495264, mouseX, mouseY);
    }

    /** A button was pressed. */
    protected void m_30778170(C_85125467 button) {
    }

    /** Mouse pressed: the button under the mouse (left button) is pressed. */
    protected void m_23755539(int mouseX, int mouseY, int button) {
        if (button != 0) return;
        for (C_85125467 b : new ArrayList<>(f_78519977)) {
            if (b.pressed(f_78495264, mouseX, mouseY)) {
                m_30778170(b);
                return;
            }
        }
    }

    /** Mouse dragged. */
    protected void m_52921597(int mouseX, int mouseY, int button, long timeSinceClick) {
    }

    /** Mouse released. */
    protected void m_47537840(int mouseX, int mouseY, int button) {
    }

    /** Key typed: Escape closes the screen. */
    protected void m_29116903(char typed, int keyCode) {
        if (keyCode == 1 && f_78495264 != null) f_78495264.m_52715402(null);
    }

    /** Mouse input of the current event. */
    public void m_29921564() {
    }

    /** Draws the default background. */
    public void m_34695786() {
    }

    /** Fills a rectangle. */
    protected void m_57734177(int left, int top, int right, int bottom, int color) {
    }

    /** Draws a tooltip at the mouse. */
    protected void m_56774112(String text, int x, int y) {
        f_11884601.m_27673420(text, x + 12, y - 12, 0xFFFFFF);
    }

    /** Whether Shift is held. */
    public static boolean m_31868779() {
        return shiftDown;
    }

    /** Whether the wheel is to be ignored now. */
    public static boolean m_74343108() {
        return wheelIgnored;
    }

    /** The start or a test holds or releases Shift. */
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    public static void setWheelIgnored(boolean ignored) {
        wheelIgnored = ignored;
    }

    /** Input as the game hands it on (the handlers themselves are protected). */
    public void click(int mouseX, int mouseY, int button) {
        m_23755539(mouseX, mouseY, button);
        m_47537840(mouseX, mouseY, button);
    }

    /** A button pressed or released at the mouse (the start's mouse lines). */
    public void press(int mouseX, int mouseY, int button) {
        m_23755539(mouseX, mouseY, button);
    }

    public void release(int mouseX, int mouseY, int button) {
        m_47537840(mouseX, mouseY, button);
    }

    /** The wheel turned: the screen's mouse input runs with it as the current event. */
    public void scroll(int wheel) {
        org.lwjgl.input.Mouse.setEventDWheel(wheel);
        m_29921564();
        org.lwjgl.input.Mouse.setEventDWheel(0);
    }

    public void drag(int mouseX, int mouseY, int button) {
        m_52921597(mouseX, mouseY, button, 0L);
    }

    public void type(char typed, int keyCode) {
        m_29116903(typed, keyCode);
    }
}

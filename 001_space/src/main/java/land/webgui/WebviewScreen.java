package land.webgui;

import land.webgui.browser.WebBrowser;
import land.webgui.compat.TextInput;

import net.minecraft.class_10799;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Shows the session's page over the whole window and hands it the mouse and keyboard; Esc closes
 * the page through {@link WebSession#close()}.
 */
public final class WebviewScreen extends class_437 {

    private final WebBrowser browser;

    WebviewScreen(WebBrowser browser) {
        super(class_2561.method_43470("Web page"));
        this.browser = browser;
    }

    @Override
    protected void method_25426() {
        // Paired with TextInput.stop in method_25432.
        TextInput.start(this);
        // Runs again whenever the window changes size; the page is sized in window pixels.
        class_1041 window = field_22787.method_22683();
        browser.resize(window.method_4489(), window.method_4506());
        browser.setFocus(true);
    }

    @Override
    public void method_25432() {
        TextInput.stop(this);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Empty until the page's first frame has painted.
        if (!browser.isTextureReady()) return;
        class_2960 texture = browser.getTextureIdentifier();
        if (texture == null) return;
        g.method_25290(class_10799.field_56883, texture, 0, 0, 0, 0,
                field_22789, field_22790, field_22789, field_22790);
    }

    /** GUI coordinates to page pixels. */
    private int local(double gui) {
        return (int) Math.round(gui * field_22787.method_22683().method_4495());
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // The move goes first, so the page sees the pointer where the press lands.
        browser.sendMouseMove(local(event.comp_4798()), local(event.comp_4799()));
        browser.sendMousePress(local(event.comp_4798()), local(event.comp_4799()), event.method_74245());
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        browser.sendMouseRelease(local(event.comp_4798()), local(event.comp_4799()), event.method_74245());
        return true;
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        browser.sendMouseMove(local(event.comp_4798()), local(event.comp_4799()));
        return true;
    }

    public void method_16014(double x, double y) {
        browser.sendMouseMove(local(x), local(y));
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        browser.sendMouseWheel(local(x), local(y), vertical, (int) horizontal);
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        browser.sendKeyPress(event.comp_4795(), event.comp_4796(), event.comp_4797());
        return true;
    }

    @Override
    public boolean method_16803(class_11908 event) {
        browser.sendKeyRelease(event.comp_4795(), event.comp_4796(), event.comp_4797());
        return true;
    }

    @Override
    public boolean method_25400(class_11905 event) {
        if (event.comp_4793() <= 0xFFFF) browser.sendKeyTyped((char) event.comp_4793(), event.comp_4794());
        return true;
    }

    /** Esc: the page closes and the server is told; the session removes this screen. */
    @Override
    public void method_25419() {
        WebSession.close();
    }
}

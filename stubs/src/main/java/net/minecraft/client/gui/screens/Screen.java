// Stand-in for the game's screen: a title, a size and the hooks a screen overrides; opened through Gui.setScreen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;

    /** As the game's: the client and its font are known from the start, before the screen is first opened. */
    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    /** Sizes the screen and builds it, as the game does when the screen opens or the window resizes. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    /** The window changed size: the screen is built again at the new size. */
    public void resize(int width, int height) { init(width, height); }

    public void tick() {}

    public void removed() {}

    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public boolean canInterruptWithAnotherScreen() { return shouldCloseOnEsc(); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Every screen draws its title here, before the background fill; the game's base screen
        // draws only its background and widgets, and each subclass draws its own title.
        graphics.text(font, title.getString(), width / 2, 15, -1);
        extractBackground(graphics, mouseX, mouseY, delta);
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();

    @Override
    public List<? extends GuiEventListener> children() { return children; }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        children.remove(listener);
        if (getFocused() == listener) setFocused(null);
    }

    public static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    public static final Identifier HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/header_separator.png");
    public static final Identifier FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/footer_separator.png");

    /** Focuses the child when the screen opens. */
    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        setFocused(null);
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /** Escape closes a screen that allows it; Tab moves the focus to the next child; other keys go to the focused child. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (super.keyPressed(event)) return true;
        // Only Tab moves the focus here, in the order children were added, with Shift going back;
        // the game's screen also moves the focus with the arrow keys.
        if (event.isCycleFocus() && !children.isEmpty()) {
            int i = children.indexOf(getFocused());
            int n = children.size();
            setFocused(children.get(Math.floorMod(i + (event.hasShiftDown() ? -1 : 1), n)));
            return true;
        }
        return false;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    public static void extractMenuBackgroundTexture(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, float u, float v, int w, int h) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, 32, 32);
    }
}

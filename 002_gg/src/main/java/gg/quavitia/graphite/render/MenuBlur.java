package gg.quavitia.graphite.render;

/**
 * Blurs the world behind a menu. The blur pass belongs to the Vulkan renderer, whose files stay
 * out of the build (README), so nothing is drawn here.
 */
public final class MenuBlur {

    private static final MenuBlur INSTANCE = new MenuBlur();

    private MenuBlur() {
    }

    public static MenuBlur getInstance() {
        return INSTANCE;
    }

    /** Draws the blur when a world lies behind the menu; without the renderer there is none. */
    public void renderIfNeeded() {
    }
}

// Stand-in for the game's toast list: toasts stay until they ask to hide; each frame draws the visible ones.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(toast);
        shownAt.add(System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast t : toasts) if (type.isInstance(t) && t.getToken().equals(token)) return (T) t;
        return null;
    }

    public void clear() {
        toasts.clear();
        shownAt.clear();
    }

    public List<Toast> visible() { return List.copyOf(toasts); }

    /** Draws every visible toast down the right edge and drops those that asked to hide. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < toasts.size(); i++) {
            Toast t = toasts.get(i);
            long visible = now - shownAt.get(i);
            t.update(this, visible);
            if (t.getWantedVisibility() == Toast.Visibility.HIDE) {
                toasts.remove(i);
                shownAt.remove(i--);
                continue;
            }
            t.extractRenderState(graphics, Minecraft.getInstance().font, visible);
        }
    }
}

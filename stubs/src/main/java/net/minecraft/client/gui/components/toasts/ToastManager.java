// Stand-in for the game's toast list: toasts stay until they ask to hide; each frame draws the visible ones.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();
    /** The 32-pixel slots down the right edge that the shown toasts take, one each. */
    private final java.util.BitSet occupiedSlots = new java.util.BitSet();

    public void addToast(Toast toast) {
        toasts.add(toast);
        shownAt.add(System.currentTimeMillis());
        occupiedSlots.set(toasts.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast t : toasts) if (type.isInstance(t) && t.getToken().equals(token)) return (T) t;
        return null;
    }

    public void clear() {
        toasts.clear();
        shownAt.clear();
        occupiedSlots.clear();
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
                occupiedSlots.clear(toasts.size());
                continue;
            }
            new ToastInstance<>(t, visible).extractRenderState(graphics, graphics.guiWidth());
        }
    }

    /** One shown toast as the game draws it: the toast and how long it has been shown. */
    class ToastInstance<T extends Toast> {
        private final T toast;
        private final long visibleTime;

        ToastInstance(T toast, long visibleTime) {
            this.toast = toast;
            this.visibleTime = visibleTime;
        }

        public void extractRenderState(GuiGraphicsExtractor graphics, int guiWidth) {
            toast.extractRenderState(graphics, Minecraft.getInstance().font, visibleTime);
        }
    }
}

// Stand-in for the Fabric API's screen helpers: the live list of a screen's buttons.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;
import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {}

    /** The screen's widgets that are buttons; adding one adds it to the screen. */
    public static List<class_339> getButtons(class_437 screen) {
        @SuppressWarnings("unchecked") List<Object> children = (List<Object>) (List<?>) screen.method_25396();
        return new AbstractList<>() {
            private List<class_339> view() {
                return children.stream().filter(c -> c instanceof class_339).map(c -> (class_339) c).toList();
            }

            @Override public class_339 get(int i) { return view().get(i); }

            @Override public int size() { return view().size(); }

            @Override public void add(int i, class_339 w) { children.add(w); }

            @Override public class_339 remove(int i) { class_339 w = view().get(i); children.remove(w); return w; }
        };
    }
}

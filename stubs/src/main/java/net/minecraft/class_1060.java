// Stand-in for the texture manager (TextureManager) under intermediary names: textures registered by identifier.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** Registers a texture under an id; a different texture registered there before is closed. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The blocks' atlas, registered from the start. */
    {
        method_4616(class_2960.method_60656("textures/atlas/blocks.png"), new class_1059());
    }

    /** A client tick: the atlases step their animations. */
    public void method_4622() {
        for (class_1044 t : textures.values()) if (t instanceof class_1059 atlas) atlas.method_4612();
    }

    /** The texture registered under an id, or null. */
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }

    /** Removes and closes the texture registered under an id. */
    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }



}

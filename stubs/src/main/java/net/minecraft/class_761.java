// Stand-in for the game class net.minecraft.class_761 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_761 {
    /** Who builds the world's sections: x, y, z of a section to rebuild and whether it is important (Sodium's renderer takes them). */
    public interface Sections { void rebuild(int x, int y, int z, boolean important); }

    public Sections sections = (x, y, z, important) -> { };

    /** A block changed: the sections holding it and its neighbours are marked for rebuilding, important when the change asks for it (flag 8). */
    public void method_8570(class_1937 world, class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        boolean important = (flags & 8) != 0;
        for (int x = (pos.method_10263() - 1) >> 4; x <= (pos.method_10263() + 1) >> 4; x++)
            for (int y = (pos.method_10264() - 1) >> 4; y <= (pos.method_10264() + 1) >> 4; y++)
                for (int z = (pos.method_10260() - 1) >> 4; z <= (pos.method_10260() + 1) >> 4; z++)
                    sections.rebuild(x, y, z, important);
    }
}

// Stand-in for the 1.8.9 game's own video settings screen.
package net.minecraft.unmapped;

public class C_42672517 extends C_85740840 {
    private final C_85740840 parent;
    private final GameOptions options;

    public C_42672517(C_85740840 parent, GameOptions options) {
        this.parent = parent;
        this.options = options;
    }

    public C_85740840 parent() {
        return parent;
    }
}

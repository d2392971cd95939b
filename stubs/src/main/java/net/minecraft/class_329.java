// Stand-in for the in-game HUD (InGameHud) under intermediary names: drawn once a frame.
package net.minecraft;

public class class_329 {
    /** Draws the HUD of the joined player: vignette, hotbar, sidebar scoreboard, chat and (while shown) the player list. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        method_1735(context, mc.field_1724);
        method_1759(context, tickCounter);
        class_269 board = mc.field_1687 == null ? null : mc.field_1687.method_8428();
        class_266 side = board == null ? null : board.method_1189(class_8646.field_45157);
        if (side != null) method_1757(context, side);
        chat.method_75804(context, mc.field_1772, 0, 0, 0, mc.field_1755 instanceof class_408, false);
        method_55804(context, tickCounter);
    }
    /** Whether the player list is shown (besides while its key is held); tests set it. */
    public boolean playerList;
    private final class_355 playerListHud = new class_355();
    private static final class_2960 HOTBAR = class_2960.method_60656("hud/hotbar"), SELECTION = class_2960.method_60656("hud/hotbar_selection");

    /** Draws the player list while it is shown. */
    public void method_55804(class_332 context, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (!playerList && !mc.field_1690.field_1907.method_1434() || mc.field_1687 == null) return;
        playerListHud.method_1919(context, context.method_51421(), mc.field_1687.method_8428(), null);
    }

    /** Draws the vignette around the view (no textures to draw in the stand-in). */
    public void method_1735(class_332 context, class_1297 entity) {
    }

    /** Draws the portal swirl at the given strength (no textures to draw in the stand-in). */
    public void method_1746(class_332 context, float amount) {
    }

    /** Draws the hotbar, then the selection frame over the selected slot. */
    public void method_1759(class_332 context, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        int x = context.method_51421() / 2, y = context.method_51443();
        context.method_52706(class_10799.field_56883, HOTBAR, x - 91, y - 22, 182, 22);
        context.method_52706(class_10799.field_56883, SELECTION, x - 92 + mc.field_1724.method_31548().method_67532() * 20, y - 23, 24, 23);
    }

    /** Draws the sidebar objective: a background, its title, then each shown score's holder and value. */
    public void method_1757(class_332 context, class_266 objective) {
        class_310 mc = class_310.method_1551();
        class_269 board = mc.field_1687.method_8428();
        class_327 font = mc.field_1772;
        int right = context.method_51421() - 1, y = context.method_51443() / 2;
        context.method_25294(right - 100, y - 10, right, y, 0x66000000);
        if (objective.method_1114() != null) context.method_51439(font, objective.method_1114(), right - 100, y - 9, -1, false);
        java.util.Collection<class_9011> scores = board.method_1184(objective);
        for (class_9011 e : scores == null ? java.util.List.<class_9011>of() : scores) {
            if (e.method_55385()) continue;
            class_5250 name = class_268.method_1142(board.method_1164(e.comp_2127()), e.method_55387());
            class_5250 value = e.method_55386(objective.method_55380(class_9025.field_47567));
            y += 9;
            context.method_25294(right - 100, y - 9, right, y, 0x4C000000);
            if (name != null) context.method_51439(font, name, right - 100, y - 8, -1, false);
            if (value != null) context.method_51439(font, value, right - (int) font.method_27525(value), y - 8, -1, false);
        }
    }
    /** The HUD icon of an effect. */
    public static net.minecraft.class_2960 method_71644(class_6880<class_1291> effect) { return class_2960.method_60656("mob_effect/" + effect.comp_349().id()); }
    private final net.minecraft.class_338 chat = new net.minecraft.class_338();
    public net.minecraft.class_338 method_1743() { return chat; }
    private final net.minecraft.class_337 bossBar = new net.minecraft.class_337();
    public net.minecraft.class_337 method_1740() { return bossBar; }

}

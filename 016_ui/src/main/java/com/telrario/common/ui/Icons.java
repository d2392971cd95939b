/*
 * Builds a fixed catalogue of Icon records as static constants when the class initializes, each
 * pairing a sprite Identifier with the size it is drawn at. Three private factories set that size:
 * icon, hint, and button, which reuses icon with a suffixed name, and all of them build
 * identifiers through id. Drawing an Icon goes through GuiSprites, so the version dispatch and
 * Fade handling there apply to every icon.
 */
package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Bundled UI icons: 16x16 sprites under {@code icon/<name>}, 9x11 mouse hints, and
 * {@code _button} variants of the icons.
 */
public final class Icons {
    /**
     * Private, so the class is used only through its constants.
     */
    private Icons() {
    }

    /**
     * A sprite and its drawn size.
     */
    public record Icon(Identifier sprite, int w, int h) {
        /**
         * Draws at the stored size, with x, y as the top-left corner.
         */
        public void draw(Gfx ctx, int x, int y) {
            GuiSprites.blit(ctx, sprite, x, y, w, h);
        }

        /**
         * The colour goes to blitTinted, which passes it through Fade.apply before drawing.
         */
        public void draw(Gfx ctx, int x, int y, int colour) {
            GuiSprites.blitTinted(ctx, sprite, x, y, w, h, colour);
        }

        /**
         * Centres by subtracting half the size using integer division: a 9x11 hint at cx=100,
         * cy=100 gets x=96, y=95 and spans 96..104 by 95..105, exactly centred, while a 16x16 icon
         * gets x=92 and spans 92..107, so eight columns lie left of cx and seven to its right.
         */
        public void drawCentred(Gfx ctx, int cx, int cy) {
            draw(ctx, cx - (w / 2), cy - (h / 2));
        }

        /**
         * The deprecated draws wrap the extractor with ExtractorGfx.of and forward to the Gfx
         * versions above.
         */
        @Deprecated
        public void draw(GuiGraphicsExtractor ctx, int x, int y) {
            draw(ExtractorGfx.of(ctx), x, y);
        }

        @Deprecated
        public void draw(GuiGraphicsExtractor ctx, int x, int y, int colour) {
            draw(ExtractorGfx.of(ctx), x, y, colour);
        }

        @Deprecated
        public void drawCentred(GuiGraphicsExtractor ctx, int cx, int cy) {
            drawCentred(ExtractorGfx.of(ctx), cx, cy);
        }
    }

    /**
     * Mouse hints use hint, so they are 9 wide and 11 tall instead of 16x16.
     */
    public static final Icon MOUSE = hint("mouse");
    public static final Icon MOUSE_LEFT = hint("mouse_left");
    public static final Icon MOUSE_RIGHT = hint("mouse_right");
    public static final Icon MOUSE_MIDDLE = hint("mouse_middle");
    /**
     * Static fields initialize in textual order, but the factories read no static state, so these
     * lines can be reordered freely, except for the aliases below.
     */
    public static final Icon SETTINGS = icon("settings");
    public static final Icon WARNING = icon("warning");
    public static final Icon REFRESH = icon("refresh");
    public static final Icon SAVE = icon("save");
    public static final Icon UNDO = icon("undo");
    public static final Icon SEARCH = icon("search");
    public static final Icon SELECT = icon("select");
    public static final Icon MOVE = icon("move");
    public static final Icon RESIZE = icon("resize");
    public static final Icon ROTATE = icon("rotate");
    public static final Icon ERASER = icon("eraser");
    public static final Icon VIEW_TILES = icon("view_tiles");
    public static final Icon VIEW_LIST = icon("view_list");
    public static final Icon SIDE_PANEL = icon("side_panel");
    public static final Icon PANEL_CLOSE = icon("panel_close");
    public static final Icon PANEL_OPEN = icon("panel_open");
    /**
     * An alias to the same instance, so PANEL_SHOW == PANEL_OPEN is true; it must stay below
     * PANEL_OPEN, because a forward reference by simple name in a static initializer does not
     * compile.
     */
    @Deprecated
    public static final Icon PANEL_SHOW = PANEL_OPEN;
    @Deprecated
    public static final Icon PANEL_HIDE = PANEL_CLOSE;
    public static final Icon REMOVE = icon("remove");
    public static final Icon SWAP = icon("swap");
    public static final Icon LOCATE = icon("locate");
    public static final Icon CHECKBOX = icon("checkbox");
    public static final Icon CHECKBOX_ON = icon("checkbox_on");
    public static final Icon CHECKBOX_MIXED = icon("checkbox_mixed");
    public static final Icon CHECKBOX_LIGHT = icon("checkbox_light");
    public static final Icon CHECKBOX_ON_LIGHT = icon("checkbox_on_light");
    public static final Icon CHECKBOX_MIXED_LIGHT = icon("checkbox_mixed_light");
    public static final Icon TRASH = icon("trash");
    public static final Icon DOWNLOAD = icon("download");
    public static final Icon FOLDER = icon("folder");
    public static final Icon FOLDER_UP = icon("folder_up");
    public static final Icon FAVORITE = icon("favorite");
    public static final Icon FAVORITE_OFF = icon("favorite_off");
    public static final Icon BOOKMARK = icon("bookmark");
    public static final Icon BOOKMARK_OFF = icon("bookmark_off");
    public static final Icon EYE = icon("eye");
    public static final Icon EYE_CLOSED = icon("eye_closed");
    public static final Icon CHECK = icon("check");
    public static final Icon HEART = icon("heart");
    public static final Icon SUN = icon("sun");
    public static final Icon MOON = icon("moon");
    public static final Icon SYSTEM = icon("system");
    public static final Icon LAYERS = icon("layers");
    public static final Icon FILTER = icon("filter");
    public static final Icon COPY = icon("copy");
    public static final Icon LINK = icon("link");
    public static final Icon PEOPLE = icon("people");
    public static final Icon OPEN = icon("open");
    public static final Icon SHARE = icon("share");
    public static final Icon PLUS = icon("plus");
    public static final Icon MINUS = icon("minus");
    public static final Icon INFINITY = icon("infinity");

    /**
     * Button variants: same names with a {@code _button} suffix.
     */
    public static final Icon SETTINGS_BUTTON = button("settings");
    /**
     * Each button constant is a distinct Icon from its base icon, so SAVE and SAVE_BUTTON are not
     * equal even though both are 16x16.
     */
    public static final Icon WARNING_BUTTON = button("warning");
    public static final Icon SAVE_BUTTON = button("save");
    public static final Icon UNDO_BUTTON = button("undo");
    public static final Icon REFRESH_BUTTON = button("refresh");
    public static final Icon SEARCH_BUTTON = button("search");
    public static final Icon SELECT_BUTTON = button("select");
    public static final Icon MOVE_BUTTON = button("move");
    public static final Icon RESIZE_BUTTON = button("resize");
    public static final Icon ROTATE_BUTTON = button("rotate");
    public static final Icon ERASER_BUTTON = button("eraser");
    public static final Icon VIEW_TILES_BUTTON = button("view_tiles");
    public static final Icon VIEW_LIST_BUTTON = button("view_list");
    public static final Icon SIDE_PANEL_BUTTON = button("side_panel");
    public static final Icon PANEL_CLOSE_BUTTON = button("panel_close");
    public static final Icon PANEL_OPEN_BUTTON = button("panel_open");
    /**
     * Same aliasing rule as PANEL_SHOW: same instance, declared after its target.
     */
    @Deprecated
    public static final Icon PANEL_SHOW_BUTTON = PANEL_OPEN_BUTTON;
    @Deprecated
    public static final Icon PANEL_HIDE_BUTTON = PANEL_CLOSE_BUTTON;
    public static final Icon TRASH_BUTTON = button("trash");
    public static final Icon REMOVE_BUTTON = button("remove");
    public static final Icon SWAP_BUTTON = button("swap");
    public static final Icon LOCATE_BUTTON = button("locate");
    public static final Icon CHECKBOX_BUTTON = button("checkbox");
    public static final Icon CHECKBOX_ON_BUTTON = button("checkbox_on");
    public static final Icon CHECKBOX_MIXED_BUTTON = button("checkbox_mixed");
    public static final Icon DOWNLOAD_BUTTON = button("download");
    public static final Icon FOLDER_BUTTON = button("folder");
    public static final Icon FOLDER_UP_BUTTON = button("folder_up");
    public static final Icon FAVORITE_BUTTON = button("favorite");
    public static final Icon FAVORITE_OFF_BUTTON = button("favorite_off");
    public static final Icon BOOKMARK_BUTTON = button("bookmark");
    public static final Icon BOOKMARK_OFF_BUTTON = button("bookmark_off");
    public static final Icon EYE_BUTTON = button("eye");
    public static final Icon EYE_CLOSED_BUTTON = button("eye_closed");
    public static final Icon CHECK_BUTTON = button("check");
    public static final Icon HEART_BUTTON = button("heart");
    public static final Icon SUN_BUTTON = button("sun");
    public static final Icon MOON_BUTTON = button("moon");
    public static final Icon SYSTEM_BUTTON = button("system");
    public static final Icon LAYERS_BUTTON = button("layers");
    public static final Icon FILTER_BUTTON = button("filter");
    public static final Icon COPY_BUTTON = button("copy");
    public static final Icon LINK_BUTTON = button("link");
    public static final Icon PEOPLE_BUTTON = button("people");
    public static final Icon OPEN_BUTTON = button("open");
    public static final Icon SHARE_BUTTON = button("share");
    public static final Icon PLUS_BUTTON = button("plus");
    public static final Icon MINUS_BUTTON = button("minus");
    public static final Icon INFINITY_BUTTON = button("infinity");

    /**
     * Every non-hint icon gets this fixed size, and because button goes through this method,
     * changing it resizes all button variants too.
     */
    private static Icon icon(String name) {
        return new Icon(id(name), 16, 16);
    }

    private static Icon button(String name) {
        // Only the name changes, so the size stays 16x16. For example, button("save") gives
        // telrario_common:icon/save_button.
        return icon(name + "_button");
    }

    /**
     * Only the four mouse constants use this size.
     */
    private static Icon hint(String name) {
        return new Icon(id(name), 9, 11);
    }

    private static Identifier id(String name) {
        // Every icon lives in the telrario_common namespace under icon/. As a GUI sprite,
        // "mouse" resolves to textures/gui/sprites/icon/mouse.png in that namespace.
        return Identifier.fromNamespaceAndPath("telrario_common", "icon/" + name);
    }
}

// Stand-in for the game's render types the code draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType CUTOUT_MOVING_BLOCK = new RenderType("cutout_moving_block");
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block");
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box");
    private static final RenderType LINES = new RenderType("lines");

    private RenderTypes() {}

    public static RenderType cutoutMovingBlock() { return CUTOUT_MOVING_BLOCK; }

    public static RenderType translucentMovingBlock() { return TRANSLUCENT_MOVING_BLOCK; }

    public static RenderType debugQuads() { return DEBUG_QUADS; }

    public static RenderType debugFilledBox() { return DEBUG_FILLED_BOX; }

    public static RenderType lines() { return LINES; }

    /**
     * Each call builds a new type here, where the game's entityTranslucent caches its types by
     * texture.
     */
    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent " + texture, texture); }
}

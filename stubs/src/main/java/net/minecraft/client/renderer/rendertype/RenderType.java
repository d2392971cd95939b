// Stand-in for the game's render type: a named way of drawing vertices (its pipeline and textures).
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    public RenderType(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}

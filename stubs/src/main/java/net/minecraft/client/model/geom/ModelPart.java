// Stand-in for the game's model part: a pose offset and child parts (no cubes are drawn here).
package net.minecraft.client.model.geom;

import java.util.Map;

public class ModelPart {
    public float x, y, z;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this.children = children; }

    public ModelPart getChild(String name) { return children.get(name); }
}

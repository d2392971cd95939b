// Stand-in for the game's shader defines: named values and bare flags a pipeline's shaders are compiled with.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Set;

public record ShaderDefines(Map<String, String> values, Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Map.of(), Set.of());
}

package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;

/**
 * Adds up the dyes and glow ink sacs that the sign texts of a schematic
 * need.
 */
public final class SignMaterials {
    private static final String DEFAULT_COLOR = "black";

    private SignMaterials() {
    }

    /**
     * Additional materials of all signs in a schematic, e.g.
     * minecraft:red_dye, minecraft:glow_ink_sac, from the same desired faces
     * as the sign text comparison.
     */
    public static Map<String, Integer> extras(Schematic schematic, RegistryAccess registries) {
        Map<String, Integer> result = new HashMap<>();
        for (BlockEntityData blockEntity : schematic.blockEntities()) {
            SignTextDiff.Face[] faces = SignTextDiff.desired(schematic, blockEntity.x(), blockEntity.y(), blockEntity.z(), registries);
            // Positions that give no faces, and null faces below, add nothing.
            if (faces == null) continue;
            for (SignTextDiff.Face face : faces) {
                if (face == null) continue;
                // Each face with a colour other than black needs one dye. A face without a colour
                // needs none.
                if (face.color() != null && !face.color().equals(DEFAULT_COLOR)) {
                    result.merge("minecraft:" + face.color() + "_dye", 1, Integer::sum);
                }
                // Glowing text needs one glow ink sac per face, whatever its colour.
                if (face.glowing()) result.merge("minecraft:glow_ink_sac", 1, Integer::sum);
            }
        }
        return result;
    }
}

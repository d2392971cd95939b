package com.telrario.common.onboarding.scene;

import java.util.List;

/**
 * Extra box and line geometry drawn on top of the scene.
 */
public record SceneShapes(List<SceneBox> boxes, List<SceneLine> lines) {

    /** Face bitmask with all six faces set. */
    public static final int ALL_FACES = 0x3F;

    public static final SceneShapes NONE = new SceneShapes(List.of(), List.of());

    /**
     * Both renderers skip the shape pass entirely when this is true.
     */
    public boolean isEmpty() {
        return boxes.isEmpty() && lines.isEmpty();
    }
}

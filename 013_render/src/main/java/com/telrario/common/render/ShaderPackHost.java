/*
 * Reports whether a shader pack draws the world; worldDepthToMain() defaults to false.
 */
package com.telrario.common.render;

public interface ShaderPackHost {
    boolean drawsWorld();

    default boolean worldDepthToMain() {
        return false;
    }
}

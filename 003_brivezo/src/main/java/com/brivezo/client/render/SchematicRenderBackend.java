package com.brivezo.client.render;

/**
 * A render backend: registers the mod's world overlays and hooks its renderers into the world
 * render stages when the client starts.
 */
public interface SchematicRenderBackend {

    void init();
}

/*
 * Checks the menu preview camera, whose state sits in static members of SchematicPreview, through
 * one run of reset, orbit, pan, zoom in, zoom out and reset again.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class SchematicPreviewTest {

    @Test
    @DisplayName("BA-J4: the menu preview orbits, pans and zooms within its limits, and resets")
    void camera() {
        // The camera state is static and shared, so it is reset first to start from the default
        // pitch 25 and zoom 1 that the closing asserts expect.
        SchematicPreview.resetView();
        SchematicPreview.orbit(10, 200);
        assertEquals(-25f, SchematicPreview.yaw());
        // A pitch step of 200 from 25 would reach 225, so the assert shows pitch is held at its 89
        // limit.
        assertEquals(89f, SchematicPreview.pitch());
        SchematicPreview.pan(4, -2);
        assertEquals(4f, SchematicPreview.panX());
        assertEquals(-2f, SchematicPreview.panY());
        SchematicPreview.zoom(1);
        assertEquals(1.15f, SchematicPreview.zoomLevel(), 1e-6);
        for (int i = 0; i < 40; i++) SchematicPreview.zoom(-1);
        // Forty steps out go well past the bottom limit, and zoom stops at the 0.2 floor.
        assertEquals(0.2f, SchematicPreview.zoomLevel(), 1e-6);
        SchematicPreview.resetView();
        assertEquals(25f, SchematicPreview.pitch());
        assertEquals(1f, SchematicPreview.zoomLevel());
        assertEquals(0f, SchematicPreview.panX());
    }
}

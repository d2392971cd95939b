package com.brivezo.client.render;

import com.brivezo.schematic.model.Schematic;

/**
 * The menu's 3D preview: which schematic it shows and its camera (orbit, pan, zoom). The schematic
 * is set from a decode thread, so the fields are volatile.
 */
public final class SchematicPreview {

    private static final float YAW = -35f, PITCH = 25f, ZOOM = 1f;

    private static volatile Schematic schematic;
    private static volatile boolean active;
    private static volatile float yaw = YAW, pitch = PITCH, zoom = ZOOM, panX, panY;

    private SchematicPreview() {}

    /** Shows this schematic; null clears the preview. */
    public static void show(Schematic s) {
        schematic = s;
    }

    public static void hide() {
        schematic = null;
        active = false;
    }

    public static Schematic currentSchematic() {
        return schematic;
    }

    public static void setActive(boolean on) {
        active = on;
    }

    /** Back to the default camera: yaw -35, pitch 25, zoom 1, no pan. */
    public static void resetView() {
        yaw = YAW;
        pitch = PITCH;
        zoom = ZOOM;
        panX = 0f;
        panY = 0f;
    }

    public static float yaw() { return yaw; }
    public static float pitch() { return pitch; }
    public static float zoomLevel() { return zoom; }
    public static float panX() { return panX; }
    public static float panY() { return panY; }

    /** Moves the view by the mouse movement. */
    public static void pan(double dx, double dy) {
        panX += (float) dx;
        panY += (float) dy;
    }

    /** Turns the view by degrees; yaw is unbounded, pitch is held within ±89. */
    public static void orbit(double dYaw, double dPitch) {
        yaw += (float) dYaw;
        pitch = (float) Math.max(-89.0, Math.min(89.0, pitch + dPitch));
    }

    /** Each wheel step multiplies or divides the zoom by 1.15, within 0.2..16. */
    public static void zoom(double wheel) {
        zoom = (float) Math.max(0.2, Math.min(16.0, zoom * (wheel > 0 ? 1.15 : 1.0 / 1.15)));
    }
}

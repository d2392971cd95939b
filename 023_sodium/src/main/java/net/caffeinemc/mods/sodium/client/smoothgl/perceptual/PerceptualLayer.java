package net.caffeinemc.mods.sodium.client.smoothgl.perceptual;

/**
 * Shared state of the perceptual layer: the reprojection switch (flipped by the kill switch) and the
 * camera state fed by high-poll mouse input.
 */
public final class PerceptualLayer {

    /** Whether late-frame reprojection runs; the F6 kill switch flips it. */
    public static boolean reprojectionEnabled = true;

    private static final CameraState CAMERA_STATE = new CameraState();

    private PerceptualLayer() {
    }

    public static CameraState cameraState() {
        return CAMERA_STATE;
    }
}

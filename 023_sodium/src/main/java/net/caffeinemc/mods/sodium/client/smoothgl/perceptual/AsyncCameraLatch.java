package net.caffeinemc.mods.sodium.client.smoothgl.perceptual;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;

/**
 * Latches the camera at the start of world rendering and, just before the frame is shown, warps the
 * finished image by how far the camera turned and moved since ({@link ReprojectionShader}).
 */
public final class AsyncCameraLatch {

    private static final AsyncCameraLatch INSTANCE = new AsyncCameraLatch();

    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f lastWarp = new Matrix4f();
    private float yaw, pitch;
    private double x, y, z;
    private int fov;
    private boolean captured;
    private ReprojectionShader shader;
    private boolean shaderFailed;

    public static AsyncCameraLatch getInstance() {
        return INSTANCE;
    }

    /** Start of world rendering: the matrices and camera the frame is drawn with. */
    public synchronized void captureRenderStart(Matrix4f projection, Matrix4f modelView, float yaw, float pitch,
                                                double x, double y, double z, int fov) {
        this.projection.set(projection);
        this.yaw = yaw;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.fov = fov;
        this.captured = true;
    }

    /** End of the frame: reprojects it to the camera of now, if enabled and a start was captured. */
    public synchronized void captureRenderEndAndReproject() {
        if (!this.captured || !PerceptualLayer.reprojectionEnabled) return;
        this.captured = false;
        CameraState now = PerceptualLayer.cameraState();
        computeWarp(now.yaw(), now.pitch(), now.x(), now.y(), now.z(), this.lastWarp);
        ReprojectionShader s = shader();
        if (s != null) s.reproject(this.lastWarp);
    }

    /**
     * The clip-space warp from the latched camera to the given one: back from clip to view space,
     * out of the latched rotation, across the position change, into the new rotation and projection.
     */
    Matrix4f computeWarp(float yawNow, float pitchNow, double xNow, double yNow, double zNow, Matrix4f dest) {
        Matrix4f rotStart = rotation(this.yaw, this.pitch);
        Matrix4f rotNow = rotation(yawNow, pitchNow);
        return dest.set(this.projection)
            .mul(rotNow)
            .translate((float) (this.x - xNow), (float) (this.y - yNow), (float) (this.z - zNow))
            .mul(rotStart.transpose())
            .mul(new Matrix4f(this.projection).invert());
    }

    private static Matrix4f rotation(float yaw, float pitch) {
        return new Matrix4f()
            .rotateX((float) Math.toRadians(pitch))
            .rotateY((float) Math.toRadians(yaw + 180.0f));
    }

    /** The warp of the last reprojected frame. */
    public synchronized Matrix4f getLastWarp() {
        return new Matrix4f(this.lastWarp);
    }

    public synchronized int getCapturedFov() {
        return this.fov;
    }

    /** The shader is made on first use; without a GL context it cannot be, and reprojection only computes the warp. */
    private ReprojectionShader shader() {
        if (this.shader == null && !this.shaderFailed) {
            try {
                GL.getCapabilities(); // throws when no context is current on this thread
                this.shader = new ReprojectionShader();
            } catch (RuntimeException | LinkageError e) {
                this.shaderFailed = true;
                System.out.println("[SmoothGL] reprojection shader unavailable: " + e);
            }
        }
        return this.shader;
    }
}

/*
 * Draws the color texture of the framebuffer returned by method_1522 onto the default framebuffer,
 * moving each pixel by a caller-supplied matrix so an earlier frame can be re-aimed toward a newer
 * view. The constructor compiles a fixed GLSL 330 program and creates an empty vertex array.
 * reproject saves the GL state it touches, draws one full-screen triangle with that program, and
 * then restores that state. All GL calls need a current context on the calling thread. close frees
 * the program, the vertex array and the native matrix buffer, after which reproject does nothing.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.perceptual;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class ReprojectionShader implements AutoCloseable {

    /**
     * Builds a full-screen triangle from gl_VertexID alone, with no vertex buffers: vertices 0, 1
     * and 2 get vUv (0,0), (2,0) and (0,2), so positions (-1,-1), (3,-1) and (-1,3) cover the
     * whole viewport and vUv runs from 0 to 1 across the visible part.
     */
    private static final String VSH = """
            #version 330 core
            out vec2 vUv;
            void main() {
                vUv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(vUv * 2.0 - 1.0, 0.0, 1.0);
            }
            """;

    /**
     * Rebuilds each pixel's clip position from its UV and its depth (mapped from 0..1 to -1..1),
     * applies uReprojectionMatrix, divides by w and maps back to UV to fetch the color; with an
     * identity matrix, vUv (0.25,0.75) at any depth maps back to (0.25,0.75), so the image is
     * unchanged.
     */
    private static final String FSH = """
            #version 330 core
            in vec2 vUv;
            out vec4 fragColor;
            uniform sampler2D uColor;
            uniform sampler2D uDepth;
            uniform mat4 uReprojectionMatrix;
            void main() {
                float depth = texture(uDepth, vUv).r;
                vec4 clip = vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
                vec4 reprojected = uReprojectionMatrix * clip;
                vec2 newUv = (reprojected.xy / reprojected.w) * 0.5 + 0.5;
                // Clamp-edge fallback: extrapolate from old frame instead of black borders.
                newUv = clamp(newUv, vec2(0.001), vec2(0.999));
                fragColor = texture(uColor, newUv);
            }
            """;

    private int shaderProgram;
    private int vao;
    private int uColorLoc;
    private int uDepthLoc;
    private int uMatrixLoc;

    /**
     * Off-heap buffer for one 4x4 matrix, reused on each call; it is not garbage collected, so
     * every path that abandons this object must free it.
     */
    private final FloatBuffer matrixBuf = MemoryUtil.memAllocFloat(16);

    private boolean closed = false;

    public ReprojectionShader() {
        try {
            // Only compileAndLink is guarded: if it throws, no instance is returned for close to
            // be called on, so the buffer allocated by the field initializer must be freed here.
            this.shaderProgram = compileAndLink();
        } catch (RuntimeException e) {
            MemoryUtil.memFree(matrixBuf);
            throw e;
        }
        // The core profile needs a bound vertex array to draw even when no attributes are read, so
        // an empty one is kept for the object's whole lifetime.
        this.vao = GL30.glGenVertexArrays();
        this.uColorLoc = GL20.glGetUniformLocation(shaderProgram, "uColor");
        this.uDepthLoc = GL20.glGetUniformLocation(shaderProgram, "uDepth");
        this.uMatrixLoc = GL20.glGetUniformLocation(shaderProgram, "uReprojectionMatrix");
    }

    private static int compileAndLink() {
        int vs = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        GL20.glShaderSource(vs, VSH);
        GL20.glCompileShader(vs);
        checkShader(vs, "vertex");

        int fs = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
        GL20.glShaderSource(fs, FSH);
        GL20.glCompileShader(fs);
        try {
            checkShader(fs, "fragment");
        } catch (RuntimeException e) {
            // checkShader has already deleted the failing fragment shader, so only the vertex
            // shader is left to delete before rethrowing.
            GL20.glDeleteShader(vs);
            throw e;
        }

        int prog = GL20.glCreateProgram();
        GL20.glAttachShader(prog, vs);
        GL20.glAttachShader(prog, fs);
        GL20.glLinkProgram(prog);

        if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(prog);
            GL20.glDeleteProgram(prog);
            GL20.glDeleteShader(vs);
            GL20.glDeleteShader(fs);
            throw new RuntimeException("Reprojection program link failed: " + log);
        }

        // Deleting the shaders after a successful link only flags them; GL keeps them while they
        // are attached and frees them with the program, which stays usable.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        return prog;
    }

    private static void checkShader(int shader, String kind) {
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new RuntimeException(kind + " shader compile failed: " + log);
        }
    }

    public void reproject(Matrix4f warpMatrix) {
        // After close the program and the buffer are gone, so every later call returns here
        // without drawing.
        if (closed) return;

        class_310 mc = class_310.method_1551();
        class_276 fb = mc.method_1522();
        if (fb == null) return;

        int colorTex = fb.method_30277();
        int depthTex = fb.method_30278();
        // A texture name of 0 means there is nothing to sample, so the draw is skipped.
        if (colorTex == 0 || depthTex == 0) return;

        // Everything changed below is recorded first, so the caller's rendering continues with its
        // own program, texture units, vertex array, capabilities and framebuffers; unit 1 is left
        // active after these queries, and the saved active unit is restored at the end.
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        int prevTex1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        boolean prevDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int prevDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

        // Binding 0 to GL_FRAMEBUFFER sets both the draw and read targets, so output goes to the
        // default framebuffer; both targets are restored separately afterwards.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        GlStateManager._disableBlend();
        GlStateManager._disableDepthTest();
        GlStateManager._disableCull();

        GL20.glUseProgram(shaderProgram);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTex);
        // Clamp wrapping and linear filtering are set on the color texture object itself and
        // remain after the call; together with the shader's 0.001..0.999 clamp, samples pushed
        // past the border repeat the edge pixels.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL20.glUniform1i(uColorLoc, 0);

        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        // Nearest filtering keeps each depth sample a stored value, since averaging depths across
        // an object edge would give a position that belongs to neither surface.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL20.glUniform1i(uDepthLoc, 1);

        // JOML's get writes the 16 column-major floats starting at the buffer's position without
        // moving it, so clear resets the position to 0, and the upload passes false for transpose.
        matrixBuf.clear();
        warpMatrix.get(matrixBuf);
        GL20.glUniformMatrix4fv(uMatrixLoc, false, matrixBuf);

        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        GL30.glBindVertexArray(prevVao);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex1);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex0);
        GL13.glActiveTexture(prevActiveTex);
        GL20.glUseProgram(prevProgram);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);

        // Only capabilities that were on are re-enabled; the others were off before and stay
        // disabled by the calls above, so each ends in its original state.
        if (prevDepth) GlStateManager._enableDepthTest();
        if (prevBlend) GlStateManager._enableBlend();
        if (prevCull)  GlStateManager._enableCull();
    }

    @Override
    public void close() {
        // The closed flag makes repeated calls harmless and keeps matrixBuf from being freed
        // twice.
        if (closed) return;
        if (vao != 0) {
            GL30.glDeleteVertexArrays(vao);
            vao = 0;
        }
        if (shaderProgram != 0) {
            GL20.glDeleteProgram(shaderProgram);
            shaderProgram = 0;
        }
        MemoryUtil.memFree(matrixBuf);
        closed = true;
    }
}

package com.telrario.common.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.compat.IrisShim;
import com.telrario.common.render.compat.RenderPasses;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * The overlay contract every subsystem holds against: after-level draws,
 * post-composite draws, mutes, profilers, the shader pack host, the main camera
 * and render target, and one-time logging of a failing source so it never ends
 * the rest.
 *
 * <p>
 * The after-level draws run once per frame, see {@link #afterPack()}.
 */
public final class WorldRender {

	private WorldRender() {
	}

	/** One frame's pass, camera position, view rotation and frustum. */
	public record Frame(Object pass, Vec3 cam, Matrix4fc viewRotation, Frustum frustum) {

		/** The view rotation scaled by 0.996, pulling geometry toward the eye. */
		public Matrix4f view() {
			// Scaling after the rotation shrinks camera-relative positions: a point 10 blocks away
			// lands at 9.96. 0.996 is 1 - EYE_PULL. This allocates a new matrix and leaves
			// viewRotation unchanged.
			return new Matrix4f().scale(0.996F).mul(viewRotation);
		}
	}

	/**
	 * Keyed by owner, so each owner holds at most one after-level draw, one mute and one profiler.
	 */
	private static final Map<String, Runnable> AFTER_LEVEL = new ConcurrentHashMap<>();
	private static final Map<String, BooleanSupplier> MUTES = new ConcurrentHashMap<>();
	private static final Map<String, RenderProfiler> PROFILERS = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so activePostDraws can iterate while postDraw adds.
	 */
	private static final List<PostDraw> POST = new CopyOnWriteArrayList<>();
	private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
	private static boolean registered;

	/** The toward-the-eye pull a host reaches a line with, so it never z-fights its face. */
	public static final float EYE_PULL = 0.004F;

	/**
	 * True once the after-level draws ran this frame, so the end of the level must
	 * not run them a second time.
	 */
	private static boolean drawnAfterPack;

	/**
	 * Register a callback run with the after-level draws each frame. Last write
	 * replaces.
	 *
	 * @param owner
	 *            the registering owner
	 * @param draw
	 *            the callback invoked each frame
	 */
	public static void afterLevel(String owner, Runnable draw) {
		register();
		AFTER_LEVEL.put(owner, draw);
	}

	/**
	 * Register a kill switch for everything an owner draws: true to mute and draw
	 * nothing. Registering replaces any earlier predicate for the owner.
	 *
	 * @param owner
	 *            the subsystem
	 * @param muted
	 *            true to mute the owner
	 */
	public static void mute(String owner, BooleanSupplier muted) {
		MUTES.put(owner, muted);
	}

	/**
	 * Register a subsystem's profiler so its gauges and timings are reported. A
	 * registration replaces rather than accumulating.
	 *
	 * @param owner
	 *            the subsystem
	 * @param profiler
	 *            its profiler
	 */
	public static void profiler(String owner, RenderProfiler profiler) {
		PROFILERS.put(owner, profiler);
	}

	/**
	 * Install (or replace) an owner's shader pack host.
	 *
	 * @param owner
	 *            the owner id
	 * @param host
	 *            the host
	 */
	public static void shaderPackHost(String owner, ShaderPackHost host) {
		register();
		IrisShim.host(owner, host);
	}

	public static void packFinished() {
		// The flag is set before drawing, so endOfLevel does not run the draws again this frame.
		if (!drawnAfterPack && IrisShim.hostDraws()) {
			drawnAfterPack = true;
			afterPack();
		}
	}

	/**
	 * Drop everything an owner registered: its host, after-level draw, mute,
	 * profiler, lines and boxes.
	 *
	 * @param owner
	 *            the owner id
	 */
	public static void release(String owner) {
		// Post draws are not keyed by owner and stay registered. The once-per-owner failure log is
		// not reset either.
		IrisShim.host(owner, null);
		AFTER_LEVEL.remove(owner);
		MUTES.remove(owner);
		PROFILERS.remove(owner);
		WorldLines.clear(owner);
		WorldBoxes.clear(owner);
	}

	/**
	 * A custom draw into a post/composite pass. {@link #active()} decides whether
	 * it takes part this frame.
	 */
	public interface PostDraw {

		/** Whether the draw takes part this frame. */
		boolean active();

		/** Collect this frame's work before drawing. Default does nothing. */
		default void prepare(Frame frame) {
		}

		/** Record the draw for the frame. */
		void draw(Frame frame);
	}

	/**
	 * Register a post-composite draw; a draw already registered is not added again.
	 */
	public static void postDraw(PostDraw draw) {
		register();

		// Duplicates are judged by equals.
		if (!POST.contains(draw)) {
			POST.add(draw);
		}
	}

	/**
	 * Wire every stage callback, once per process.
	 */
	public static synchronized void register() {
		// The flag is set before wiring and the method is synchronized, so the listeners are added
		// once per process even when registrations race.
		if (registered) {
			return;
		}
		registered = true;

		// The frame's beginning: reset the per-frame state and capture the frame.
		WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS, frame -> {
			// Reset first, so every frame starts with the after-level draws not yet run.
			IrisShim.beginFrame();
			drawnAfterPack = false;
			WorldOverlay.capture(frame);
		});

		WorldStages.on(WorldStages.Stage.BEFORE_TRANSLUCENT, frame -> WorldOverlay.captureProjection());
		WorldStages.on(WorldStages.Stage.AFTER_SOLID_FEATURES, frame -> {
			// Only when a render pass is live.
			if (RenderPasses.get() != null) {
				WorldOverlay.captureProjection();
			}
		});

		WorldStages.on(WorldStages.Stage.BEFORE_GIZMOS, frame -> {
			// Zero when no profiler is enabled, which makes time a no-op.
			long t = startTimer();
			GizmoBoxes.draw(frame.levelRenderer());
			time("render.gizmo.outlines", t);
		});
	}

	/** Draw the overlays that belong after the world. */
	public static void afterWorld() {
		WorldOverlay.drawAfterWorld();
	}

	/**
	 * Called once the level is rendered; keeps the world depth when the pack draws
	 * through its own composite.
	 */
	public static void levelRendered() {
		if (IrisShim.vitrailDraws()) {
			WorldOverlay.keepWorldDepth();
		}
	}

	/**
	 * Called before the HUD; when the pack draws through its own composite, the
	 * after-level draws run here and the end of the level stands down.
	 */
	public static void beforeHud() {
		if (!IrisShim.vitrailDraws()) {
			return;
		}
		// Set first, so an endOfLevel later this frame skips the draws.
		drawnAfterPack = true;
		afterPack();
	}

	public static void endOfLevel() {
		// Runs the after-level draws unless they already ran this frame; the flag
		// is reset either way.
		boolean drawn = drawnAfterPack;
		drawnAfterPack = false;

		if (drawn) {
			return;
		}
		afterPack();
	}

	/** TelraRio's own after-level overlay first, then every registered after-level draw. */
	private static void afterPack() {
		WorldOverlay.drawAfterLevel();

		if (AFTER_LEVEL.isEmpty()) {
			return;
		}

		// A copy, so a draw may register or clear without disturbing the walk.
		for (String owner : List.copyOf(AFTER_LEVEL.keySet())) {
			Runnable draw = AFTER_LEVEL.get(owner);
			// Null when the owner was removed after the key copy was taken.
			if (draw == null) {
				continue;
			}
			try {
				draw.run();
			} catch (Throwable t) {
				// Logged once per owner. The remaining draws still run.
				failed(owner, "after-level draw", t);
			}
		}
	}

	/** The per-frame gizmo collection for a level renderer. */
	public static Gizmos.TemporaryCollection perFrameGizmos(LevelRenderer levelRenderer) {
		return GizmoBoxes.perFrameGizmos(levelRenderer);
	}

	/** First method available of any from these names. */
	private static MethodHandle firstOf(Class<?> owner, MethodType type, String... names) {
		for (String name : names) {
			try {
				// publicLookup finds only public members. The first name found wins, and later
				// names are not tried.
				return MethodHandles.publicLookup().findVirtual(owner, name, type);
			} catch (ReflectiveOperationException e) {
				// try the next name
			}
		}

		return null;
	}

	// The getter names differ across the supported versions.
	private static final MethodHandle MAIN_CAMERA = firstOf(GameRenderer.class, MethodType.methodType(Camera.class), "mainCamera", "getMainCamera");
	private static final MethodHandle MAIN_TARGET_ON_RENDERER = firstOf(GameRenderer.class, MethodType.methodType(RenderTarget.class), "mainRenderTarget");
	/**
	 * Must stay below MAIN_TARGET_ON_RENDERER, because static fields initialize in text order and
	 * this reads it. It is looked up only when the renderer lacks the getter, so at most one of
	 * the two is non-null.
	 */
	private static final MethodHandle MAIN_TARGET_ON_MINECRAFT = MAIN_TARGET_ON_RENDERER != null ? null : firstOf(Minecraft.class, MethodType.methodType(RenderTarget.class), "getMainRenderTarget");

	/** The live main camera, resolved by whichever getter name this version has. */
	public static Camera camera() {
		try {
			// If no getter name resolved, MAIN_CAMERA is null and this throws
			// NullPointerException.
			return (Camera) MAIN_CAMERA.invoke(Minecraft.getInstance().gameRenderer);
		} catch (RuntimeException | Error e) {
			// Unchecked throwables pass through unchanged. Only checked ones from invoke are
			// wrapped.
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	/** The live main render target, from the game renderer or else from Minecraft. */
	public static RenderTarget mainTarget() {
		try {
			Minecraft mc = Minecraft.getInstance();
			// With neither getter found, the Minecraft handle is null and this throws
			// NullPointerException.
			return MAIN_TARGET_ON_RENDERER != null ? (RenderTarget) MAIN_TARGET_ON_RENDERER.invoke(mc.gameRenderer)
					: (RenderTarget) MAIN_TARGET_ON_MINECRAFT.invoke(mc);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	static List<PostDraw> activePostDraws() {
		if (POST.isEmpty()) {
			return List.of();
		}

		List<PostDraw> out = new ArrayList<>(POST.size());

		for (PostDraw draw : POST) {
			try {
				if (draw.active()) {
					out.add(draw);
				}
			} catch (Throwable t) {
				// Every draw shares the owner key "post-composite", so only the first failing
				// check is logged. A draw whose check throws sits out this frame only.
				failed("post-composite", "draw check", t);
			}
		}

		return out;
	}

	/**
	 * Whether an owner is muted right now.
	 */
	public static boolean muted(String owner) {
		BooleanSupplier mute = MUTES.get(owner);

		if (mute == null) {
			return false;
		}

		try {
			return mute.getAsBoolean();
		} catch (Throwable t) {
			failed(owner, "mute check", t);
			// A failing mute check does not mute the owner.
			return false;
		}
	}

	/** True while any profiler is enabled. */
	public static boolean profiling() {
		for (RenderProfiler profiler : PROFILERS.values()) {
			if (profiler.enabled()) {
				return true;
			}
		}

		return false;
	}

	/** Report a gauge to every enabled profiler. */
	public static void gauge(String name, long value) {
		for (RenderProfiler profiler : PROFILERS.values()) {
			if (profiler.enabled()) {
				profiler.gauge(name, value);
			}
		}
	}

	/** Report a timing measured from a {@link #startTimer()} value; a zero value, profiling off at the start, measures nothing. */
	public static void time(String name, long t0) {
		// A profiler enabled after startTimer returned zero still records nothing.
		if (t0 == 0) {
			return;
		}

		long dt = System.nanoTime() - t0;

		for (RenderProfiler profiler : PROFILERS.values()) {
			if (profiler.enabled()) {
				profiler.time(name, dt);
			}
		}
	}

	/**
	 * Start a timing measurement; zero when no profiler is enabled.
	 */
	public static long startTimer() {
		return profiling() ? System.nanoTime() : 0L;
	}

	/** Log a failing source once per owner and step. */
	public static void failed(String owner, String what, Throwable t) {
		// Set.add is true only the first time, so each owner/step pair logs once per process.
		// release does not clear it.
		if (FAILED.add(owner + "/" + what)) {
			TelraRioCommon.LOGGER.error("{} of {} failed; skipped each frame it fails", what, owner, t);
		}
	}
}

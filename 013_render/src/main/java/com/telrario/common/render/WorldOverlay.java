/*
 * WorldRender calls these steps at fixed points of a frame (capture at the frame's first stage,
 * captureProjection before translucents and after solid features, drawAfterLevel once per frame,
 * drawAfterWorld and keepWorldDepth late), and each one forwards to a static method whose handle
 * is resolved once when this class loads.
 */
package com.telrario.common.render;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

/**
 * Forwards the world overlay steps to the version-specific implementation,
 * looked up by name. A step the version lacks is skipped; a failing step is
 * logged.
 */
final class WorldOverlay {

	private static final String BASE = "com.telrario.common.render.WorldOverlay";

	// Nullable: a handle is absent when the version lacks the method.
	private static final MethodHandle CAPTURE = Versioned.staticMethod(BASE, true, "capture",
			MethodType.methodType(void.class, LevelFrame.class));

	private static final MethodHandle CAPTURE_PROJECTION = Versioned.staticMethod(BASE, true, "captureProjection",
			MethodType.methodType(void.class));

	private static final MethodHandle DRAW_AFTER_LEVEL = Versioned.staticMethod(BASE, true, "drawAfterLevel",
			MethodType.methodType(void.class));

	private static final MethodHandle DRAW_AFTER_WORLD = Versioned.staticMethod(BASE, true, "drawAfterWorld",
			MethodType.methodType(void.class));

	private static final MethodHandle KEEP_WORLD_DEPTH = Versioned.staticMethod(BASE, true, "keepWorldDepth",
			MethodType.methodType(void.class));

	private WorldOverlay() {
	}

	/**
	 * Kept apart from invoke because this handle takes the frame; a no-argument call would not
	 * match its type.
	 */
	static void capture(LevelFrame frame) {
		if (CAPTURE == null) {
			return;
		}
		try {
			CAPTURE.invoke(frame);
		} catch (Throwable t) {
			warn("capture", t);
		}
	}

	static void captureProjection() {
		invoke(CAPTURE_PROJECTION, "captureProjection");
	}

	static void drawAfterLevel() {
		invoke(DRAW_AFTER_LEVEL, "drawAfterLevel");
	}

	static void drawAfterWorld() {
		invoke(DRAW_AFTER_WORLD, "drawAfterWorld");
	}

	static void keepWorldDepth() {
		invoke(KEEP_WORLD_DEPTH, "keepWorldDepth");
	}

	/**
	 * Catches Throwable, Errors included, so a failing step cannot end the frame; unlike
	 * WorldRender.failed, it logs every failure, each frame it happens.
	 */
	private static void invoke(MethodHandle handle, String name) {
		if (handle == null) {
			return;
		}
		try {
			handle.invoke();
		} catch (Throwable t) {
			warn(name, t);
		}
	}

	private static void warn(String name, Throwable t) {
		TelraRioCommon.LOGGER.warn("world overlay {} failed", name, t);
	}
}

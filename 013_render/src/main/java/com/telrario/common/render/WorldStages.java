package com.telrario.common.render;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The stages of one world frame that listeners can hear. {@link #fire} is the
 * loader-independent body; each loader's glue calls it from its own events.
 */
public final class WorldStages {

	/** The stages of one frame. */
	public enum Stage {
		/** The frame's first stage. */
		COLLECT_SUBMITS,
		/** Before translucent rendering. */
		BEFORE_TRANSLUCENT,
		/** After the solid features. */
		AFTER_SOLID_FEATURES,
		/** Before the gizmos. */
		BEFORE_GIZMOS
	}

	/**
	 * The loader glue classes, tried in order; the first that loads is installed.
	 * Loaded by name, so a loader's classes only load on their own loader.
	 */
	private static final String[] GLUE = {"com.telrario.common.render.fabric.FabricStages", "com.telrario.common.render.neoforge.NeoForgeStages"};

	/**
	 * Every stage gets its list up front and the map never changes afterward, so get never returns
	 * null. The lists are copy-on-write, so a listener added during fire is heard from the next
	 * fire on.
	 */
	private static final Map<Stage, List<Consumer<LevelFrame>>> LISTENERS = new EnumMap<>(Stage.class);
	static {
		for (Stage stage : Stage.values()) {
			LISTENERS.put(stage, new CopyOnWriteArrayList<>());
		}
	}

	private static boolean installed;

	private WorldStages() {
	}

	/** Hear one stage; listeners hear a stage in registration order. */
	public static void on(Stage stage, Consumer<LevelFrame> listener) {
		install();
		LISTENERS.get(stage).add(listener);
	}

	/** Deliver a stage to its listeners. */
	public static void fire(Stage stage, LevelFrame frame) {
		for (Consumer<LevelFrame> listener : LISTENERS.get(stage)) {
			listener.accept(frame);
		}
	}

	/** Install this loader's glue once; every registration runs it first. */
	static synchronized void install() {
		if (installed) {
			return;
		}
		// Set before the attempt, so install runs at most once, even when it throws.
		installed = true;

		ClassLoader loader = WorldStages.class.getClassLoader();
		for (String name : GLUE) {
			try {
				// Initializes the class and calls its public static install. NoClassDefFoundError
				// covers a glue class that is present but linked against another loader's classes.
				Class.forName(name, true, loader).getMethod("install").invoke(null);
				return;
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				// not this loader; try the next glue
			} catch (ReflectiveOperationException e) {
				// Any other reflective failure, including an exception thrown inside install, is
				// fatal.
				throw new IllegalStateException("TelraRio render could not hook " + name, e);
			}
		}

		throw new IllegalStateException("TelraRio render has no loader glue; the jar is broken");
	}
}

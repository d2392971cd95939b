/*
 * Picks and binds the implementation class built for the running Minecraft version. A base class
 * name gets a version suffix, and on 26.4+ a "264" class replaces a "263" one when its class file
 * is found by the class loader. The constructor or static method of the chosen class is returned
 * as a method handle. A failed lookup is logged and gives null, so callers must check the handle
 * before invoking it. Nothing is cached, so each call repeats the class lookup.
 */
package com.telrario.common.compat;

import com.telrario.common.TelraRioCommon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Looks up implementation classes whose names end in the suffix of the Minecraft version they were
 * built for.
 */
public final class Versioned {
	private Versioned() {
	}

	public static String suffix() {
		return McVersion.IS_26_3_PLUS ? "263" : "262";
	}

	/** "261" below 26.2 for classes that have such a variant, otherwise {@link #suffix()}. */
	public static String suffix(boolean has261) {
		// Example: below 26.2, has261 true gives "261". has261 false falls through to suffix(),
		// which gives "262" there.
		return has261 && !McVersion.IS_26_2_PLUS ? "261" : suffix();
	}

	public static MethodHandle constructor(String baseName, boolean has261, Class<?> returnedAs, Class<?>... signature) {
		return constructorOf(baseName + suffix(has261), returnedAs, signature);
	}

	public static MethodHandle staticMethod(String baseName, boolean has261, String method, MethodType type) {
		return staticMethodOf(baseName + suffix(has261), method, type);
	}

	public static MethodHandle constructor(String baseName, Class<?> returnedAs, Class<?>... signature) {
		return constructorOf(baseName + suffix(), returnedAs, signature);
	}

	/** On 26.4+, swaps a "263" name for its "264" variant when that class exists. */
	private static String newest(String name) {
		if (McVersion.IS_26_4_PLUS && name.endsWith("263")) {
			String next = name.substring(0, name.length() - 3) + "264";
			// Example: "a.Impl263" becomes "a.Impl264" only if a/Impl264.class is found by this
			// class's loader. Otherwise the "263" name stays.
			return Versioned.class.getClassLoader().getResource(next.replace('.', '/') + ".class") != null ? next : name;
		}

		return name;
	}

	private static MethodHandle constructorOf(String name, Class<?> returnedAs, Class<?>... signature) {
		name = newest(name);

		try {
			Class<?> impl = Class.forName(name);
			// Constructors are looked up with a void return, and asType then makes the handle
			// return returnedAs, so callers can invoke it as that type.
			return MethodHandles.lookup()
					.findConstructor(impl, MethodType.methodType(void.class, signature))
					.asType(MethodType.methodType(returnedAs, signature));
		} catch (ReflectiveOperationException e) {
			TelraRioCommon.LOGGER.error("{} is missing from this build; the feature it backs is off on Minecraft {}", name, McVersion.raw(), e);
			// Null rather than an exception, so a missing class disables only the one feature it
			// backs.
			return null;
		}
	}

	public static MethodHandle staticMethod(String baseName, String method, MethodType type) {
		return staticMethodOf(baseName + suffix(), method, type);
	}

	private static MethodHandle staticMethodOf(String name, String method, MethodType type) {
		name = newest(name);

		try {
			return MethodHandles.lookup().findStatic(Class.forName(name), method, type);
		} catch (ReflectiveOperationException e) {
			TelraRioCommon.LOGGER.error("{}.{} is missing from this build; it does nothing on Minecraft {}", name, method, McVersion.raw(), e);
			return null;
		}
	}
}

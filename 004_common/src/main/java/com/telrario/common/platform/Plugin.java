package com.telrario.common.platform;

/** A plugin found by {@link Plugins}: the mod that declares it and its instance. */
public record Plugin<T>(String modId, T instance) {
}

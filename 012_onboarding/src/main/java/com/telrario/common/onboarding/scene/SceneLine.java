package com.telrario.common.onboarding.scene;

/** An overlay line segment, drawn as a flat ribbon {@code width} wide. */
public record SceneLine(float x0, float y0, float z0, float x1, float y1, float z1,
		int argb, float width, boolean onTop) {}

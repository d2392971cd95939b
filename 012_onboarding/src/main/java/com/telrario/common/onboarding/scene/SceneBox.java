package com.telrario.common.onboarding.scene;

/**
 * An overlay box.
 *
 * {@code faces} is a mask of the faces to draw: 1 down, 2 up, 4 north, 8 south, 16 west,
 * 32 east. {@code -1} draws them all.
 */
public record SceneBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
		int outlineArgb, float width, int fillArgb, boolean onTop, int faces) {}

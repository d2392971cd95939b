/*
 * Declares one callback, velratro$glint, taking armor and sideCamera flags.
 */
package com.velratro.module;

public interface GlintLayer {
	void velratro$glint(boolean armor, boolean sideCamera);
}

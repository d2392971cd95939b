/*
 * An ArrayList of class_777 quads with a per-list mace flag and two shared static flags.
 */
package com.velratro.module;

import java.util.ArrayList;

import net.minecraft.class_777;

/** Список quad-ов для отрисовки отблеска. */
public final class GlintQuads extends ArrayList<class_777> {
	public static boolean drawing;
	public boolean mace;
	public static boolean drawingMace;
}

/*
 * Ghost-specific name for RenderProfiler, adding no members of its own.
 */
package com.telrario.common.ghost;

import com.telrario.common.render.RenderProfiler;

public interface GhostProfiler extends RenderProfiler {}

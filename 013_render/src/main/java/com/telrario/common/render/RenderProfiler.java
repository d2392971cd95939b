/*
 * Takes named gauge values and nanosecond timings, with an enabled flag.
 */
package com.telrario.common.render;

public interface RenderProfiler {
    boolean enabled();

    void gauge(String name, long value);

    void time(String name, long nanos);
}

package com.telrario.common.platform;

import java.util.Map;

/**
 * A loaded mod as the loader bridge lists it. {@code origin} is the file it came from, and
 * {@code properties} its string-valued custom properties.
 */
public record ModInfo(String id, String name, String version, String origin, Map<String, String> properties) {
}

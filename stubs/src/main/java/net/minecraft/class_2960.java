// Stand-in for the resource identifier (Identifier) under intermediary names: a namespace:path value.
package net.minecraft;

import java.util.Objects;

public final class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!path.matches("[a-z0-9/._-]*")) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    /** Identifier of namespace and path. */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** Parses "namespace:path"; no colon means the "minecraft" namespace. */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    public String method_12836() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(class_2960 o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
    /** Parses "namespace:path" like method_60654, but returns null for an invalid id. */
    public static net.minecraft.class_2960 method_12829(java.lang.String id) {
        try { return method_60654(id); } catch (IllegalArgumentException e) { return null; }
    }
    /** A translation key: prefix.namespace.path with '/' turned into '.'. */
    public String method_42093(String prefix) { return prefix + "." + namespace + "." + path.replace('/', '.'); }
    /** Identifier in the "minecraft" namespace. */
    public static net.minecraft.class_2960 method_60656(java.lang.String path) { return new class_2960("minecraft", path); }


}

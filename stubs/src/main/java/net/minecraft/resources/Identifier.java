// Stand-in for the game's namespaced id (namespace:path), a value with equality and ordering.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // A character outside the allowed set throws IllegalArgumentException here, where the game
        // throws its own id exception type; tryParse catches only IllegalArgumentException and
        // returns null.
        if (!namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier tryParse(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public Identifier withPath(String newPath) { return new Identifier(namespace, newPath); }

    public Identifier withPrefix(String prefix) { return new Identifier(namespace, prefix + path); }

    public Identifier withSuffix(String suffix) { return new Identifier(namespace, path + suffix); }

    public String toLanguageKey(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}

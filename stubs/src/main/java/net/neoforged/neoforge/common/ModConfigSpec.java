// Stand-in for NeoForge's config spec: typed values with defaults, ranges and validators, read from and written to a TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public boolean isLoaded() { return loaded; }

    public List<ConfigValue<?>> values() { return values; }

    @Override
    public void load(Path file) {
        Map<String, String> raw = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                String table = "";
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String l = line.strip();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    // Only single-bracket table headers are read; a TOML array-of-tables header
                    // like [[x]] becomes a table literally named [x], and values spread over
                    // several lines are not understood.
                    if (l.startsWith("[") && l.endsWith("]")) {
                        table = l.substring(1, l.length() - 1).strip() + ".";
                    } else if (l.contains("=")) {
                        int eq = l.indexOf('=');
                        // The whole text after the equals sign is kept, so a trailing TOML comment
                        // as in 5 # note makes the value unparsable and it falls back to the
                        // default.
                        raw.put(table + l.substring(0, eq).strip(), l.substring(eq + 1).strip());
                    }
                }
            }
            for (ConfigValue<?> v : values) {
                String text = raw.get(v.path);
                if (text != null) v.read(text);
            }
            loaded = true;
            save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every value under its table, with its comment. */
    public void save(Path file) throws IOException {
        StringBuilder out = new StringBuilder();
        String table = "";
        for (ConfigValue<?> v : values) {
            int dot = v.path.lastIndexOf('.');
            String t = dot < 0 ? "" : v.path.substring(0, dot);
            if (!t.equals(table)) {
                out.append('\n').append('[').append(t).append("]\n");
                table = t;
            }
            for (String c : v.comment) out.append("#").append(c).append('\n');
            out.append(v.path.substring(dot + 1)).append(" = ").append(v.write()).append('\n');
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, out.toString().stripLeading(), StandardCharsets.UTF_8);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        /**
         * The key is ignored in this stub, while NeoForge's builder keeps it as the translation
         * key of the next value defined.
         */
        public Builder translation(String key) { return this; }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            comment = new String[0];
            return v;
        }

        private String key(String name) { return String.join(".", path) + (path.isEmpty() ? "" : ".") + name; }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), comment, defaultValue, o -> defaultValue.getClass().isInstance(o)));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(key(name), comment, defaultValue, validator));
        }

        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(key(name), comment, defaultValue)); }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                      Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(key(name), comment, defaultValue,
                o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                            Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(key(name), comment, defaultValue,
                o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator)));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(key(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(key(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), comment, defaultValue, min, max));
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final String[] comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(String path, String[] comment, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() { return List.of(path.split("\\.")); }

        /**
         * Gives the default until load has read a file, while NeoForge's get throws
         * IllegalStateException when the config is not loaded yet.
         */
        @Override
        public T get() { return value; }

        public T getDefault() { return defaultValue; }

        /** Sets the value; one the validator refuses gives the default instead. */
        @SuppressWarnings("unchecked")
        public void set(T v) { this.value = validator.test(v) ? v : defaultValue; }

        @SuppressWarnings("unchecked")
        void read(String text) {
            Object parsed = parse(text);
            set(parsed == null ? defaultValue : (T) convert(parsed));
        }

        Object convert(Object parsed) { return parsed; }

        String write() { return literal(value); }

        static Object parse(String text) {
            text = text.strip();
            // Basic strings decode only the \", \n and \\ escapes here, and TOML's single-quoted
            // literal strings are not read as strings at all.
            if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
                return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
            }
            if (text.startsWith("[") && text.endsWith("]")) {
                List<Object> out = new ArrayList<>();
                String inner = text.substring(1, text.length() - 1);
                StringBuilder cur = new StringBuilder();
                boolean quoted = false;
                // Splits on every unquoted comma, so a nested array such as [[1,2],[3]] yields the
                // pieces [1, 2] and [3], the first two of which parse to null, unlike TOML.
                for (char c : inner.toCharArray()) {
                    if (c == '"') quoted = !quoted;
                    if (c == ',' && !quoted) {
                        if (!cur.toString().isBlank()) out.add(parse(cur.toString()));
                        cur.setLength(0);
                    } else {
                        cur.append(c);
                    }
                }
                if (!cur.toString().isBlank()) out.add(parse(cur.toString()));
                return out;
            }
            if (text.equals("true") || text.equals("false")) return Boolean.parseBoolean(text);
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                // not an int
            }
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                // not a long
            }
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        static String literal(Object v) {
            if (v instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            if (v instanceof List<?> l) {
                List<String> parts = new ArrayList<>();
                for (Object o : l) parts.add(literal(o));
                return "[" + String.join(", ", parts) + "]";
            }
            if (v instanceof Enum<?> e) return "\"" + e.name() + "\"";
            return String.valueOf(v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String[] comment, boolean defaultValue) { super(path, comment, defaultValue, o -> o instanceof Boolean); }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        @Override
        Object convert(Object parsed) { return parsed instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : parsed; }

        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, String[] comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue, o -> o instanceof Long l && l >= min && l <= max);
        }

        @Override
        Object convert(Object parsed) { return parsed instanceof Number n ? n.longValue() : parsed; }

        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        @Override
        Object convert(Object parsed) { return parsed instanceof Number n ? n.doubleValue() : parsed; }

        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(String path, String[] comment, E defaultValue) {
            super(path, comment, defaultValue, o -> defaultValue.getDeclaringClass().isInstance(o));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object convert(Object parsed) {
            if (parsed instanceof String s) {
                for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s.toUpperCase(Locale.ROOT))) return e;
            }
            return parsed;
        }
    }
}

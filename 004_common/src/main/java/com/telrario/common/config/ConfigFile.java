package com.telrario.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.telrario.common.TelraRioCommon;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A JSON config file held as one object of type {@code T}. A missing or broken file gives the
 * defaults; every load ends in {@code sanitize}.
 *
 * <p>A pack may ship {@code <stem>.pack.json} beside the file (see {@link PackSettings}): its
 * defaults fill values the player has not touched (what was filled is remembered in
 * {@code <stem>.pack-applied.json}), its locks hold values, and its features switch parts off.
 */
public final class ConfigFile<T> {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path path;
	private final Class<T> type;
	private final Supplier<T> defaults;
	private final Consumer<T> sanitize;
	private T value;
	private PackSettings pack = PackSettings.NONE;

	private ConfigFile(Path path, Class<T> type, Supplier<T> defaults, Consumer<T> sanitize) {
		this.path = path;
		this.type = type;
		this.defaults = defaults;
		this.sanitize = sanitize;
	}

	public static <T> ConfigFile<T> of(Path path, Class<T> type, Supplier<T> defaults, Consumer<T> sanitize) {
		return new ConfigFile<>(path, type, defaults, sanitize);
	}

	/** The values, read from the file on first use. */
	public synchronized T get() {
		if (value == null) {
			load();
		}

		return value;
	}

	public Path path() {
		return path;
	}

	/** The pack's settings for this file; {@link PackSettings#NONE} until loaded or without a pack. */
	public synchronized PackSettings pack() {
		return pack;
	}

	/** False when the pack switches {@code feature} off. */
	public boolean allows(String feature) {
		get();
		return pack().allows(feature);
	}

	public synchronized void load() {
		JsonObject modDefaults = GSON.toJsonTree(defaults.get()).getAsJsonObject();
		JsonObject json = modDefaults.deepCopy();

		if (Files.isRegularFile(path)) {
			try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				JsonElement read = JsonParser.parseReader(r);

				if (read.isJsonObject()) {
					read.getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
				}
			} catch (Exception e) {
				TelraRioCommon.LOGGER.warn("Couldn't read {}, using the defaults", path, e);
			}
		}

		try {
			pack = PackSettings.read(sibling(".pack.json"));
		} catch (Exception e) {
			TelraRioCommon.LOGGER.warn("Couldn't read the pack settings for {}", path, e);
			pack = PackSettings.NONE;
		}

		Path appliedPath = sibling(".pack-applied.json");
		JsonObject applied = readObject(appliedPath);

		if (pack.applyDefaults(json, modDefaults, applied) || !applied.equals(pack.defaults())) {
			try {
				SafeFiles.writeString(appliedPath, GSON.toJson(pack.defaults()));
			} catch (Exception e) {
				TelraRioCommon.LOGGER.warn("Couldn't write {}", appliedPath, e);
			}
		}

		pack.applyLocks(json);
		T loaded;

		try {
			loaded = GSON.fromJson(json, type);
		} catch (RuntimeException e) {
			TelraRioCommon.LOGGER.warn("Couldn't read {}, using the defaults", path, e);
			loaded = defaults.get();
		}

		if (sanitize != null) {
			sanitize.accept(loaded);
		}

		value = loaded;
	}

	public synchronized void save() {
		try {
			SafeFiles.writeString(path, GSON.toJson(get()));
		} catch (Exception e) {
			TelraRioCommon.LOGGER.error("Couldn't write {}", path, e);
		}
	}

	/**
	 * Whether {@code getter} reads a value the pack locks: each locked field is changed for a moment,
	 * and a getter whose answer moves with it reads that field.
	 */
	public synchronized boolean readsLocked(Supplier<?> getter) {
		T config = get();
		Object before = getter.get();

		for (String key : pack.lockedKeys()) {
			Field f = field(key);

			if (f == null) {
				continue;
			}

			try {
				Object old = f.get(config);
				Object other = other(f.getType(), old);

				if (other == null) {
					continue;
				}

				f.set(config, other);

				try {
					if (!Objects.equals(before, getter.get())) {
						return true;
					}
				} catch (RuntimeException e) {
					return true;// the getter broke on the changed field, so it reads it
				} finally {
					f.set(config, old);
				}
			} catch (IllegalAccessException e) {
				// not a field this file can change
			}
		}

		return false;
	}

	private Field field(String key) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
					continue;
				}

				SerializedName name = f.getAnnotation(SerializedName.class);

				if ((name != null ? name.value() : f.getName()).equals(key)) {
					f.setAccessible(true);
					return f;
				}
			}
		}

		return null;
	}

	/** A value of this type that differs from {@code v}, or null when none can be made. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object other(Class<?> t, Object v) {
		if (t == boolean.class || t == Boolean.class) return !Boolean.TRUE.equals(v);
		if (t == int.class || t == Integer.class) return v == null ? 0 : (Integer) v + 1;
		if (t == long.class || t == Long.class) return v == null ? 0L : (Long) v + 1;
		if (t == double.class || t == Double.class) return v == null ? 0.0 : (Double) v + 1;
		if (t == float.class || t == Float.class) return v == null ? 0f : (Float) v + 1;
		if (t == String.class) return v + "\u0001";
		if (t.isEnum()) {
			Object[] all = t.getEnumConstants();
			return all.length < 2 ? null : all[0] == v ? all[1] : all[0];
		}
		if (List.class.isAssignableFrom(t)) {
			List list = v == null ? new ArrayList<>() : new ArrayList<>((List) v);
			list.add("\u0001");
			return list;
		}
		return null;
	}

	private Path sibling(String suffix) {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return path.resolveSibling((dot > 0 ? name.substring(0, dot) : name) + suffix);
	}

	private static JsonObject readObject(Path p) {
		if (!Files.isRegularFile(p)) {
			return new JsonObject();
		}

		try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
			JsonElement e = JsonParser.parseReader(r);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (Exception e) {
			return new JsonObject();
		}
	}

	/**
	 * One value of a config file bound to a settings row: its default, how to read and write it, and
	 * whether a pack holds it.
	 */
	public record Bind<V>(V defaultValue, Supplier<V> get, Consumer<V> set, boolean locked, String lockReason) {
	}
}

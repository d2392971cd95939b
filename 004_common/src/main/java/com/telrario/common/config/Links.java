package com.telrario.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Integration links between two mods, each switched on or off in
 * {@code config/telrario/integrations.json}. A link with no stored value is on its declared default.
 */
public final class Links {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** The store every mod shares. */
	private static final Links SHARED = new Links(null);

	/**
	 * Copy-on-write lets of() iterate without taking the lock that add holds.
	 */
	private final List<Link> links = new CopyOnWriteArrayList<>();
	/**
	 * Sorted map, so the written JSON lists keys in key order.
	 */
	private final Map<String, Boolean> set = new TreeMap<>();

	private Path path;
	private boolean loaded;

	Links(Path path) {
		this.path = path;
	}

	/** Declares a link, or returns the one already declared with the same owner and id. */
	public static Link declare(String owner, String partner, String id, String name, String desc, boolean def) {
		return SHARED.add(owner, partner, id, name, desc, def);
	}

	/** Links involving a mod, filtered to ones where both sides are installed. */
	public static List<Link> of(String modId) {
		List<Link> out = new ArrayList<>();

		for (Link link : SHARED.links) {
			if (link.involves(modId) && Platform.isModLoaded(link.owner) && Platform.isModLoaded(link.partner)) {
				out.add(link);
			}
		}

		return out;
	}

	/** Writes the shared store, if it was ever loaded. */
	public static void save() {
		SHARED.write();
	}

	/**
	 * Identity is owner plus id. A repeat declaration returns the first Link, and its partner,
	 * name, desc and default are ignored.
	 */
	synchronized Link add(String owner, String partner, String id, String name, String desc, boolean def) {
		Objects.requireNonNull(owner);
		Objects.requireNonNull(partner);
		Objects.requireNonNull(id);

		// Same owner and id means the link is already declared.
		for (Link l : links) {
			if (l.owner.equals(owner) && l.id.equals(id)) {
				return l;
			}
		}

		Link link = new Link(this, owner, partner, id, name, desc, def);
		links.add(link);
		return link;
	}

	List<Link> all() {
		return links;
	}

	/**
	 * Loads the file on first use. Null means nothing is stored for the key.
	 */
	synchronized Boolean read(String key) {
		if (!loaded) {
			load();
		}

		return set.get(key);
	}

	synchronized void put(String key, Boolean value) {
		if (!loaded) {
			load();
		}

		if (value == null) {
			set.remove(key);
		} else {
			set.put(key, value);
		}
	}

	private Path path() {
		if (path == null) {
			path = Platform.configDir().resolve("telrario").resolve("integrations.json");
		}

		return path;
	}

	private void load() {
		loaded = true;// set first, so a failed read is not retried
		Path path = path();

		if (!Files.isRegularFile(path)) {
			return;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonElement root = JsonParser.parseReader(reader);

			// A non-object root leaves every link on its default. loaded stays true, so the next
			// write replaces the file.
			if (!root.isJsonObject()) {
				return;
			}

			for (var entry : root.getAsJsonObject().entrySet()) {
				JsonElement value = entry.getValue();

				// Non-boolean values are skipped here, so the next write drops them from the file.
				if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
					set.put(entry.getKey(), value.getAsBoolean());
				}
			}
		} catch (Exception e) {
			TelraRioCommon.LOGGER.warn("Couldn't read {}, every integration is on its default", path, e);
		}
	}

	synchronized void write() {
		// Skipping when nothing was loaded keeps an unread file from being overwritten by an empty
		// object.
		if (!loaded) {
			return;
		}

		JsonObject root = new JsonObject();
		set.forEach(root::addProperty);
		Path path = path();

		try {
			SafeFiles.writeString(path, GSON.toJson(root));
		} catch (Exception e) {
			TelraRioCommon.LOGGER.error("Couldn't write {}", path, e);
		}
	}

	public static final class Link {
		private final Links store;
		public final String owner;
		public final String partner;
		public final String id;
		public final String name;
		public final String desc;
		public final boolean def;

		Link(Links store, String owner, String partner, String id, String name, String desc, boolean def) {
			this.store = store;
			this.owner = owner;
			this.partner = partner;
			this.id = id;
			this.name = name;
			this.desc = desc;
			this.def = def;
		}

		String key() {
			// Owner "alpha" and id "beta" give the key "alpha.beta".
			return owner + '.' + id;
		}

		/** The stored value, or the declared default when none is stored. */
		public boolean on() {
			Boolean stored = store.read(key());
			return stored != null ? stored : def;
		}

		public void set(boolean on) {
			store.put(key(), on);
		}

		/**
		 * Carries over a value from an older setting when it differs from the default and nothing is
		 * stored for this link yet.
		 */
		public Link migrate(Boolean old) {
			// old is unboxed here, so this compares values, not references. Migration writes the
			// file at once rather than waiting for save().
			if (old != null && old != def && store.read(key()) == null) {
				store.put(key(), old);
				store.write();
			}

			return this;
		}

		/** The other mod in this link. */
		public String other(String modId) {
			return owner.equals(modId) ? partner : owner;
		}

		boolean involves(String modId) {
			return owner.equals(modId) || partner.equals(modId);
		}
	}
}

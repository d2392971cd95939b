package com.telrario.common.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings a pack supplies.
 *
 * <p>{@code defaults} fill a setting the player has not touched, {@code locked} holds one to a
 * value, {@code features} switch features off and {@code reason} explains why.
 */
public final class PackSettings {
	/** No defaults, locks or feature switches. */
	public static final PackSettings NONE = new PackSettings(new JsonObject(), new JsonObject(), null, new JsonObject());

	private final JsonObject defaults;
	private final JsonObject locked;
	private final String reason;

	private final JsonObject features;

	PackSettings(JsonObject defaults, JsonObject locked, String reason, JsonObject features) {
		this.defaults = defaults;
		this.locked = locked;
		this.reason = reason;
		this.features = features;
	}

	/** {@link #NONE} when the file is missing; throws when it can't be read. */
	public static PackSettings read(Path path) throws IOException {
		if (!Files.isRegularFile(path)) {
			return NONE;
		}

		try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			return parse(JsonParser.parseReader(r));
		}
	}

	/** JSON that isn't an object gives {@link #NONE}. */
	public static PackSettings parse(JsonElement json) {
		if (json == null || !json.isJsonObject()) {
			return NONE;
		}

		JsonObject root = json.getAsJsonObject();
		// Any primitive counts, so a number or boolean becomes its string form. A blank reason is
		// treated as none.
		String reason = root.has("reason") && root.get("reason").isJsonPrimitive() ? root.get("reason").getAsString() : null;

		if (reason != null && reason.isBlank()) {
			reason = null;
		}

		return new PackSettings(getObject(root, "defaults"), getObject(root, "locked"), reason, getObject(root, "features"));
	}

	private static JsonObject getObject(JsonObject root, String key) {
		JsonElement element = root.get(key);
		// Copied, so later edits to the parsed tree do not reach these settings.
		return element != null && element.isJsonObject() ? element.getAsJsonObject().deepCopy() : new JsonObject();
	}

	public boolean isEmpty() {
		return defaults.isEmpty() && locked.isEmpty() && features.isEmpty();
	}

	/** A copy. */
	public JsonObject defaults() {
		return defaults.deepCopy();
	}

	public boolean isLocked(String key) {
		return locked.has(key);
	}

	public List<String> lockedKeys() {
		return new ArrayList<>(locked.keySet());
	}

	public String reason() {
		return reason;
	}

	/** Only an explicit boolean {@code false} in {@code features} switches a feature off. */
	public boolean allows(String feature) {
		JsonElement e = features.get(feature);
		// {"x": false} switches x off. {"x": "false"}, {"x": 0} or no entry leave it allowed.
		return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean() || e.getAsBoolean();
	}

	/** Features the pack switches off. */
	public List<String> featuresOff() {
		List<String> off = new ArrayList<>();

		for (String feature : features.keySet()) {
			if (!allows(feature)) {
				off.add(feature);
			}
		}

		return off;
	}

	/**
	 * Fills the pack's defaults into settings the player has not changed: missing, at the mod
	 * default, or at the value last applied. A setting still at a value applied earlier that the
	 * pack no longer gives goes back to the mod default.
	 *
	 * @return whether {@code player} changed
	 */
	public boolean applyDefaults(JsonObject player, JsonObject modDefaults, JsonObject lastApplied) {
		boolean changed = false;

		for (var e : defaults.entrySet()) {
			String key = e.getKey();
			JsonElement now = player.get(key);

			// Already the pack value, or changed by the player.
			if (now != null && now.equals(e.getValue()) || !untouched(now, modDefaults.get(key), lastApplied.get(key))) {
				continue;
			}

			player.add(key, e.getValue().deepCopy());
			changed = true;
		}

		// Keys applied before but no longer given by the pack. With mod default 8 and last applied
		// 12, a player still at 12 goes back to 8. This method never updates lastApplied; that is
		// left to the caller.
		for (var e : lastApplied.entrySet()) {
			String key = e.getKey();

			if (defaults.has(key) || !modDefaults.has(key)) {
				continue;// still a pack default, or not a mod setting
			}

			JsonElement now = player.get(key);

			if (now == null || !now.equals(e.getValue()) || now.equals(modDefaults.get(key))) {
				continue;// changed by the player, or already the mod default
			}

			player.add(key, modDefaults.get(key).deepCopy());
			changed = true;
		}

		return changed;
	}

	/** Missing, at the mod default, or at the value last applied. */
	private static boolean untouched(JsonElement now, JsonElement modDefault, JsonElement lastApplied) {
		if (now == null) {
			return true;
		}

		return now.equals(modDefault) || now.equals(lastApplied);
	}

	/** Forces the locked values into {@code config}; true if anything changed. */
	public boolean applyLocks(JsonObject config) {
		boolean changed = false;

		for (var e : locked.entrySet()) {
			// JsonElement equality is by value. A key missing from config never matches, so it
			// gets added.
			if (e.getValue().equals(config.get(e.getKey()))) {
				continue;
			}

			// Copied so later edits to config cannot change the locked value.
			config.add(e.getKey(), e.getValue().deepCopy());
			changed = true;
		}

		return changed;
	}

	/** A copy. */
	public JsonObject locked() {
		return locked.deepCopy();
	}
}

/*
 * Rewrites slash commands typed in the Russian keyboard layout into the Latin layout, key for key.
 * convert remaps the first word after "/", and for /clan, /ah or a stored custom command it also
 * remaps the next word, keeping whitespace and later arguments as typed. addCustom and
 * removeCustom edit an insertion-ordered set of custom commands and save it through BlConfig,
 * while saveExtra and loadExtra move that set to and from a JSON "custom" array. The constructor
 * sets the static INSTANCE, which convert and live read for the module's state.
 */
package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.menu.RuCommandsScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Русская раскладка внутри "/": строка чата остаётся русской, а сервер получает
 * команду в латинской раскладке. Переводится первое слово, поэтому "/сдфк" делается
 * "/clan"; у /clan, /ah и своих команд переводится ещё и подкоманда.
 */
public final class RuCommands extends Module {

	/**
	 * Set by the constructor; convert and live treat null as inactive.
	 */
	public static RuCommands INSTANCE;

	/**
	 * Used only to build Info entries in the settings; convert does not check these names.
	 */
	private static final String[] CLAN = {
			"chat", "coords", "delhome", "disband", "errands", "glow", "history", "home",
			"info", "invest", "invite", "kick", "leave", "menu", "money", "prefix",
			"pvp", "rename", "sethome", "storage", "top", "withdraw"
	};
	private static final String[] AUCTION = { "addsell", "help", "rent", "search", "sell", "sellgui" };

	/**
	 * Holds lowercase commands with a leading slash that match /[a-z0-9_:-]{1,32}; addCustom stops
	 * adding once it holds 8.
	 */
	private final LinkedHashSet<String> custom = new LinkedHashSet<>();

	public RuCommands() {
		super("rucommands", "Russian Commands",
				"Русская раскладка остаётся в строке чата, а сервер получает английскую команду",
				"translate");
		INSTANCE = this;
		keybind.key = -1;
		settings.add(new Setting.Section("АУКЦИОН /ah"));
		for (String sub : AUCTION) settings.add(new Setting.Info("/ah " + sub));
		settings.add(new Setting.Section("КЛАН /clan"));
		for (String sub : CLAN) settings.add(new Setting.Info("/clan " + sub));
		settings.add(new Setting.Section("ДРУГИЕ КОМАНДЫ"));
		settings.add(new Setting.Info("Любая команда с /: переводится первое слово"));
		settings.add(new Setting.Info("У /clan и /ah переводится также подкоманда"));
		settings.add(new Setting.Info("Аргументы и обычные сообщения не меняются"));
		Setting.Action action = new Setting.Action("customCommands",
				"Свои команды с подкомандами", "Открыть");
		action.open = RuCommandsScreen::new;
		settings.add(action);
		finishSettings();
	}

	public List<String> customCommands() { return List.copyOf(custom); }

	public boolean addCustom(String cmd) {
		// Remapping happens before the slash is added, so typing "сдфк" gives "clan" and then
		// "/clan".
		cmd = remap(cmd.trim().toLowerCase(java.util.Locale.ROOT));
		if (!cmd.startsWith("/")) cmd = "/" + cmd;
		// Returns false both for a bad name and when 8 commands are already stored; a duplicate
		// also returns false, without saving.
		if (!cmd.matches("/[a-z0-9_:-]{1,32}") || custom.size() >= 8) return false;
		boolean added = custom.add(cmd);
		if (added) BlConfig.save();
		return added;
	}
	public void removeCustom(String cmd) { if (custom.remove(cmd)) BlConfig.save(); }
	@Override public void resetData() { custom.clear(); }

	@Override public JsonObject saveExtra() {
		JsonObject o = new JsonObject();
		JsonArray arr = new JsonArray();
		custom.forEach(arr::add);
		o.add("custom", arr);
		return o;
	}
	@Override public void loadExtra(JsonObject o) {
		custom.clear();
		// A missing or non-array key leaves the set empty, entries that fail the pattern are
		// skipped, and the 8-entry cap is not applied here.
		if (!o.has("custom") || !o.get("custom").isJsonArray()) return;
		for (JsonElement e : o.getAsJsonArray("custom"))
			if (e.isJsonPrimitive() && e.getAsString().matches("/[a-z0-9_:-]{1,32}"))
				custom.add(e.getAsString());
	}

	/** Символ русской раскладки заменяется символом той же клавиши в латинской. */
	public static int map(int cp) {
		// The two strings run in parallel, so a Russian letter's index picks the Latin character
		// on the same key: 'с' sits at index 25, as does 'c'.
		String ru = "йцукенгшщзхъфывапролджэячсмитьбюёЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ";
		String en = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~";
		int i = ru.indexOf(cp);
		// Code points outside the table, such as Latin letters, digits and "/", come back
		// unchanged, so remapping already-Latin text leaves it as it is.
		return i >= 0 ? en.charAt(i) : cp;
	}

	public static String convert(String text) {
		RuCommands self = INSTANCE;
		if (self == null || !self.isActive() || !text.startsWith("/")) return text;
		// end starts after the slash and stops at the first whitespace; for "/сдфк ьутг" it stops
		// at 5, which gives "/clan".
		int end = 1;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
		String command = remap(text.substring(0, end));
		// The check runs after remapping so Russian input matches, and the command is lowercased
		// because custom stores lowercase names.
		if (!command.equalsIgnoreCase("/clan") && !command.equalsIgnoreCase("/ah")
				&& !self.custom.contains(command.toLowerCase(java.util.Locale.ROOT)))
			return command + text.substring(end);

		// start skips the spaces and sub ends the next word, so "/сдфк ьутг x" becomes "/clan menu
		// x".
		int start = end;
		while (start < text.length() && Character.isWhitespace(text.charAt(start))) start++;
		int sub = start;
		while (sub < text.length() && !Character.isWhitespace(text.charAt(sub))) sub++;
		// When no subcommand follows, start and sub both equal the length, so remapping the empty
		// string adds nothing.
		return command + text.substring(end, start)
				+ remap(text.substring(start, sub)) + text.substring(sub);
	}
	private static String remap(String text) {
		StringBuilder out = new StringBuilder();
		// Works on code points, not chars, so a surrogate pair reaches map as one value.
		text.codePoints().forEach(cp -> out.appendCodePoint(map(cp)));
		return out.toString();
	}
	public static boolean live() { return INSTANCE != null && INSTANCE.isActive(); }
}

/*
 * Groups six independent modules as nested classes; each constructor registers its settings and
 * then calls finishSettings. AutoRespawn, AutoReconnect and EffectNotify work by polling in tick()
 * and keep millisecond timestamps, where 0 means no countdown is running. Streamer, ChatTime and
 * SafeCommands store the last constructed instance in a static INSTANCE field. Their static
 * methods hides, stamp and allow read that field and return the unchanged result when there is no
 * instance or it is inactive.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1293;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_419;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Мелкие игровые помощники:
 *
 * <ul>
 *   <li>{@link AutoRespawn} — сам возрождает после смерти через заданную
 *       задержку;
 *   <li>{@link AutoReconnect} — переподключается после разрыва связи;
 *   <li>{@link EffectNotify} — сообщения о новых и заканчивающихся эффектах;
 *   <li>{@link Streamer} — скрывает ник игрока (Watermark, список игроков,
 *       над головой);
 *   <li>{@link ChatTime} — время перед каждым сообщением чата;
 *   <li>{@link SafeCommands} — опасную команду нужно отправить дважды.
 * </ul>
 */
public final class GameHelpers {
	private GameHelpers() {}

	/**
	 * Сам возрождает после смерти через заданную задержку.
	 */
	public static final class AutoRespawn extends Module {
		public final Setting.Slider delay = new Setting.Slider(
			"delay", "Задержка, сек", 1, 10, 1, 2);
		/**
		 * Millisecond time of the first tick that passed the death check, or 0 when no respawn
		 * countdown is running.
		 */
		private long deadAt;
		public AutoRespawn() {
			super("autorespawn", "Auto Respawn",
				"Сам возрождает вас после гибели", "refresh");
			keybind.key = -1;
			settings.add(delay);
			finishSettings();
		}
		@Override public void tick() {
			class_310 client = class_310.method_1551();
			// Any early exit resets the countdown, so each new death waits the full delay again.
			if (!isActive() || client.field_1724 == null || !client.field_1724.method_29504()) {
				deadAt = 0;
				return;
			}
			long now = System.currentTimeMillis();
			if (deadAt == 0) deadAt = now;
			// With delay set to 2, the respawn call runs on the first tick at least 2000 ms after
			// deadAt was set.
			if (now - deadAt >= delay.value * 1000.0) {
				client.field_1724.method_7331();
				client.method_1507(null);
				// Cleared after respawning so that a later death starts its own countdown.
				deadAt = 0;
			}
		}
	}

	/**
	 * Сам переподключается после разрыва связи, пока открыт экран с причиной.
	 */
	public static final class AutoReconnect extends Module {
		public final Setting.Slider delay = new Setting.Slider(
			"delay", "Через сколько секунд", 5, 60, 1, 10);
		public final Setting.Slider attempts = new Setting.Slider(
			"attempts", "Сколько попыток подряд", 1, 10, 1, 3);
		/**
		 * Last known server entry, kept after disconnecting so there is a target to reconnect to.
		 */
		private class_642 server;
		/**
		 * Millisecond start of the current reconnect countdown, or 0 when none is running.
		 */
		private long since;
		/**
		 * Reconnect attempts made since the last full minute in a world; compared against
		 * attempts.
		 */
		private int tries;
		private long joinedAt;

		public AutoReconnect() {
			super("autoreconnect", "Auto Reconnect",
				"Переподключается к серверу после разрыва связи", "network");
			keybind.key = -1;
			for (Setting setting : new Setting[] {delay, attempts}) {
				settings.add(setting);
			}
			finishSettings();
		}

		@Override public void tick() {
			class_310 client = class_310.method_1551();
			long now = System.currentTimeMillis();
			// A non-null field_1687 counts as connected; the entry is refreshed and the countdown
			// stops.
			if (client.field_1687 != null) {
				server = client.method_1558();
				if (joinedAt == 0) joinedAt = now;
				// Минуту в игре без разрыва — счётчик попыток обнуляется.
				if (now - joinedAt > 60_000L) tries = 0;
				since = 0;
				return;
			}
			// Cleared on every disconnect, so a connection that drops within a minute keeps its
			// tries count.
			joinedAt = 0;
			class_642 entry = client.method_1558();
			// Only overwrites server when method_1558 still returns an entry, so the earlier one
			// survives.
			if (entry != null) server = entry;
			// Waiting stops unless the module is active, a server is known, the open screen is a
			// class_419, and tries is below the limit. With attempts at 3, a fourth reconnect
			// never starts until a minute is spent connected.
			if (!isActive() || server == null
				|| !(client.field_1755 instanceof class_419 current)
				|| tries >= attempts.value) {
				since = 0;
				return;
			}
			// The toast is shown once per countdown, on the tick that starts it.
			if (since == 0) {
				since = now;
				Toasts.show("Переподключение через "
					+ (int) delay.value + " с. Закройте окно, чтобы отменить",
					Toasts.Kind.INFO);
			}
			if (now - since < delay.value * 1000.0) return;
			// The counter is raised and the countdown cleared before connecting, so a failed
			// attempt starts a new countdown against the limit.
			tries++;
			since = 0;
			// The class_419 screen is passed along with the address parsed from server.field_3761
			// by class_639.method_2950.
			class_412.method_36877(current, client, class_639.method_2950(server.field_3761),
				server, false, null);
		}
	}

	/**
	 * Сообщает о новых эффектах и предупреждает, когда эффект скоро закончится.
	 */
	public static final class EffectNotify extends HudModule {
		public final Setting.Bool added = new Setting.Bool(
			"added", "Когда эффект появился", true);
		public final Setting.Bool ending = new Setting.Bool(
			"ending", "Когда эффект скоро закончится", true);
		public final Setting.Slider warn = new Setting.Slider(
			"warn", "Предупреждать за, сек", 3, 60, 1, 10);
		public final Setting.Slider show = new Setting.Slider(
			"show", "Показывать сообщение, сек", 1, 10, 1, 3);
		/**
		 * Maps each effect's display name to its duration from the previous tick; effects sharing
		 * a name share an entry.
		 */
		private final Map<String, Integer> known = new HashMap<>();
		/**
		 * Text of the most recent notice; each say call replaces it.
		 */
		private String message = "";
		/**
		 * Millisecond time until which the notice is drawn.
		 */
		private long until;
		public EffectNotify() {
			super("effectnotify", "Effect Notify",
				"Сообщения о новых и заканчивающихся эффектах. Место "
					+ "меняется мышью в чате", "flask", 0.42, 0.72);
			for (Setting setting : new Setting[] {added, ending, warn, show}) {
				settings.add(setting);
			}
			warn.showIf(() -> Draft.bool(ending));
			finishSettings();
		}
		private void say(String text) {
			message = text;
			// With show at 3, the notice stays visible for 3000 ms from this call.
			until = System.currentTimeMillis() + (long)(show.value * 1000);
		}
		/**
		 * The editor always shows the widget so it can be placed, even without a live notice.
		 */
		@Override protected boolean visible(boolean editor) {
			return editor || System.currentTimeMillis() < until;
		}
		@Override protected void draw(class_332 context,
				float x, float y, boolean editor) {
			// In the editor, sample text stands in when no notice is live, which gives the widget
			// a size.
			String text = System.currentTimeMillis() < until ? message : "Эффект: Скорость";
			float size = 9f * k();
			// Width is the text width plus 8 scaled units of padding on each side, and it is
			// recomputed every frame.
			w = Gfx.width(Gfx.Face.BOLD, text, size) + 16f * k();
			h = 18f * k();
			Gfx.text(context, Gfx.Face.BOLD, text, x + 8f * k(), y + h / 2f,
				ink(), size);
		}
		@Override public void tick() {
			class_310 client = class_310.method_1551();
			// Clearing known here makes every effect count as newly added once the player is back.
			if (client.field_1724 == null || !isActive()) {
				known.clear();
				until = 0;
				return;
			}
			Map<String, Integer> now = new HashMap<>();
			for (class_1293 effect : client.field_1724.method_6026()) {
				String name = effect.method_5579().comp_349().method_5560().getString();
				// Durations for which method_48559 is true become Integer.MAX_VALUE, so they never
				// drop to the warning threshold.
				int duration = effect.method_48559() ? Integer.MAX_VALUE :
					effect.method_5584();
				Integer before = known.get(name);
				// Seconds become ticks at 20 per tick-second, so warn at 10 gives 200.
				int warnTicks = (int)warn.value * 20;
				// An ending warning fires only on the tick the duration crosses the threshold.
				// With 200, going from 210 to 190 warns, but going from 190 to 170 does not.
				if (before == null) {
					if (added.value) say("Эффект: " + name);
				} else if (ending.value && before > warnTicks && duration <= warnTicks) {
					say(name + " скоро закончится");
				}
				now.put(name, duration);
			}
			// Replacing the map drops expired effects, so a later reapplication is reported as
			// added again.
			known.clear();
			known.putAll(now);
		}
	}

	/**
	 * Скрывает ник игрока. Модуль только публикует singleton; места отрисовки
	 * вызывают {@link #hides}.
	 */
	public static final class Streamer extends Module {
		public static Streamer INSTANCE;
		public Streamer() {
			super("streamer", "Streamer Mode",
				"Скрывает ваш ник в Watermark, списке игроков и над головой",
				"eye");
			INSTANCE = this;
			keybind.key = -1;
			finishSettings();
		}
		/** Нужно ли скрывать ник. */
		public static boolean hides(String name) {
			class_310 client = class_310.method_1551();
			// The name must equal the one from method_1548().method_1676() exactly, case included;
			// null never matches.
			return INSTANCE != null && INSTANCE.isActive() && name != null
				&& name.equals(client.method_1548().method_1676());
		}
	}

	/**
	 * Пишет реальное время перед сообщением. Ключ не назначен.
	 */
	public static final class ChatTime extends Module {
		public static ChatTime INSTANCE;
		public final Setting.Bool seconds = new Setting.Bool(
			"seconds", "Показывать секунды", false);
		public ChatTime() {
			super("chattime", "Chat Helper",
				"Время перед каждым сообщением чата", "info");
			INSTANCE = this;
			keybind.key = -1;
			settings.add(seconds);
			finishSettings();
		}
		/** Добавляет к сообщению метку времени, если модуль включён. */
		public static class_2561 stamp(class_2561 message) {
			if (INSTANCE == null || !INSTANCE.isActive()) return message;
			// Uses local time, so 14:05 gives the prefix "[14:05] ", or "[14:05:09] " with seconds
			// on.
			String time = LocalTime.now().format(DateTimeFormatter.ofPattern(
				INSTANCE.seconds.value ? "HH:mm:ss" : "HH:mm"));
			// Builds a new text from an empty root: the prefix styled with class_124.field_1063,
			// then the original message.
			return class_2561.method_43473()
				.method_10852(class_2561.method_43470("[" + time + "] ").method_27692(class_124.field_1063))
				.method_10852(message);
		}
	}

	/**
	 * Опасная команда отправляется, только если её повторить в течение
	 * 5 секунд.
	 */
	public static final class SafeCommands extends Module {
		public static SafeCommands INSTANCE;
		public final Setting.Bool kill = new Setting.Bool(
			"kill", "/kill и /suicide", true);
		public final Setting.Bool spawn = new Setting.Bool(
			"spawn", "/spawn и /hub", false);
		public final Setting.Bool clan = new Setting.Bool(
			"clan", "Выход из клана", true);
		public final Setting.Bool pay = new Setting.Bool(
			"pay", "Переводы денег /pay", true);
		public final Setting.Bool sell = new Setting.Bool(
			"sell", "Продажа /ah sell", false);
		private String last = "";
		private long lastAt;
		public SafeCommands() {
			super("safecommands", "Command Safe",
				"Опасную команду нужно отправить дважды за 5 секунд",
				"shield");
			INSTANCE = this;
			keybind.key = -1;
			for (Setting setting : new Setting[] {kill, spawn, clan, pay, sell}) {
				settings.add(setting);
			}
			finishSettings();
		}
		private boolean dangerous(String command) {
			// Expects lowercase, trimmed input. Each pattern needs the command word followed by
			// the end or by whitespace, so "/killall" does not match, while "/c leave" does and
			// the spawn option also covers /lobby.
			return kill.value && command.matches("/(kill|suicide)(\\s.*)?")
				|| spawn.value && command.matches("/(spawn|hub|lobby)(\\s.*)?")
				|| clan.value && command.matches("/(clan|c) (leave|delete|disband)(\\s.*)?")
				|| pay.value && command.matches("/pay(\\s.*)?")
				|| sell.value && command.matches("/ah sell(\\s.*)?");
		}
		/** Разрешена ли отправка команды сейчас. */
		public static boolean allow(String command) {
			SafeCommands module = INSTANCE;
			if (module == null || !module.isActive()) return true;
			// Normalizing makes "/KILL " and "/kill" the same command for both matching and
			// confirmation.
			String normalized = command.trim().toLowerCase(Locale.ROOT);
			if (!module.dangerous(normalized)) return true;
			long now = System.currentTimeMillis();
			// The second identical send within 5000 ms goes through. Clearing last means a third
			// send asks for confirmation again.
			if (normalized.equals(module.last) && now - module.lastAt < 5000L) {
				module.last = "";
				return true;
			}
			// A different dangerous command replaces the pending one and restarts the 5-second
			// window. For example, "/pay x 10" is blocked at 0 ms, allowed at 3000 ms, and blocked
			// again at 9000 ms.
			module.last = normalized;
			module.lastAt = now;
			Toasts.show("Повторите команду, чтобы отправить: "
				+ command.trim(), Toasts.Kind.ERROR);
			return false;
		}
	}
}

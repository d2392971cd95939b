/*
 * Adds one zone to the list HudZones builds, covering the rectangle where Pick Up Notifier draws
 * its item list, so cards can keep clear of it. On first use add calls find to look up reflection
 * handles, then reads the live entries and display settings and rebuilds the list's rectangle with
 * the library's own anchor positioner in its scaled space, scaling it back to screen pixels. Any
 * throwable sets failed, after which add returns at once for the rest of the session.
 */
package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Reads where Pick Up Notifier draws its list, through reflection, and marks it as a zone so HUD cards can
 * keep clear of it.
 */
final class HudPickUpNotifier {
	/**
	 * Once set it is never cleared, so a broken lookup is logged a single time rather than every
	 * frame.
	 */
	private static boolean failed;

	private HudPickUpNotifier() {}

	static void add(int sw, int sh, List<HudZones.Zone> out) {
		if (failed || !HudZones.loaded("pickupnotifier") || HudZones.reserved("pickupnotifier:list")) return;
		try {
			// If find throws partway, the catch sets failed, so a half-filled set of handles is
			// never used on a later call.
			if (instanceField == null) find();
			Object handler = instanceField.get(null);
			Collection<?> entries = ((Map) getCollector.invoke(handler)).values();
			// No entries means no list is drawn, so no zone is added.
			if (entries.isEmpty()) return;
			Object cfg = configGet.invoke(config.get(null), clientConfig);
			Object d = display.get(cfg);
			float scale = (Float) displayScale.invoke(d);
			// Written as a negated comparison so NaN is rejected as well as zero and negatives,
			// keeping the divisions below finite.
			if (!(scale > 0)) return;
			Font font = Minecraft.getInstance().font;
			int widest = 0;
			for (Object e : entries) widest = Math.max(widest, (Integer) entryWidth.invoke(e, font));
			int lineH = elementHeight.getInt(null);
			// Work in Pick Up Notifier's own scaled screen space.
			int sw2 = (int) (sw / scale), sh2 = (int) (sh / scale);
			// One line per entry, capped at the maxHeight fraction of the scaled height; for
			// example 5 entries of 10 px give 50, but with sh2 of 200 and maxHeight 0.2 the cap is
			// 40.
			int h = Math.min(lineH * entries.size(), (int) (sh2 * maxHeight.getDouble(d)));
			// Offsets are divided by scale as well, so every input to the positioner is in the
			// same scaled space.
			Object positioner = createPositioner.invoke(corner.get(d), sw2, sh2, widest, h);
			ScreenRectangle r = (ScreenRectangle)
					getRectangle.invoke(positioner, (int) (offsetX.getInt(d) / scale), (int) (offsetY.getInt(d) / scale));
			// Floor the origin, ceil the size, so the zone covers the whole list.
			int x = (int) Math.floor(r.left() * scale), y = (int) Math.floor(r.top() * scale);
			int w = (int) Math.ceil(r.width() * scale), hh = (int) Math.ceil(r.height() * scale);
			if (w > 0 && hh > 0) {
				out.add(new HudZones.Zone(HudZones.Kind.PICKUPS, "pickupnotifier:list", new HudPanel.Rect(x, y, w, hh)));
			}
		} catch (Throwable t) {
			failed = true;
			TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read Pick Up Notifier's list; cards may overlap it", t);
		}
	}

	// Reflection handles into Pick Up Notifier, looked up once.
	private static Field instanceField, config, display, corner, offsetX, offsetY, maxHeight, elementHeight;
	private static Method getCollector, configGet, displayScale, entryWidth, createPositioner, getRectangle;
	private static Class<?> clientConfig;

	/**
	 * Loads each class with initialization off and resolves members by name; any name that is
	 * absent throws, which add's catch turns into the failed state.
	 */
	private static void find() throws ReflectiveOperationException {
		ClassLoader cl = HudPickUpNotifier.class.getClassLoader();
		Class<?> handler = Class.forName("fuzs.pickupnotifier.common.client.handler.DrawEntriesHandler", false, cl);
		instanceField = handler.getField("INSTANCE");
		getCollector = handler.getMethod("getCollector");
		config = Class.forName("fuzs.pickupnotifier.common.PickUpNotifier", false, cl).getField("CONFIG");
		configGet = Class.forName("fuzs.puzzleslib.common.api.config.v3.ConfigHolder", false, cl)
				.getMethod("get", Class.class);
		clientConfig = Class.forName("fuzs.pickupnotifier.common.config.ClientConfig", false, cl);
		display = clientConfig.getField("display");

		Class<?> displayConfig = Class.forName("fuzs.pickupnotifier.common.config.ClientConfig$DisplayConfig",
				false, cl);
		corner = displayConfig.getField("screenCorner");
		offsetX = displayConfig.getField("offsetX");
		offsetY = displayConfig.getField("offsetY");
		maxHeight = displayConfig.getField("maxHeight");
		displayScale = displayConfig.getMethod("getDisplayScale");

		Class<?> entry = Class.forName("fuzs.pickupnotifier.common.client.gui.entry.DisplayEntry", false, cl);
		entryWidth = entry.getMethod("getEntryWidth", Font.class);
		elementHeight = entry.getField("ELEMENT_HEIGHT");

		Class<?> anchor = Class.forName("fuzs.puzzleslib.common.api.client.gui.v2.AnchorPoint", false, cl);
		createPositioner = anchor.getMethod("createPositioner", int.class, int.class, int.class, int.class);
		Class<?> positioner = Class.forName("fuzs.puzzleslib.common.api.client.gui.v2.AnchorPoint$Positioner",
				false, cl);
		getRectangle = positioner.getMethod("getRectangle", int.class, int.class);
	}
}

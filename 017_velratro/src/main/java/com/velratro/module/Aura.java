/*
 * Declares the settings for an aura drawn under players' feet: a style from FxEffects.THEME10, a
 * 50–200% size, orbiting lights, and whether it shows on the local player or on others. Its module
 * keybind starts unset.
 */
package com.velratro.module;

/**
 * Aura effect under players' feet.
 */
public final class Aura extends Module {
	public static Aura INSTANCE;
	public final Setting.Mode style = new Setting.Mode("style", "Вид", 1, FxEffects.THEME10);
	public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 50, 200, 5, 100);
	public final Setting.Bool orbits = new Setting.Bool("orbits", "Огоньки по орбите", true);
	public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
	public final Setting.Bool others = new Setting.Bool("others", "Показывать на других игроках", false);
	public Aura() {
		super("aura", "Aura", "Аура под ногами: лава, душа, пустота и другие", "circles");
		INSTANCE = this;
		keybind.key = -1;
		for (Setting s : new Setting[] {
				new Setting.Section("ВИД"), style, size, orbits,
				new Setting.Section("КОМУ ПОКАЗЫВАТЬ"), self, others}) settings.add(s);
		finishSettings();
	}
}

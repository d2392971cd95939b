/*
 * Turns two configurable keys into repeated attack and use-item actions, each mouse button with
 * its own rate and mode. Each tick reads both keys, flips a toggle on a fresh press in toggle
 * mode, and fires through MinecraftAccessor once the button's next due time, kept in nanoseconds,
 * has passed.
 */
package com.velratro.module;

import com.velratro.mixin.MinecraftAccessor;

import net.minecraft.class_310;

/**
 * Autoclicker with keybinds.
 */
public final class AutoClicker extends Module {

	public final Setting.Section leftSection = new Setting.Section("ЛЕВАЯ КНОПКА МЫШИ");
	public final Setting.Key leftKey = new Setting.Key("leftKey", "Клавиша левых кликов", -1);
	public final Setting.Slider leftCps = new Setting.Slider("leftCps", "Левые клики, CPS", 1, 20, 1, 10);
	public final Setting.Mode leftMode = new Setting.Mode("leftMode", "Режим левых кликов", 0,
			"Пока зажата клавиша", "Нажатие включает");
	public final Setting.Section rightSection = new Setting.Section("ПРАВАЯ КНОПКА МЫШИ");
	public final Setting.Key rightKey = new Setting.Key("rightKey", "Клавиша правых кликов", -1);
	public final Setting.Slider rightCps = new Setting.Slider("rightCps", "Правые клики, CPS", 1, 20, 1, 10);
	public final Setting.Mode rightMode = new Setting.Mode("rightMode", "Режим правых кликов", 0,
			"Пока зажата клавиша", "Нажатие включает");

	/**
	 * The toggle states persist across ticks and are cleared only when the module is disabled.
	 */
	private boolean leftWas, rightWas, leftToggle, rightToggle;
	private long nextLeft, nextRight;

	public AutoClicker() {
		super("autoclicker", "Auto Clicker",
				"Левые и правые клики с отдельными CPS, клавишами и режимами работы", "keys");
		keybind.key = -1;
		for (Setting s : new Setting[] {leftSection, leftKey, leftCps, leftMode,
				rightSection, rightKey, rightCps, rightMode}) settings.add(s);
		finishSettings();
	}

	@Override
	public void tick() {
		class_310 mc = class_310.method_1551();
		// No world or an open screen pauses clicking; because the flags reset, a key still held
		// when clicking resumes counts as a new press and flips its toggle.
		if (!enabled || mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null
				|| mc.method_22683() == null) {
			leftWas = rightWas = false;
			return;
		}
		boolean leftNow = KeyInput.isDown(mc.method_22683(), leftKey.key);
		boolean rightNow = KeyInput.isDown(mc.method_22683(), rightKey.key);
		if (leftNow && !leftWas && leftMode.index == 1) leftToggle = !leftToggle;
		if (rightNow && !rightWas && rightMode.index == 1) rightToggle = !rightToggle;
		leftWas = leftNow;
		rightWas = rightNow;
		// Mode 0 clicks while the key is held, mode 1 follows the toggle.
		boolean left = leftMode.index == 0 ? leftNow : leftToggle;
		boolean right = rightMode.index == 0 ? rightNow : rightToggle;
		long now = System.nanoTime();
		MinecraftAccessor accessor = (MinecraftAccessor) mc;
		if (left && now >= nextLeft) {
			accessor.velratro$startAttack();
			// The interval is one second divided by CPS: 10 CPS schedules the next click
			// 100,000,000 ns later. At most one click fires per call, so the real rate cannot
			// exceed how often tick runs.
			nextLeft = now + (long) (1_000_000_000 / leftCps.value);
		} else if (!left) nextLeft = now;
		if (right && now >= nextRight) {
			accessor.velratro$startUseItem();
			nextRight = now + (long) (1_000_000_000 / rightCps.value);
		} else if (!right) nextRight = now;
	}

	@Override
	protected void onToggle() {
		// Disabling clears both toggles, so after re-enabling, clicking stays off until a key is
		// pressed again.
		if (!enabled) leftToggle = rightToggle = false;
	}
}

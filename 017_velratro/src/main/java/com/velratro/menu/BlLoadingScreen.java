/*
 * Shows a loading message through LoadingArt alone. The text is read once at construction, and
 * method_25394 is replaced so that it draws only that art. The menu's draw and method_25420 both
 * do nothing, so none of the base menu is painted.
 */
package com.velratro.menu;

import net.minecraft.class_2561;
import net.minecraft.class_332;

public final class BlLoadingScreen extends MenuBase {

	private final String text;

	public BlLoadingScreen(class_2561 message) {
		super("velratro", null);
		this.text = message.getString();
	}

	@Override public boolean method_25422() { return false; }
	@Override protected boolean showAccount() { return false; }
	@Override protected boolean showSwitch() { return false; }
	@Override protected boolean menuKeyOpens() { return false; }

	@Override
	protected void draw(class_332 g) {
	}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
		LoadingArt.draw(g, text);
	}

	@Override
	public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
	}
}

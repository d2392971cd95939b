/*
 * Restyles a wrapped class_419 screen while that screen's own buttons still do the work.
 * method_25426 sizes the wrapped screen to this one and gathers its visible class_4264 children.
 * draw reads the title and detail from the wrapped screen on each frame. It mirrors each gathered
 * button, placed after an optional reconnect button and before a copy button.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.mixin.DisconnectedAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_419;
import net.minecraft.class_4264;
import net.minecraft.class_437;

public final class BlErrorScreen extends MenuBase {

	private final class_419 vanilla;
	private final List<class_339> buttons = new ArrayList<>();
	private long copiedAt;

	public BlErrorScreen(class_419 vanilla) {
		super(vanilla.method_25440().getString(), null);
		this.vanilla = vanilla;
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		vanilla.method_25423(field_22789, field_22790);
		buttons.clear();
		for (class_364 child : vanilla.method_25396()) collect(child);
	}

	private void collect(Object obj) {
		// Only children with field_22764 set are kept, and the list is rebuilt on every init.
		if (obj instanceof class_4264 b && b.field_22764) buttons.add(b);
	}

	@Override protected boolean menuKeyOpens() { return false; }
	@Override public boolean method_25422() { return false; }
	@Override protected boolean showAccount() { return false; }
	@Override protected boolean showSwitch() { return false; }
	@Override protected class_437 vanillaScreen() { return vanilla; }

	@Override
	protected void draw(class_332 g) {
		float pad = 72;
		float tx = fx + (fw - sw) / 2f + pad;
		float bottom = sh - 70;

		String detail = ((DisconnectedAccessor) vanilla).velratro$details().comp_2853().getString();
		List<String> lines = new ArrayList<>();
		for (String part : detail.split("\n"))
			if (!part.isBlank())
				lines.addAll(Gfx.wrap(Gfx.Face.REGULAR, part, 19, Math.min(900, sw - pad * 2), 6));
		// Capping the text at 9 lines limits how far the block grows upward.
		if (lines.size() > 9) lines = lines.subList(0, 9);
		// The text block is anchored to the bottom: with sh 1080 and 3 lines, bottom is 1010 and
		// blockTop is 1010 - 54 - 34 - 90 = 832.
		float blockTop = bottom - 54 - 34 - lines.size() * 30;
		float a = appear(0);
		float lift = begin(g, a, pad + 300, blockTop - 40);
		Gfx.text(g, Gfx.Face.BOLD, vanilla.method_25440().getString(), pad, blockTop - 36, 0xFFFFFFFF, 40);
		end(g, a, lift);
		a = appear(2);
		lift = begin(g, a, pad + 300, blockTop + 40);
		for (int i = 0; i < lines.size(); i++)
			Gfx.text(g, Gfx.Face.REGULAR, lines.get(i), pad, blockTop + 12 + i * 30, 0xCCFFFFFF, 19);
		end(g, a, lift);

		float cx = pad, by = bottom - 54;
		boolean hasLast = LastServer.known();

		if (hasLast) {
			a = appear(3);
			lift = begin(g, a, cx + 260 / 2f, by + 27);
			actionButton(g, "errAgain", cx, by, 260, 54, "Переподключиться", null,
				true, true, LastServer::connect);
			end(g, a, lift);
			cx += 260 + 14;
		}

		for (int i = 0; i < buttons.size(); i++) {
			class_339 b = buttons.get(i);
			String lbl = b.method_25369().getString();
			float w = Math.max(240, Gfx.width(Gfx.Face.MEDIUM, lbl, 17) + 64);
			float bx = cx;
			// The first mirrored button gets the true flag that the reconnect button passes only
			// when reconnect is absent, so at most one button has it. Each click is forwarded as a
			// synthetic event placed 1 past method_46426 and half of method_25364 past
			// method_46427.
			a = appear(4 + i);
			lift = begin(g, a, bx + w / 2f, by + 27);
			// forward a synthetic left click to the vanilla button
			actionButton(g, "err" + i, bx, by, w, 54, lbl, null,
				i == 0 && !hasLast, b.field_22763, () -> b.method_25402(new class_11909(
					b.method_46426() + 1, b.method_46427() + b.method_25364() / 2.0,
					new class_11910(0, 0)), false));
			end(g, a, lift);
			cx += w + 14;
		}

		// The label confirms the copy for 2000 ms after copiedAt, which starts at 0.
		String copyLbl = System.currentTimeMillis() - copiedAt < 2000 ? "Скопировано" : "Скопировать ошибку";
		a = appear(4 + buttons.size());
		lift = begin(g, a, cx + 120, by + 27);
		actionButton(g, "errCopy", cx, by, 260, 54, copyLbl, null,
			false, true, () -> {
			field_22787.field_1774.method_1455(
				vanilla.method_25440().getString() + "\n" + detail);
			copiedAt = System.currentTimeMillis();
		});
		end(g, a, lift);
	}
}

package com.velratro.gui.pages;

import com.velratro.gui.Gfx;
import com.velratro.gui.PageCtx;
import com.velratro.module.Profiles;
import com.velratro.module.Skins;

import java.util.List;

import net.minecraft.class_332;

/** Мелкие переиспользуемые кирпичики UI, чтобы страницы не дублировали код. */
final class Ui {

	private Ui() {
	}

	/** Аватар игрока: фото из профиля или лицо со скина, в рамке. */
	static void avatar(class_332 g, PageCtx ctx, String player, float x, float y, float size) {
		Profiles.Profile p = Profiles.get(player);
		if (p.avatar != null) {
			// The photo is drawn as a 64×64 texture, the size ProfilePage produces, scaled up or
			// down to size.
			Gfx.texture(g, p.avatar, 64, 64, x, y, size);
			// The frame corner radius is 18% of the side, about 20 for a 112-pixel avatar.
			Gfx.box(g, x, y, size, size, size * 0.18f, 0, ctx.th.border);
		} else {
			Gfx.skinFace(g, Skins.of(player), x, y, size);
			Gfx.box(g, x, y, size, size, size * 0.18f, 0, ctx.th.border);
		}
	}

	/** Кружок-индикатор: зелёный при {@code on}, иначе приглушённый. */
	static void dot(class_332 g, PageCtx ctx, float x, float y, boolean on) {
		Gfx.rrect(g, x, y, 10, 10, 5, on ? 0xFF4ADE80 : Gfx.a(ctx.th.muted, 0.5f));
	}

	static boolean has(List<String> list, String name) {
		for (String s : list) {
			// Names match ignoring case.
			if (s.equalsIgnoreCase(name)) return true;
		}
		return false;
	}
}

/*
 * Lets the player edit a short bio and set or remove an avatar photo on their profile. The bio
 * draft stays null until render copies it from the player's stored profile, and opened() resets it
 * to null so each visit starts from the saved text. The typing callbacks and clear() only edit a
 * draft that is already loaded. The focus flag decides, through typing(), whether keystrokes go to
 * the bio field. A picked photo is turned into a small PNG by toAvatarPng, checked for size and
 * passed to Activity.saveProfile, which the save and remove buttons also call with other
 * arguments.
 */
package com.velratro.gui.pages;

import com.velratro.gui.Gfx;
import com.velratro.gui.Page;
import com.velratro.gui.PageCtx;
import com.velratro.gui.Toasts;
import com.velratro.menu.FileDialogs;
import com.velratro.module.Activity;
import com.velratro.module.Profiles;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** «Профиль»: аватарка и описание «о себе», видимые друзьям и группе. */
public final class ProfilePage implements Page {

	private static final Logger LOG = LoggerFactory.getLogger("velratro");

	/** Максимальная длина описания. */
	private static final int BIO_MAX = 80;
	/** Сторона итоговой аватарки в пикселях. */
	private static final int AVATAR_SIZE = 64;

	/**
	 * Draft of the bio; null means it has not yet been read from the profile.
	 */
	private String bio;
	/**
	 * True while the bio field takes keyboard input; Enter, Escape, blur() and saving clear it.
	 */
	private boolean focus;

	@Override
	public String subtitle() {
		return "Аватарка и описание видны вашим друзьям и группе";
	}

	@Override
	public boolean typing() {
		return focus;
	}

	@Override
	public void blur() {
		focus = false;
	}

	@Override
	public void opened() {
		bio = null; // описание перечитается из профиля при следующей отрисовке
	}

	@Override
	public String text() {
		return bio == null ? "" : bio;
	}

	@Override
	public void clear() {
		if (bio != null) bio = "";
	}

	@Override
	public void charTyped(String s) {
		if (bio == null) return;
		// Control characters such as pasted newlines or tabs are dropped before appending.
		s = s.replaceAll("[\\p{Cntrl}]", "");
		// Truncates to BIO_MAX UTF-16 chars: with a 78-char bio and "abcd" typed, min(80, 82)
		// keeps only "ab".
		bio = (bio + s).substring(0, Math.min(BIO_MAX, bio.length() + s.length()));
	}

	@Override
	public void key(int keyCode) {
		// Backspace on an empty or unloaded draft does nothing.
		if (keyCode == GLFW.GLFW_KEY_BACKSPACE && bio != null && !bio.isEmpty()) {
			bio = bio.substring(0, bio.length() - 1);
		} else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_ESCAPE) {
			focus = false;
		}
	}

	/** Обрезает картинку по центру до квадрата и сжимает в PNG-аватарку 64×64. */
	private static byte[] toAvatarPng(Path file) throws IOException {
		byte[] raw = Files.readAllBytes(file);
		// stbi_load_from_memory reads from a native buffer, so the bytes are copied off-heap here
		// and freed in the outer finally.
		ByteBuffer in = MemoryUtil.memAlloc(raw.length);
		ByteBuffer pixels = null;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			in.put(raw).flip();
			IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), c = stack.mallocInt(1);
			// Requesting 4 channels makes every decoded pixel RGBA, which the 4-byte indexing
			// below relies on.
			pixels = STBImage.stbi_load_from_memory(in, w, h, c, 4);
			if (pixels == null) {
				throw new IOException("формат не распознан: " + STBImage.stbi_failure_reason());
			}
			int sw = w.get(0), sh = h.get(0);
			// Centre crop: a 300×200 image gives side 200, ox 50, oy 0.
			int side = Math.min(sw, sh), ox = (sw - side) / 2, oy = (sh - side) / 2;
			try (class_1011 out = new class_1011(AVATAR_SIZE, AVATAR_SIZE, true)) {
				for (int y = 0; y < AVATAR_SIZE; y++) {
					for (int x = 0; x < AVATAR_SIZE; x++) {
						// усредняем блок — так уменьшение не рвёт пиксели
						int x0 = ox + x * side / AVATAR_SIZE, x1 = Math.max(x0 + 1, ox + (x + 1) * side / AVATAR_SIZE);
						// Each output pixel averages its block of source pixels: with side 200,
						// y=0 covers rows 0 to 2. The max keeps a block at least one pixel wide
						// when side is under 64, so small images are repeated, not skipped.
						int y0 = oy + y * side / AVATAR_SIZE, y1 = Math.max(y0 + 1, oy + (y + 1) * side / AVATAR_SIZE);
						long r = 0, g = 0, b = 0, al = 0;
						int n = 0;
						for (int py = y0; py < y1; py++) {
							for (int px = x0; px < x1; px++) {
								int i = (py * sw + px) * 4;
								r += pixels.get(i) & 0xFF;
								g += pixels.get(i + 1) & 0xFF;
								b += pixels.get(i + 2) & 0xFF;
								al += pixels.get(i + 3) & 0xFF;
								n++;
							}
						}
						// n is at least 1 because of the max above, so the division cannot be by
						// zero.
						int pa = (int) (al / n), pb = (int) (b / n), pg = (int) (g / n), pr = (int) (r / n);
						out.method_4305(x, y, (pa << 24) | (pb << 16) | (pg << 8) | pr); // пиксель в формате ABGR
					}
				}
				// The image is written to a temporary file and read back, and the file is deleted
				// even if writing fails.
				Path tmp = Files.createTempFile("blv-avatar", ".png");
				try {
					out.method_4314(tmp);
					return Files.readAllBytes(tmp);
				} finally {
					Files.deleteIfExists(tmp);
				}
			}
		} finally {
			if (pixels != null) STBImage.stbi_image_free(pixels);
			MemoryUtil.memFree(in);
		}
	}

	private void pickAvatar() {
		Path file;
		try {
			file = FileDialogs.chooseImage("Выберите фото для профиля",
					Path.of(System.getProperty("user.home", ".")));
		} catch (Throwable t) {
			LOG.error("Окно выбора файла недоступно", t);
			Toasts.show("Окно выбора файла недоступно (на Linux нужен zenity или kdialog)", Toasts.Kind.ERROR);
			return;
		}
		if (file == null) return; // выбор отменён

		// Conversion, size check and save share one handler, so a failure shows the exception's
		// message or, lacking one, its class name.
		try {
			byte[] png = toAvatarPng(file);
			// предельный размер сжатой аватарки
			if (png.length > 24000) {
				Toasts.show("Фото слишком тяжёлое после сжатия, выберите другое", Toasts.Kind.ERROR);
				return;
			}
			Activity.saveProfile(null, png, false);
		} catch (Throwable t) {
			LOG.error("Не удалось подготовить фото {}", file, t);
			Toasts.show("Не удалось загрузить фото: "
					+ (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()), Toasts.Kind.ERROR);
		}
	}

	@Override
	public void render(class_332 g, PageCtx ctx) {
		String me = class_310.method_1551().method_1548().method_1676();
		Profiles.Profile my = Profiles.get(me);
		// The draft is loaded lazily here, which is why input before the first render is ignored.
		if (bio == null) bio = my.bio; // черновик из настоящего описания

		// Only a warning is drawn; the buttons below stay active.
		if (!Activity.configured() || !Activity.connected()) {
			Gfx.text(g, Gfx.Face.REGULAR, "Нет связи с сервером, профиль сохранить нельзя",
					ctx.x + 4, ctx.y + 10, 0xFFE5736A, 13);
		}

		// карточка шапки: аватар крупно + ник, рядом кнопки
		float[] z0 = ctx.begin(g, 0, ctx.x + ctx.w / 2, ctx.y + 86);
		Ui.avatar(g, ctx, me, ctx.x, ctx.y + 30, 112);
		Gfx.text(g, Gfx.Face.BOLD, me, ctx.x + 132, ctx.y + 54, ctx.th.text, 24);
		Gfx.text(g, Gfx.Face.REGULAR, "Это вы", ctx.x + 132, ctx.y + 82, ctx.th.muted, 13);

		ctx.button(g, "pf-photo", ctx.x + 132, ctx.y + 104, 150, 38, "Выбрать фото", true, this::pickAvatar);
		// Removal first asks for confirmation, then saves with no bio, no image and the remove
		// flag set.
		ctx.button(g, "pf-rm", ctx.x + 292, ctx.y + 104, 130, 38, "Убрать фото", false,
				() -> ctx.confirm.ask("Убрать фото?", "Ваша аватарка будет удалена с сервера, "
								+ "друзья и группа увидят обычный значок.", "Убрать",
						() -> Activity.saveProfile(null, null, true)));
		ctx.end(g, z0);

		// карточка «О себе»
		float[] z1 = ctx.begin(g, 1, ctx.x + ctx.w / 2, ctx.y + 230);
		Gfx.text(g, Gfx.Face.BOLD, "О себе", ctx.x, ctx.y + 174, ctx.th.text, 16);
		ctx.field(g, "pf-bio", ctx.x, ctx.y + 192, ctx.w, 44, bio, "Пара слов о себе (до " + BIO_MAX + " символов)",
				focus, () -> focus = true);
		// The counter is right-aligned by subtracting its measured width from the card's right
		// edge.
		Gfx.text(g, Gfx.Face.REGULAR, bio.length() + " / " + BIO_MAX, ctx.x + ctx.w
						- Gfx.width(Gfx.Face.REGULAR, bio.length() + " / " + BIO_MAX, 12) - 4, ctx.y + 252,
				ctx.th.muted, 12);
		ctx.button(g, "pf-save", ctx.x, ctx.y + 270, 180, 40, "Сохранить описание", true, () -> {
			Activity.saveProfile(bio, null, false);
			focus = false;
		});
		ctx.end(g, z1);
	}
}

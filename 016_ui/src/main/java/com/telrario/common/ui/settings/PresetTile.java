package com.telrario.common.ui.settings;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Input;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.icons.IconDraw;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.world.item.ItemStack;

/**
 * A clickable tile for one preset: a picture or icon, its name and a short summary. Right-click opens
 * the host's menu when there is one.
 */
final class PresetTile extends GfxButton {

  private static final int ICON = 32;

  /** Inner margin. */
  private static final int PAD = 4;

  /** Height of the name line. */
  private static final int NAME_H = 12;

  /** Most lines the summary wraps to. */
  private static final int SUMMARY_LINES = 3;

  private static final int LINE_H = 10;

  private final Look look;
  private final Setting s;
  /** Whether pictures and icons are drawn. */
  private final boolean items;
  /** The content area's visible bounds, to crop the picture to. */
  private final Supplier<ScreenRectangle> clip;
  /** Applies this tile's preset. */
  private final Runnable apply;
  /** Opened on right-click; null when there is none. */
  private final Consumer<PresetTile> menu;
  /** Height of the picture band. */
  private final int pictureH;

  PresetTile(Look look, Setting s, int w, boolean items, Supplier<ScreenRectangle> clip, Runnable apply,
      Consumer<PresetTile> menu) {
    // The height is fixed here from the summary at width w; a tile has to be rebuilt to take a new
    // width.
    super(0, 0, w, height(s, w), s.label);
    this.look = look;
    this.s = s;
    this.items = items;
    this.clip = clip;
    this.apply = apply;
    this.menu = menu;
    this.pictureH = pictureHeight(s, w);
  }

  Setting setting() {
    return s;
  }

  private static int pictureHeight(Setting s, int w) {
    // A picture's band is kept within 24 to 96 pixels, so a request of 200 gets 96; without a
    // picture the band is ICON high.
    return s.picture != null ? Math.min(96, Math.max(24, s.pictureHeight.applyAsInt(w - 2 * PAD))) : ICON;
  }

  /** The tile's height at width {@code w}: picture, name line and summary. */
  static int height(Setting s, int w) {
    int lines = summary(s, w - 2 * PAD).size();
    // At w 100 with no picture and two summary lines: 4 + 32 + 4 + 12 + 2 + 20 + 4 = 78. With no
    // summary the 2-pixel gap is dropped too.
    return PAD + pictureHeight(s, w) + PAD + NAME_H + (lines > 0 ? 2 + lines * LINE_H : 0) + PAD;
  }

  /** The summary wrapped to {@code w}, at most three lines; the last line is trimmed to fit. */
  static List<String> summary(Setting s, int w) {
    List<String> out = new ArrayList<>();
    if (s.summary == null) return out;
    Font font = Minecraft.getInstance().font;
    String line = "";
    String[] words = s.summary.getString().split(" ");
    for (int i = 0; i < words.length; i++) {
      String next = line.isEmpty() ? words[i] : line + " " + words[i];
      // A word is never moved down onto a line of its own while the current line is empty; it
      // stays and is trimmed later.
      if (font.width(next) > w && !line.isEmpty()) {
        out.add(Text.trim(font, line, w));
        line = words[i];
        // After two full lines the remaining words all go on the third, so the summary never
        // exceeds SUMMARY_LINES.
        if (out.size() == 2) {
          line = String.join(" ", Arrays.copyOfRange(words, i, words.length));
          break;
        }
      } else {
        line = next;
      }
    }
    if (!line.isEmpty()) out.add(Text.trim(font, line, w)); // a single word wider than a tile still has to fit it
    return out;
  }

  /** Whether the preset is in use. */
  private boolean inUse() {
    return s.preset != null && s.preset.inUse();
  }

  @Override
  public void onPress(Input input) {
    // Applying the preset already in use changes nothing.
    if (!inUse()) apply.run();
  }

  /** Right-click opens the menu; other clicks press as usual. */
  @Override
  public boolean mouseClicked(Click click, boolean doubleClick) {
    // Button 1 is the right button; it opens the menu only when the tile is active, visible and
    // under the pointer.
    if (menu != null && click.button() == 1 && active && visible && isMouseOver(click.x(), click.y())) {
      menu.accept(this);
      return true;
    }
    return super.mouseClicked(click, doubleClick);
  }

  @Override
  public boolean isHoveredOrFocused() {
    return Vanilla.hot(this);
  }

  @Override
  protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
    boolean inUse = inUse();
    boolean hot = active && isHoveredOrFocused();
    int x = getX();
    int y = getY();
    int w = width;
    int h = height;
    int px = x + PAD;
    int py = y + PAD;
    int pw = w - 2 * PAD;

    // Hover is passed as false while in use, so the in-use look wins over the hover look.
    Controls.plate(ctx, look, x, y, w, h, active, hot && !inUse, inUse, false);

    // The picture, cropped to its band and the visible area, or a centred icon.
    if (s.picture != null) {
      ScreenRectangle area = new ScreenRectangle(px, py, pw, pictureH);
      // The intersection is null once the tile is scrolled out of view, and then nothing is drawn.
      ScreenRectangle shown = clip.get() == null ? area : area.intersection(clip.get());
      if (items && shown != null) {
        // Scissor and disableScissor are paired, so the crop doesn't reach later drawing.
        ctx.enableScissor(shown.left(), shown.top(), shown.right(), shown.bottom());
        s.picture.draw(ExtractorGfx.unwrap(ctx), px, py, pw, shown);
        ctx.disableScissor();
      }
    } else if (items && s.iconName != null) {
      IconDraw.draw(ctx, s.iconName, 0x6AA9FF, x + (w - ICON) / 2, py, ICON, 0xFF000000);
    } else if (items && s.icon != null) {
      // A supplier that throws draws an empty stack.
      ItemStack stack;
      try {
        stack = s.icon.get();
      } catch (RuntimeException e) {
        stack = ItemStack.EMPTY;
      }
      // Push and pop are paired so the translate and scale don't reach later drawing; 32 / 16
      // draws the 16-pixel item at twice its size.
      ctx.pose().pushMatrix();
      ctx.pose().translate(x + (w - ICON) / 2.0f, py);
      ctx.pose().scale((float) ICON / 16, (float) ICON / 16);
      ctx.fakeItem(stack, 0, 0);
      ctx.pose().popMatrix();
    }

    if (inUse) Icons.CHECK.draw(ctx, x + w - PAD - Icons.CHECK.w() - 1, y + PAD + 1);

    Font font = Minecraft.getInstance().font;
    String name = Text.trim(font, s.label.getString(), pw);
    int color = Controls.labelColor(look, active, hot && !inUse, inUse, false);
    boolean shadow = Controls.house(look) ? House.SHADOW || color == 0xFFFFFFFF : Text.shadow(color);
    ctx.text(font, name, x + (w - font.width(name)) / 2, py + pictureH + PAD + 2, color, shadow);

    // The summary is dimmed unless the tile is in use or hovered.
    int ly = py + pictureH + PAD + NAME_H + 2;
    // The dimmed colour applies only when the tile is neither in use nor hovered; otherwise the
    // summary takes the name's colour.
    int quiet = !inUse && !hot
        ? (Controls.house(look) ? Controls.labelColor(look, false, false, false, false) : 0xFFD0D0D0)
        : color;
    boolean quietShadow = Controls.house(look) ? House.SHADOW : Text.shadow(quiet);
    for (String line : summary(s, pw)) {
      ctx.text(font, line, x + (w - font.width(line)) / 2, ly, quiet, quietShadow);
      ly += LINE_H;
    }
  }

  protected void updateWidgetNarration(NarrationElementOutput out) {
    defaultButtonNarrationText(out);
  }
}

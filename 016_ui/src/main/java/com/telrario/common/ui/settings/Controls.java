package com.telrario.common.ui.settings;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.GfxSlider;
import com.telrario.common.ui.GfxWidget;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Input;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.icons.IconDraw;
import com.telrario.common.ui.vanilla.ItemPicker;
import com.telrario.common.ui.vanilla.PackColours;
import com.telrario.common.ui.vanilla.PopupList;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

final class Controls {
  private Controls() {}

  /**
   * Every widget here branches on this: the house look draws itself, and any other look uses the
   * vanilla drawing.
   */
  static boolean house(Look look) { return look == Look.TELRARIO; }

  static void plate(Gfx ctx, Look look, int x, int y, int w, int h, boolean active, boolean hot, boolean pressed, boolean armed) {
    if (!house(look)) { Vanilla.button(ctx, x, y, w, h, active, hot, pressed); return; }
    // States are checked in a fixed order: armed beats pressed, pressed beats inactive, and
    // inactive beats hover. An inactive armed or pressed button still draws raised.
    if (armed) House.raised(ctx, x, y, w, h, hot ? House.shade(0xff8c3a3a, 0.12f) : 0xff8c3a3a);
    else if (pressed) House.raised(ctx, x, y, w, h, hot ? House.shade(House.accent(), 0.12f) : House.accent());
    else if (!active) House.sunken(ctx, x, y, w, h);
    else if (hot) House.raised(ctx, x, y, w, h, House.accent());
    else House.raised(ctx, x, y, w, h);
  }

  /** Label colour for a button face in the given state. */
  static int labelColor(Look look, boolean active, boolean hot, boolean pressed, boolean armed) {
    // Any coloured raised face (armed, pressed or hot) takes a white label.
    if (house(look)) return armed || pressed || hot ? 0xffffffff : active ? House.TEXT : House.TEXT_OFF;
    // In vanilla the label is grey only when inactive and not pressed. Armed overrides both.
    int c = armed ? 0xffff5555 : !active && !pressed ? 0xffa0a0a0 : 0xffffffff;
    return Vanilla.onButton(c, active, hot, pressed);
  }

  /**
   * The shared button. {@code onPress} fires on click; a {@code chosen} button ignores further
   * presses unless it is a {@code toggle}. A button with a {@code confirm} label needs a second
   * press while armed. Can draw an icon, a picked item, a glyph or a dropdown chevron with its
   * label, and an optional side action on its right edge.
   */
  static class Btn extends GfxButton {
    /** How long a destructive button waits for the second press before it stands down. */
    private static final long ARMED_MS = 4_000;

    final Look look;
    private final Runnable onPress;

    BooleanSupplier chosen = () -> false;
    boolean toggle = false;
    /** The second-press label to show while armed, or null when this button never asks twice. */
    Component confirm = null;
    /** Label shown instead of the message while the button is chosen. */
    Component chosenLabel = null;
    /** Icon drawn beside the label, or alone when {@code iconOnly} or {@code ghost} is set. */
    Icons.Icon icon = null;
    boolean square = false;
    /** Draws only the icon, centred, without the label. */
    boolean iconOnly = false;
    /** Draws the icon through {@link KitStyle#ghost} instead of a plate. */
    boolean ghost = false;
    /** Key of an item drawn through {@link IconDraw} in {@code pickedRgb} beside the label. */
    Supplier<String> picked;
    int pickedRgb;
    boolean leftAligned = false;
    /** Draws a chevron to the right of the label. */
    boolean dropdown = false;
    /** A glyph drawn in place of the label, in the label's colour. */
    String[] glyph = null;
    /** A second action riding the right edge of this button, and its icon. */
    Icons.Icon sideIcon = null;
    Runnable sideAction = null;
    /** Whether the mouse was over the side action on the last drawn frame. */
    private boolean sideHot;

    /** When the button was armed, or 0 when it is not. */
    private long armedAt = 0;

    /** Whether the second press is live. */
    boolean armed() { return armedAt != 0 && System.currentTimeMillis() - armedAt < ARMED_MS; }

    Btn(Look look, int x, int y, int w, int h, Component label, Runnable onPress) {
      super(x, y, w, h, label);
      this.look = look;
      this.onPress = onPress;
    }

    @Override
    public Component getMessage() {
      // While armed the button shows what the second press will do.
      if (armed() && confirm != null) return confirm;
      return chosenLabel != null && chosen.getAsBoolean() ? chosenLabel : super.getMessage();
    }

    @Override
    public void onPress(Input input) {
      // A click on the side area runs only the side action.
      if (sideAction != null && sideHot && isHovered()) { sideAction.run(); return; }
      // A chosen button does nothing when pressed again — except a toggle, which closes itself.
      if (chosen.getAsBoolean() && !toggle) return;
      // A destructive press first only arms the button; the second press runs it.
      if (confirm != null && !armed()) { armedAt = System.currentTimeMillis(); return; }
      // Clearing the arming before the action means a later press has to arm again rather than run
      // straight away.
      armedAt = 0;
      onPress.run();
    }

    @Override
    public boolean isHoveredOrFocused() { return Vanilla.hot(this); }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
      // Drop an arming that has expired.
      if (armedAt != 0 && !armed()) armedAt = 0;
      boolean pressed = chosen.getAsBoolean();
      boolean armed = armed();
      // A chosen button that is not a toggle is never hot, which matches onPress ignoring it.
      boolean hot = active && (!pressed || toggle) && isHoveredOrFocused();
      if (ghost && icon != null) {
        // A ghost button draws its icon in a square the size of the shorter side.
        KitStyle.ghost(ctx, icon, getX(), getY(), Math.min(width, height), active && isHovered(),
            isFocused() && !isHovered(),
            !active ? Draw.Plate.DISABLED : armed ? Draw.Plate.ARMED : pressed ? Draw.Plate.ON : Draw.Plate.NORMAL);
        return;
      }
      // Vanilla draws a toggle that is on with its own button texture; the house look draws it pressed.
      boolean switchOn = toggle && pressed && active && !armed && !house(look);
      if (switchOn) Vanilla.buttonOn(ctx, getX(), getY(), width, height, hot);
      else Controls.plate(ctx, look, getX(), getY(), width, height, active, hot, pressed, armed);
      // The label is not coloured as pressed over the vanilla on-texture, because that texture
      // already shows the state.
      int color = Controls.labelColor(look, active, hot, pressed && !switchOn, armed);
      if (sideAction != null) {
        int sx = sideX();
        // sideHot is only set while drawing, and onPress reads it. A press therefore routes to the
        // side action by where the mouse was on the last drawn frame, and a press before the first
        // draw never reaches it.
        sideHot = active && isHovered() && mouseX >= sx;
        // Hover wash over the side area and a divider line before it.
        if (sideHot) ctx.fill(sx, getY() + 1, getX() + width - 1, getY() + height - 1, 0x33ffffff);
        ctx.fill(sx, getY() + 4, sx + 1, getY() + height - 4, 0x22ffffff);
        // The side icon is centred in the side square, past its 1px divider.
        if (sideIcon != null) sideIcon.draw(ctx, sx + 1 + (sideWidth() - 1 - sideIcon.w()) / 2,
          getY() + (height - sideIcon.h()) / 2);
      }
      extractLabel(ctx, color);
    }

    /** Width taken by the side action: a square as tall as the button, or 0 without one. */
    int sideWidth() { return sideAction == null ? 0 : height; }
    int sideX() { return getX() + width - sideWidth(); }

    void extractLabel(Gfx ctx, int color) {
      Font font = Minecraft.getInstance().font;
      if (glyph != null) {
        boolean gs = house(look) ? House.SHADOW || color == 0xffffffff : Text.shadow(color);
        // Glyphs are placed as 9px squares centred on the button.
        int gx = getX() + (width - 9) / 2;
        int gy = getY() + (height - 9) / 2;
        if (gs) Glyphs.drawShadowed(ctx, glyph, gx, gy, color);
        else Glyphs.draw(ctx, glyph, gx, gy, color);
        return;
      }
      if (iconOnly && icon != null) {
        icon.draw(ctx, getX() + (width - icon.w()) / 2, getY() + (height - icon.h()) / 2);
        return;
      }
      // The label only gets the width left of the side action.
      int width = this.width - sideWidth();
      String text = getMessage().getString();
      boolean shadow = house(look) ? House.SHADOW || color == 0xffffffff : Text.shadow(color);
      String p = picked == null ? null : picked.get();
      if (leftAligned && picked != null && icon == null) {
        // The item size is clamped to 8..16. A height of 20 gives 16, 12 gives 10, and 6 gives 8.
        int size = Math.max(8, Math.min(16, height - 2));
        int left = getX() + 4;
        // The label gets the width minus 4px margins on both sides, the item and a 4px gap. A null
        // key still keeps that space empty.
        String s = Text.trim(font, text, width - 8 - size - 4);
        if (p != null)
          IconDraw.draw(ctx, p, pickedRgb, left, getY() + (height - size) / 2, size, active ? 0xff000000 : 0x80000000);
        ctx.text(font, s, left + size + 4, getY() + (height - 8) / 2, color, shadow);
        return;
      }
      if (p != null && icon == null) {
        int size = Math.max(8, Math.min(16, height - 2));
        String s = Text.trim(font, text, width - 8 - size - 4);
        // The item and label are centred together as one pair.
        int pair = size + 4 + font.width(s);
        int left = getX() + (width - pair) / 2;
        IconDraw.draw(ctx, p, pickedRgb, left, getY() + (height - size) / 2, size, active ? 0xff000000 : 0x80000000);
        ctx.text(font, s, left + size + 4, getY() + (height - 8) / 2, color, shadow);
        return;
      }
      if (icon == null && dropdown) {
        // Label centred in the space left of the chevron.
        int arrowW = 9;
        // For example, a width of 100 trims the label to 79px and puts the chevron at x + 86.
        String s = Text.trim(font, text, width - arrowW - 12);
        ctx.text(font, s, getX() + (width - arrowW - 4 - font.width(s)) / 2, getY() + (height - 8) / 2, color, shadow);
        int ax = getX() + width - arrowW - 5;
        int ay = getY() + (height - arrowW) / 2;
        if (shadow) Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_OPEN, ax, ay, color);
        else Glyphs.draw(ctx, Glyphs.CHEVRON_OPEN, ax, ay, color);
        return;
      }
      if (icon == null) {
        String s = Text.trim(font, text, width - 8);
        ctx.text(font, s, getX() + (width - font.width(s)) / 2, getY() + (height - 8) / 2, color, shadow);
        return;
      }
      if (leftAligned) {
        // 15px is reserved for the icon and its gap beside the label.
        String s = Text.trim(font, text, width - 8 - 15);
        int left = getX() + 6;
        // The icon is centred on a 9px slot. A 16px icon is shifted left by 3.
        icon.draw(ctx, left - (icon.w() - 9) / 2, getY() + (height - icon.h()) / 2);
        ctx.text(font, s, left + 13, getY() + (height - 8) / 2, color, shadow);
        return;
      }
      String s = Text.trim(font, text, width - 8 - 15);
      int pair = 12 + font.width(s);
      int left = getX() + (width - pair) / 2;
      icon.draw(ctx, left - (icon.w() - 9) / 2, getY() + (height - icon.h()) / 2);
      ctx.text(font, s, left + 12, getY() + (height - 8) / 2, color, shadow);
    }

    protected void updateWidgetNarration(NarrationElementOutput out) {
      defaultButtonNarrationText(out);
    }
  }

  /** A dropdown: a button whose message is the current option and whose press opens a popup
   *  list. */
  static final class Dropdown extends Btn {
    private final PopupList popup;
    private final java.util.List<PopupList.Item> items;
    private final java.util.List<Component> names;
    private final java.util.function.IntSupplier chosenIndex;
    private final java.util.function.IntConsumer onPick;

    Dropdown(Look look, int x, int y, int w, int h, PopupList popup,
             java.util.List<PopupList.Item> items, java.util.List<Component> names,
             java.util.function.IntSupplier chosen, java.util.function.IntConsumer onPick) {
      // names must hold at least one entry, or this throws. The label shown later always comes
      // from getMessage, not from this first name.
      super(look, x, y, w, h, names.get(0), () -> {});
      this.popup = popup;
      this.items = items;
      this.names = names;
      this.chosenIndex = chosen;
      this.onPick = onPick;
    }

    @Override
    public void onPress(Input input) {
      // A press toggles the popup. An open popup is closed rather than reopened.
      if (popup.isOpen()) popup.close();
      else popup.open(getX(), getY(), width, height, items, chosenIndex.getAsInt(), onPick);
    }

    @Override
    public Component getMessage() {
      // The index is clamped. A negative index shows the first name and one past the end shows the
      // last, so a stale index never throws.
      return names.get(Math.max(0, Math.min(names.size() - 1, chosenIndex.getAsInt())));
    }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
      // A dropdown never draws as pressed, whatever chosen returns.
      boolean pressed = false;
      boolean hot = active && isHoveredOrFocused();
      Controls.plate(ctx, look, getX(), getY(), width, height, active, hot, pressed, false);
      int color = Controls.labelColor(look, active, hot, pressed, false);
      Font font = Minecraft.getInstance().font;
      int arrowW = 9;
      boolean shadow = house(look) ? House.SHADOW || color == 0xffffffff : Text.shadow(color);
      String s = Text.trim(font, getMessage().getString(), width - arrowW - 12);
      ctx.text(font, s, getX() + (width - arrowW - 4 - font.width(s)) / 2, getY() + (height - 8) / 2, color, shadow);
      int ax = getX() + width - arrowW - 5;
      int ay = getY() + (height - arrowW) / 2;
      if (shadow) Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_OPEN, ax, ay, color);
      else Glyphs.draw(ctx, Glyphs.CHEVRON_OPEN, ax, ay, color);
    }
  }

  /** A text tab on the side rail: pressing it chooses it, and a changed page carries a mark. */
  static final class SideTab extends GfxButton {
    private final int right;
    private final BooleanSupplier chosen;
    private final BooleanSupplier changed;
    private final Runnable choose;

    SideTab(int x, int y, int right, Component name, BooleanSupplier chosen, BooleanSupplier changed, Runnable choose) {
      this(x, y, right, 27, name, chosen, changed, choose);
    }

    SideTab(int x, int y, int right, int h, Component name, BooleanSupplier chosen, BooleanSupplier changed, Runnable choose) {
      // The tab reaches 3px past right.
      super(x, y, right - x + 3, h, name);
      this.right = right;
      this.chosen = chosen;
      this.changed = changed;
      this.choose = choose;
    }

    @Override
    public void onPress(Input input) { if (!chosen.getAsBoolean()) choose.run(); }

    @Override
    public boolean isHoveredOrFocused() { return Vanilla.hot(this); }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
      boolean on = chosen.getAsBoolean();
      boolean hot = isHoveredOrFocused() && !on;
      // An unselected tab is inset 2px, so the chosen one stands out toward the content.
      int x = on ? getX() : getX() + 2;
      int h = getHeight();
      Vanilla.sideTextTab(ctx, x, right, getY(), h, on);
      if (hot) ctx.fill(x + 3, getY() + 3, right, getY() + h - 3, 0x30ffffff);
      Font font = Minecraft.getInstance().font;
      String s = Text.trim(font, getMessage().getString(), right - x - 12);
      int ty = getY() + (h - 8) / 2;
      int c = on ? PackColours.ink(0xff404040, PackColours.Surface.SIDE_TAB_SELECTED)
          : PackColours.ink(0xffffffff, PackColours.Surface.SIDE_TAB);
      ctx.text(font, s, x + 8, ty, c, Text.shadow(c));
      if (changed.getAsBoolean()) Vanilla.changed(ctx, x + 3, getY() + 3);
    }

    protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
  }

  /** An invisible button that runs {@code flip} when pressed. */
  static final class Fold extends GfxButton {
    private final Runnable flip;

    /**
     * A Fold is placed at 0,0 and 12px tall. It draws nothing but can still be focused and
     * pressed.
     */
    Fold(Component name, int w, Runnable flip) { super(0, 0, w, 12, name); this.flip = flip; }

    @Override
    public void onPress(Input input) { flip.run(); }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {}

    protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
  }

  /** A 20px reset button with an undo icon, inactive and tinted while there is nothing to reset. */
  static class Reset extends GfxButton {
    private final Look look;
    private final BooleanSupplier changed;
    private final Runnable reset;

    Reset(Look look, int x, int y, BooleanSupplier changed, Runnable reset) {
      super(x, y, 20, 20, Component.translatable("controls.reset"));
      this.look = look;
      this.changed = changed;
      this.reset = reset;
      setTooltip(Tooltip.create(Component.translatable("telrario_common.kit.reset")));
    }

    @Override
    public void onPress(Input input) { reset.run(); }

    @Override
    public boolean isHoveredOrFocused() { return Vanilla.hot(this); }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
      // active is recomputed from changed on every frame, so setting it from outside lasts only
      // until the next draw.
      active = changed.getAsBoolean();
      boolean hot = active && isHoveredOrFocused();
      if (house(look)) Controls.plate(ctx, look, getX(), getY(), width, height, active, hot, false, false);
      else Vanilla.button(ctx, getX(), getY(), width, height, active, hot, false);
      var icon = Icons.UNDO;
      int ix = getX() + (width - icon.w()) / 2, iy = getY() + (height - icon.h()) / 2;
      if (active) icon.draw(ctx, ix, iy);
      else GuiSprites.blitTinted(ctx, icon.sprite(), ix, iy, icon.w(), icon.h(), 0x66ffffff);
    }

    protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
  }

  /** A two-state switch: vanilla's toggle sprite, or in the house look a sunken track with a
   *  sliding knob. The state is narrated, not written. */
  static class Switch extends GfxButton {
    static final int W = 28, H = 17;
    private final Look look;
    private final BooleanSupplier on;
    private final Consumer<Boolean> set;

    Switch(Look look, int x, int y, Component name, BooleanSupplier on, Consumer<Boolean> set) {
      super(x, y, W, H, name);
      this.look = look;
      this.on = on;
      this.set = set;
    }

    /**
     * The switch writes the inverse of what on reports at the moment of the press.
     */
    @Override
    public void onPress(Input input) { set.accept(!on.getAsBoolean()); }

    @Override
    public boolean isHoveredOrFocused() { return Vanilla.hot(this); }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
      boolean v = on.getAsBoolean();
      boolean hot = active && isHoveredOrFocused();
      int x = getX(), y = getY();

      if (!house(look)) {
        Vanilla.toggleSwitch(ctx, x, y, v, hot);
        // The wash covers the whole switch.
        if (!active) ctx.fill(x, y, x + W, y + H, 0xaac6c6c6); // the shared disabled wash
        return;
      }

      // sunken track; filled with the accent when on, dimmed when inactive
      House.sunken(ctx, x, y + 2, W, H - 4);
      // The fill stays inside the track's 1px border.
      if (v) ctx.fill(x + 1, y + 3, x + W - 1, y + H - 3, active ? House.accent() : House.shade(House.accent(), -0.5f));

      // knob: at the right end when on, the left end when off
      int kw = H - 5;
      int kx = v ? x + W - kw : x;
      if (!active) House.sunken(ctx, kx, y, kw, H);
      else if (hot) House.raised(ctx, kx, y, kw, H, House.shade(House.FACE, 0.18f));
      else House.raised(ctx, kx, y, kw, H);
    }

    @Override
    protected MutableComponent createNarrationMessage() {
      // The vanilla "<label>: on|off" phrasing.
      return CommonComponents.optionStatus(getMessage(), on.getAsBoolean());
    }

    protected void updateWidgetNarration(NarrationElementOutput out) {
      defaultButtonNarrationText(out);
    }
  }

  /** Step slider over a setting's own range. */
  static final class Slider extends GfxSlider {
    private final Look look;
    private final Setting s;

    Slider(Look look, int x, int y, int w, int h, Setting s) {
      super(x, y, w, h, Component.empty(), fraction(s, s.number.getAsInt()));
      this.look = look;
      this.s = s;
      updateMessage();
    }

    private static double fraction(Setting s, int v) {
      // When min equals max the fraction is 0, which avoids a division by zero. Values outside the
      // range are clamped first, so the fraction stays in 0..1.
      return s.max == s.min ? 0.0
          : (double) (Math.max(s.min, Math.min(s.max, v)) - s.min) / (s.max - s.min);
    }

    /** Slider value snapped to the setting's step. */
    private int number() {
      final int raw = (int) Math.round(s.min + value * (s.max - s.min));
      // The value snaps to the nearest step from min and is capped at max. For example, min 0, max
      // 100, step 10 and value 0.37 give raw 37, then 40. With max 25 and value 1, raw 25 snaps to
      // 30 and is capped to 25.
      return Math.min(s.max, s.min + Math.round((float) (raw - s.min) / s.step) * s.step);
    }

    protected void updateMessage() {
      setMessage(s.format.apply(number()));
    }

    protected void applyValue() {
      int n = number();
      // The setting is only written when the snapped number changes. Dragging within one step
      // therefore sends nothing.
      if (n != s.number.getAsInt()) s.setNumber.accept(n);
    }

    @Override
    public boolean isHoveredOrFocused() { return Vanilla.hot(this); }

    @Override
    public void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
      // Follow the setting when it changed elsewhere; comparing snapped values keeps the
      // slider from fighting its own rounding.
      final double now = fraction(s, this.s.number.getAsInt());
      // The slider is only reset when the stored number no longer matches the slider's snapped
      // number. Comparing raw fractions would jump the handle back while dragging between steps.
      if (Math.abs(now - fraction(this.s, number())) > 1e-9) {
        value = now;
        updateMessage();
      }
      if (!house(look)) { super.extractWidgetRenderState(ctx, mouseX, mouseY, delta); return; }
      int x = getX(), y = getY();
      boolean hot = active && isHoveredOrFocused();
      House.sunken(ctx, x, y, width, height);
      int handle = 8;
      // The handle travels width minus its 8px. For example, width 100 and value 0.5 put it at x +
      // 46.
      int hx = x + (int) Math.round(value * (width - handle));
      // The fill is skipped while the handle still sits on the track's left border.
      if (active && hx > x + 1) ctx.fill(x + 1, y + 1, hx, y + height - 1, House.sliderFill());
      if (!active) House.sunken(ctx, hx, y, handle, height);
      else House.raised(ctx, hx, y, handle, height, hot ? House.accent() : House.FACE_HI);
      Font font = Minecraft.getInstance().font;
      String s = Text.trim(font, getMessage().getString(), width - 8);
      ctx.text(font, s, x + (width - font.width(s)) / 2, y + (height - 8) / 2,
          active ? House.TEXT_STRONG : House.TEXT_OFF, House.SHADOW);
    }
  }

  /** Item slots drawn in this file's Look, with the shared highlight on the hovered cell. */
  static final class Slots extends ItemPicker {
    private final Look look;

    Slots(Look look, int x, int y, Component narration, java.util.List<Option> options,
          IntPredicate chosen, IntConsumer onPick) {
      super(x, y, narration, options, chosen, onPick);
      this.look = look;
    }

    @Override
    protected void extractSlot(Gfx ctx, int x, int y, ItemStack item, boolean on, boolean lit) {
      if (!house(look)) {
        super.extractSlot(ctx, x, y, item, on, lit);
        // The vanilla inactive wash covers only the 18px slot.
        if (!active) ctx.fill(x, y, x + 18, y + 18, 0x88c6c6c6);
        return;
      }
      int n = 18;
      House.sunken(ctx, x, y, n, n, on ? House.shade(House.accent(), 0.35f) : 0xff000000);
      if (on) Draw.outline(ctx, x - 1, y - 1, n + 2, n + 2, House.accent());
      if (lit && active) Vanilla.slotHighlightBack(ctx, x, y);
      ctx.fakeItem(item, x + 1, y + 1);
      if (lit && active) Vanilla.slotHighlightFront(ctx, x, y);
      if (on) ItemPicker.checkBadge(ctx, x, y);
      // The inactive wash reaches 1px outside the slot so it also covers the chosen outline.
      if (!active) ctx.fill(x - 1, y - 1, x + n + 1, y + n + 1, 0xa0202327);
    }
  }

  /**
   * A row of colour swatches, the chosen one marked. Click a swatch to pick it, or step with
   * the arrow keys while focused. Narration reads the chosen colour's name.
   */
  static final class Swatches extends GfxWidget {
    private final Look look;
    private final java.util.List<Swatch> swatches;
    private final IntSupplier current;
    private final IntConsumer pick;

    record Swatch(int rgb, Component name) {}

    Swatches(Look look, int x, int y, Component narration, java.util.List<Swatch> swatches,
             IntSupplier current, IntConsumer pick) {
      // Sized like a hotbar with one slot per swatch.
      super(x, y, Vanilla.hotbarWidth(swatches.size()), 22, narration);
      this.look = look;
      this.swatches = swatches;
      this.current = current;
      this.pick = pick;
    }

    private int chosen() {
      int c = current.getAsInt();
      for (int i = 0; i < swatches.size(); i++) if (swatches.get(i).rgb() == c) return i;
      // Drawing, narration and clicks all treat -1 as "no swatch marked".
      return -1; // the current colour is not one of the swatches
    }

    private int slotAt(double mx) {
      // Slots are 20px apart and start 1px in. For example, mx = x + 45 gives (44) / 20 = 2. The
      // int cast truncates toward zero, so the pixel at x maps to slot 0 as well.
      int i = (int) ((mx - getX() - 1) / 20);
      return i >= 0 && i < swatches.size() ? i : -1;
    }

    @Override
    protected void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
      int picked = chosen();
      int x = getX(), y = getY();
      int hover = active && isHovered() ? slotAt(mouseX) : -1;
      if (house(look)) {
        House.sunken(ctx, x, y, width, height);
      } else {
        Vanilla.hotbar(ctx, x, y, swatches.size());
        if (picked >= 0) Vanilla.hotbarSelection(ctx, x, y, picked);
      }
      for (int i = 0; i < swatches.size(); i++) {
        // Each swatch is 14px at a 20px pitch, starting 4px in. Its 18px outline and highlight sit
        // 2px outside it.
        int px = x + 4 + i * 20, py = y + 4;
        if (i == hover) Vanilla.slotHighlightBack(ctx, px - 2, py - 2);
        // The alpha is forced opaque for drawing only. Matching in chosen compares the swatch's
        // rgb exactly as given.
        ctx.fill(px, py, px + 14, py + 14, 0xff000000 | swatches.get(i).rgb());
        if (house(look)) {
          Draw.outline(ctx, px, py, 14, 14, 0xff000000);
          if (i == picked) Draw.outline(ctx, px - 2, py - 2, 18, 18, House.TEXT_STRONG);
          else if (i == hover) Draw.outline(ctx, px - 2, py - 2, 18, 18, House.accent());
        }
        if (i == hover) Vanilla.slotHighlightFront(ctx, px - 2, py - 2);
      }
      if (!active) ctx.fill(x, y, x + width, y + height, house(look) ? 0xa0202327 : 0xaac6c6c6);
      if (isHovered() && active) {
        int i = slotAt(mouseX);
        if (i >= 0) ctx.setTooltipForNextFrame(Minecraft.getInstance().font, swatches.get(i).name(), mouseX, mouseY);
      }
    }

    @Override
    public void onClick(Click click, boolean doubled) {
      int i = slotAt(click.x());
      // Clicking the swatch that is already chosen sends nothing.
      if (i >= 0 && i != chosen()) pick.accept(swatches.get(i).rgb());
    }

    @Override
    public boolean keyPressed(KeyPress input) {
      int k = input.key();
      int dir = k == Keys.KEY_LEFT ? -1 : k == Keys.KEY_RIGHT ? 1 : 0;
      // Only left and right are consumed, and only while focused and active. Other keys pass on.
      if (dir == 0 || !isFocused() || !active) return false;
      // This needs at least one swatch, because floorMod by zero throws. With no chosen swatch,
      // stepping starts from index 0. Left then wraps to the last swatch and right goes to index
      // 1.
      pick.accept(swatches.get(Math.floorMod(Math.max(0, chosen()) + dir, swatches.size())).rgb());
      return true;
    }

    protected void updateWidgetNarration(NarrationElementOutput out) {
      int c = chosen();
      Component name = c >= 0 ? swatches.get(c).name() : Component.empty();
      out.add(NarratedElementType.TITLE, getMessage().copy().append(": ").append(name));
    }
  }

  /** A name as a removable tag: its text, an optional item icon, and a cross on the right.
   *  Clicking anywhere on it removes it. */
  static final class Chip extends GfxButton {
    static final int H = 14;
    /** Size of the item icon drawn at the start of the chip. */
    private static final int ICON = 12;

    private final Look look;
    private final Runnable remove;
    private final net.minecraft.world.item.ItemStack icon;

    Chip(Look look, int x, int y, String text, Runnable remove) {
      this(look, x, y, text, net.minecraft.world.item.ItemStack.EMPTY, remove);
    }

    Chip(Look look, int x, int y, String text, net.minecraft.world.item.ItemStack icon, Runnable remove) {
      super(x, y, width(text, icon), H, Component.literal(text));
      this.look = look;
      this.remove = remove;
      this.icon = icon;
    }

    static int width(String text) { return width(text, net.minecraft.world.item.ItemStack.EMPTY); }
    static int width(String text, net.minecraft.world.item.ItemStack icon) {
      // The width is the text, 6px of margin and 14px for the cross, plus 14px when there is an
      // item.
      return Minecraft.getInstance().font.width(text) + 6 + 14 + (icon.isEmpty() ? 0 : 14);
    }

    @Override
    public void onPress(Input input) { remove.run(); }

    @Override
    public boolean isHoveredOrFocused() { return Vanilla.hot(this); }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
      Font font = Minecraft.getInstance().font;
      boolean hot = active && isHoveredOrFocused();
      int x = getX(), y = getY();
      if (house(look)) {
        if (hot) House.raised(ctx, x, y, width, height, House.accent());
        else House.raised(ctx, x, y, width, height);
        paintIcon(ctx);
        ctx.text(font, getMessage(), textX(), y + 3,
          hot ? 0xffffffff : active ? House.TEXT : House.TEXT_OFF, House.SHADOW || hot);
        // The cross sits in the last 12px of the chip.
        Glyphs.draw(ctx, Glyphs.CROSS, x + width - ICON, y + 2, hot ? 0xffffffff : House.TEXT_DIM);
        return;
      }
      Vanilla.button(ctx, x, y, width, height, active, false, false);
      paintIcon(ctx);
      int ink = Vanilla.onButton(active ? 0xffffffff : 0xffa0a0a0, active, false, false);
      ctx.text(font, getMessage(), textX(), y + 3, ink, Text.shadow(ink));
      // The vanilla cross takes the last 14px, the same space width reserves for it.
      Vanilla.cross(ctx, x + width - 14, y, hot);
    }

    /** With an icon the text follows it; without, it keeps a plain margin. */
    private int textX() { return icon.isEmpty() ? getX() + 4 : getX() + 3 + ICON + 2; }
    /** Draws the item at three-quarter size at the start of the chip. */
    private void paintIcon(Gfx ctx) {
      if (icon.isEmpty()) return;
      // The scale is pushed and popped so that only the item is drawn at 0.75. A 16px item comes
      // out at the 12px of ICON.
      ctx.pose().pushMatrix();
      ctx.pose().translate(getX() + 3, getY() + 1);
      ctx.pose().scale(0.75f, 0.75f);
      ctx.fakeItem(icon, 0, 0);
      ctx.pose().popMatrix();
    }

    // Narrates the removal that pressing the chip performs.
    @Override
    protected MutableComponent createNarrationMessage() {
      return Component.translatable("telrario_common.settings.remove", getMessage());
    }

    protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
  }
}

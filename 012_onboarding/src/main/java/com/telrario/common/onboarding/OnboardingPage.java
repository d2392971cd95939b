package com.telrario.common.onboarding;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/**
 * One page of a walkthrough: what to call it, what to say, and what to show.
 */
public record OnboardingPage(
    Component title,
    Component lead,
    OnboardingVisual visual,
    /** Points listed with the page; may be null or empty. */
    List<Point> points,
    /** Pick-a-path list; may be null or empty. */
    List<Path> paths,
    /** Legend swatches, for visuals that color their pieces. */
    List<Swatch> legend,
    /** Toggle rows, for tours that ask questions mid-way. */
    List<Toggle> toggles,
    /** Key bindings named on the page; may be null. */
    List<Bind> binds,
    /** The page's own button label, or null. */
    Component actionLabel,
    Supplier<Component> action,
    /** Advancing waits on a pick. */
    boolean stayOnPick) {

  /** A page that does not wait on a pick. */
  public OnboardingPage(Component title, Component lead, OnboardingVisual visual, List<Point> points,
      List<Path> paths, List<Swatch> legend, List<Toggle> toggles, List<Bind> binds,
      Component actionLabel, Supplier<Component> action) {
    // Pages built this way advance normally, without waiting on a pick.
    this(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, false);
  }

  /** A labelled on/off setting shown on the page. */
  public record Toggle(Component label, Component tip,
      BooleanSupplier get, Consumer<Boolean> set,
      /** Why the toggle is blocked, and its tooltip; null when it never is. */
      Supplier<Component> blocked, Supplier<Component> blockedTip) {
    public Toggle(Component label, Component tip, BooleanSupplier get, Consumer<Boolean> set) {
      // With no blocked suppliers, the toggle is never blocked.
      this(label, tip, get, set, null, null);
    }
  }

  /**
   * A line of text on the page, optionally introduced by key bindings, an
   * icon, a text picture, a clickable command, or fixed keycap labels.
   */
  public record Point(List<Supplier<KeyMapping>> keys, OnboardingIcons.Icon icon, String[] glyph, String command,
      Component text, List<String> caps) {
    public Point(List<Supplier<KeyMapping>> keys, OnboardingIcons.Icon icon, String[] glyph,
        String command, Component text) {
      // Caps default to an empty list, never null.
      this(keys, icon, glyph, command, text, List.of());
    }

    /** A point that says something and asks nothing. */
    public static Point text(Component text) {
      return new Point(List.of(), null, null, null, text);
    }

    /** A point that draws a little text picture before it (charts, diagrams). */
    public static Point glyph(String[] glyph, Component text) {
      return new Point(List.of(), null, glyph, null, text);
    }

    /** A point introduced by an icon. */
    public static Point icon(OnboardingIcons.Icon icon, Component text) {
      return new Point(List.of(), icon, null, null, text);
    }

    /** A point that carries a chat command. */
    public static Point command(String command, Component text) {
      return new Point(List.of(), null, null, command, text);
    }

    /** A point introduced by key bindings. */
    @SafeVarargs
    public static Point keys(Component text, Supplier<KeyMapping>... keys) {
      // Arrays.asList gives a fixed-size view over the varargs array.
      return new Point(Arrays.asList(keys), null, null, null, text);
    }

    /** A point introduced by fixed keycap labels. */
    public static Point caps(Component text, String... caps) {
      // List.of throws on a null cap.
      return new Point(List.of(), null, null, null, text, List.of(caps));
    }
  }

  /** A key binding with a name, a detail line and an optional icon. */
  public record Bind(Supplier<KeyMapping> key, Component name, Component detail, OnboardingIcons.Icon icon) {
    public Bind(Supplier<KeyMapping> key, Component name, Component detail) {
      this(key, name, detail, null);
    }

    public Bind withIcon(OnboardingIcons.Icon icon) {
      return new Bind(key, name, detail, icon);
    }
  }

  /** One swatch in the color legend: the picture means it, this names it. */
  public record Swatch(int rgb, Component label) {
  }

  /** A thing you can pick on this page, naming a tour. */
  public record Path(String tour, Component label, Component tip) {
  }

  public boolean hasLead() {
    return lead != null;
  }

  public boolean hasVisual() {
    return visual != null;
  }

  public boolean hasAction() {
    // An action needs both a label and a supplier. Either one missing hides it.
    return actionLabel != null && action != null;
  }

  public boolean hasPoints() {
    // Null and empty are treated alike by every has* check.
    return points != null && !points.isEmpty();
  }

  public boolean hasPaths() {
    return paths != null && !paths.isEmpty();
  }

  public boolean hasLegend() {
    return legend != null && !legend.isEmpty();
  }

  public boolean hasToggles() {
    return toggles != null && !toggles.isEmpty();
  }

  public boolean hasBinds() {
    return binds != null && !binds.isEmpty();
  }

  /**
   * True when the page carries paths, a legend or toggles.
   */
  public boolean hasSideControls() {
    return hasPaths() || hasLegend() || hasToggles();
  }

  /** A page with only a title; everything else off. */
  public static OnboardingPage of(Component title) {
    // The lists start empty, not null. Lead, visual and action start null.
    return new OnboardingPage(title, null, null, List.of(), List.of(), List.of(), List.of(), List.of(), null, null);
  }

  public OnboardingPage withLead(Component lead) {
    // Each with* copy keeps stayOnPick as it is. Only withChoices sets it, so a later withPaths
    // swaps the list but keeps waiting on a pick.
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  public OnboardingPage withVisual(OnboardingVisual visual) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  public OnboardingPage withPoints(List<Point> points) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  public OnboardingPage withPaths(List<Path> paths) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  public OnboardingPage withLegend(List<Swatch> legend) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  public OnboardingPage withToggles(List<Toggle> toggles) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  public OnboardingPage withBinds(List<Bind> binds) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, actionLabel, action, stayOnPick);
  }

  /** A question, not a description: pick a path, and a pick is what advances. */
  public OnboardingPage withChoices(List<Path> choices) {
    // Same as withPaths, but stayOnPick is forced true.
    return new OnboardingPage(title, lead, visual, points, choices, legend, toggles, binds, actionLabel, action, true);
  }

  public OnboardingPage withAction(Component label, Supplier<Component> action) {
    return new OnboardingPage(title, lead, visual, points, paths, legend, toggles, binds, label, action, stayOnPick);
  }
}

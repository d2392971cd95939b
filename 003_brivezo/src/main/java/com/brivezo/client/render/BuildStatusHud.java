package com.brivezo.client.render;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.Excavator;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.contents.ItemsToFill;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Keycaps;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.hud.Card;
import com.telrario.common.ui.hud.HudCorner;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudPanels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The build dashboard: a status panel for the build the player is in or
 * looking at, and a small panel for builds that are hidden.
 */
public final class BuildStatusHud {
    private BuildStatusHud() {}

    /** The dashboard's slot on the common HUD. */
    public static final HudPanel PANEL =
            HudPanels.register("buildprint:status", Component.translatable("buildprint.hud.panel.status"), HudCorner.TOP_LEFT)
                    .compactLayout()
                    .cycleKey("key.buildprint.hud")
                    .previewSize(140, 64)
                    .order(100)
                    .previewWith(BuildStatusHud::preview);

    /**
     * Drawn through previewWith from fixed sample figures, so it needs no loaded build.
     */
    private static void preview(Gfx ctx) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        ItemStack hand = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
        // A held block item is shown as it is. Anything else, or no player, falls back to stone
        // bricks, so the sample held row always has a block.
        ItemStack stack = hand.getItem() instanceof BlockItem ? hand : new ItemStack(Items.STONE_BRICKS);
        // Sample figures: 24 still owed of 96 required.
        Held held = new Held(stack, stack.getHoverName().getString(), 24, 96);
        List<Stat> stats = List.of(
                new Stat(BLUE, count("left", 342)),
                new Stat(StatusColors.wrongBlock(),
                        count("wrong", 6)));
        String title = Component.translatable("buildprint.hud.preview.title").getString();
        if (PANEL.compact()) {
            // 1200 required and 858 placed draw a bar about 72% full, not complete.
            drawCompact(ctx, font, 1200, 858, held,
                    modeIcons(Printer.enabled(), BuildAssist.enabled(), ShowFilter.ALL, null, false),
                    stats);
        } else {
            drawPanel(ctx, font, title, 1200, 858, held,
                    modeRows(Printer.enabled(), BuildAssist.enabled()), stats, List.of(), null, 0, false,
                    false);
        }
    }

    /** The dormant panel: names what switched off and how to bring it back. */
    public static final HudPanel HIDDEN_PANEL =
            HudPanels.register("buildprint:hidden", Component.translatable("buildprint.hud.panel.hidden"), HudCorner.TOP_LEFT)
                    .order(101)
                    .previewSize(120, 30)
                    .previewWith(BuildStatusHud::previewHidden);

    /** Groups both panels and installs the look-at readout. */
    public static void install() {
        HudPanels.group("buildprint:builds", PANEL.id(), HIDDEN_PANEL.id());
        // The look-at info rides inside the status panel, so it shares its corner.
        LookAtInfoHud.install();
    }

    private record Row(Identifier icon, String label, String value, int valueColor, String key) {}

    /** One row per active mode, with the key that toggles it. */
    private static List<Row> modeRows(boolean printer, boolean assist) {
        List<Row> rows = new ArrayList<>();
        // Rows keep a fixed order: printer, excavator, easy place. The excavator state is read
        // here rather than passed in.
        if (printer) rows.add(new Row(PRINTER_ICON, tr("printer"), on(), AMBER,
                key(BuildprintClient.printerKey())));
        if (Excavator.enabled())
            rows.add(new Row(EXCAVATOR_ICON, tr("excavator"), on(), EXTRA,
                    key(BuildprintClient.excavatorKey())));
        if (assist) rows.add(new Row(ASSIST_ICON, tr("easy_place"), on(), GREEN,
                key(BuildprintClient.assistKey())));
        return rows;
    }

    /** The icon that names a show filter's contents. */
    private static Identifier showIcon(ShowFilter f) {
        // ALL maps to null. Callers only ask for a filter other than ALL, so no null icon reaches
        // a row or mode icon.
        return switch (f) {
            case WRONG -> SHOW_WRONG_ICON;
            case EXTRA -> SHOW_EXTRA_ICON;
            case UNBUILT, CUSTOM -> SHOW_SOME_ICON;
            case ALL -> null;
        };
    }

    /** Draws the status panel, or the hidden panel when no build is in view. */
    public static void render(Gfx ctx) {
        // The whole dashboard steps aside while the overlay is muted.
        if (OverlayMute.muted()) return;
        // The editor owns the corner.
        if (EditorMode.isActive()) return;
        // Craft Help owns the corner too.
        if (CraftHelp.showing()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a player and a level nothing draws, and that includes the hidden panel.
        if (mc.player == null || mc.level == null) return;
        LoadedSchematic schematic = ViewSettings.containing();
        // Looking at a build from outside brings its panel with it. The aim found
        // here also supplies the readout below, so the trace is not walked twice.
        LookAtInfoHud.Aimed aimed = null;
        // The aim is traced only when the player stands in no build. Inside one, aimed stays null
        // and the readout is probed later instead.
        if (schematic == null) {
            aimed = LookAtInfoHud.aim();
            if (aimed != null) schematic = aimed.build();
        }
        if (schematic == null) {
            // With no build at all, the hidden panel may still draw. The flight and visibility
            // checks below never apply to it.
            renderHidden(ctx, mc);
            return;
        }
        // A build met in flight is left alone entirely.
        if (mc.player.isFallFlying()) return;
        if (!PANEL.visible()) return;

        boolean assist = BuildAssist.enabled();
        boolean printer = Printer.enabled();
        Font font = mc.font;
        MaterialList tally = DiffCache.onScreen(schematic);
        // Number of layers shown while the slice is on, or 0.
        int shown = 0;
        String layerRange = null;
        List<Row> rows = new ArrayList<>(modeRows(printer, assist));
        // E.g. visible indices 4 to 6 with an extent of 10 read "5–7 / 10 (3)". A single index 4
        // reads "5 / 10".
        if (schematic.sliceEnabled()) {
            // Layers are numbered from one.
            int lo = schematic.visibleSliceLo() + 1;
            int hi = schematic.visibleSliceHi() + 1;
            shown = hi - lo + 1;
            String range = hi > lo ? lo + "–" + hi : Integer.toString(lo);
            layerRange = range;
            String value = range + " / " + schematic.sliceExtent() + (shown > 1 ? " (" + shown + ")" : "");
            rows.add(new Row(LAYERS_ICON, tr(shown > 1 ? "layers" : "layer"), value, BLUE,
                    keyPair(BuildprintClient.sliceDownKey(), BuildprintClient.sliceUpKey())));
        }
        // A show filter other than "all" gets its own row.
        if (schematic.showFilter() != ShowFilter.ALL)
            rows.add(new Row(showIcon(schematic.showFilter()), tr("show"),
                    showLabel(schematic.showFilter()), showColor(schematic.showFilter()),
                    key(BuildprintClient.showFilterKey())));
        String focus = FocusView.label(schematic);
        if (focus != null)
            rows.add(new Row(FOCUS_ICON, tr("materials"), focus, BLUE,
                    key(BuildprintClient.focusKey())));
        // Entity and container counts are whole-build only, so they are skipped
        // while a slice or a focus is active.
        EntityStatus.Counts entities = shown > 0 || focus != null
                ? EntityStatus.Counts.NONE : EntityStatus.counts(schematic);
        ItemsToFill.Counts items = shown > 0 || focus != null
                ? ItemsToFill.Counts.NONE : ItemsToFill.of(schematic, mc.level);
        List<Stat> stats = summary(tally, entities, items, shown, focus != null);

        // Modes switched on in the config but not allowed here.
        List<Stat> modes = new ArrayList<>();
        BuildprintConfig cfg = ConfigManager.get();
        // A mode switched on in the config but refused by the server's policy gets a grey warning
        // line. Only the full panel shows these; the compact layout ignores them.
        if (cfg.buildAssist && !PolicyRules.allows(PolicyFeature.EASY_PLACE))
            modes.add(new Stat(GRAY, tr("off_on_server.easy_place")));
        if (cfg.printerMode && !PolicyRules.allows(PolicyFeature.PRINTER))
            modes.add(new Stat(GRAY, tr("off_on_server.printer")));
        if (cfg.excavatorMode && !Excavator.allowedHere())
            modes.add(new Stat(GRAY, tr("off_on_server.excavator")));

        String title = SchematicLibrary.displayName(schematic.displayName());
        Held held = heldFor(mc, tally);
        // Holding the peek key expands the panel.
        if (LookAtInfoHud.peekHeld()) PANEL.expand();
        if (PANEL.compact()) {
            // Compact shows one line of mode icons and counts over a progress bar.
            drawCompact(ctx, font, tally.requiredTotal(), tally.placedTotal(), held,
                    modeIcons(printer, assist, schematic.showFilter(), layerRange, focus != null), stats);
            // Returning here skips the look-at readout, so drawnInPanel is not set and the readout
            // stays free to draw from its own corner.
            return;
        }
        // Reuses the readout from the earlier aim when there was one, so the trace is not walked a
        // second time.
        LookAtInfoHud.Readout verdict = aimed != null ? aimed.readout() : LookAtInfoHud.probe();
        // It drew inside this panel, and must not draw again from its own corner on
        // top of it.
        if (verdict != null) LookAtInfoHud.drawnInPanel = true;
        // Filled needs the whole build in view, something required, nothing missing, no entities
        // left to spawn and nothing left to fill. Wrong or extra blocks do not stop it.
        drawPanel(ctx, font, title, tally.requiredTotal(), tally.placedTotal(), held, rows, stats, modes,
                verdict, shown, focus != null,
                shown == 0 && focus == null && tally.requiredTotal() > 0 && tally.missing() == 0
                        && entities.missing() == 0 && items.toFill() == 0);
    }

    private static final int MIN_W = 104;
    private static final int TITLE_MAX = 150;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFA0A0A0;
    private static final int GREEN = 0xFF7FD17F;
    private static final int AMBER = 0xFFE6C07F;
    private static final int BLUE = 0xFF7FB2E0;
    private static final int EXTRA = 0xFFC79BE6;

    // Mode sprites under the mod's hud/ sprite folder.
    private static final Identifier PRINTER_ICON = hudSprite("printer");
    private static final Identifier ASSIST_ICON = hudSprite("assist");
    private static final Identifier EXCAVATOR_ICON = hudSprite("excavator");
    private static final Identifier LAYERS_ICON = Icons.LAYERS.sprite();
    private static final Identifier FOCUS_ICON = Icons.EYE.sprite();

    // The show-filter mode icons.
    private static final Identifier SHOW_WRONG_ICON = hudSprite("show_wrong");
    private static final Identifier SHOW_EXTRA_ICON = hudSprite("show_extra");
    private static final Identifier SHOW_SOME_ICON = Icons.FILTER.sprite();

    private static Identifier hudSprite(String name) {
        return Identifier.fromNamespaceAndPath("buildprint", "hud/" + name);
    }

    private record ModeIcon(Identifier sprite, String text, int colour) {}

    /**
     * Every active mode as an icon for the compact layout; the layer range rides
     * beside its icon.
     */
    private static List<ModeIcon> modeIcons(boolean printer, boolean assist, ShowFilter filter, String layers,
                                            boolean focused) {
        List<ModeIcon> icons = new ArrayList<>();
        if (printer) icons.add(new ModeIcon(PRINTER_ICON, null, 0));
        // Same mode order as modeRows, so compact icons and full rows list modes alike.
        if (Excavator.enabled()) icons.add(new ModeIcon(EXCAVATOR_ICON, null, 0));
        if (assist) icons.add(new ModeIcon(ASSIST_ICON, null, 0));
        if (filter != ShowFilter.ALL) icons.add(new ModeIcon(showIcon(filter), null, 0));
        if (layers != null) icons.add(new ModeIcon(LAYERS_ICON, layers, BLUE));
        if (focused) icons.add(new ModeIcon(FOCUS_ICON, null, 0));
        return icons;
    }

    private static void drawCompact(Gfx ctx, Font font, long req, long placed, Held held, List<ModeIcon> icons, List<Stat> stats) {
        List<Card.Bit> bits = new ArrayList<>();
        for (ModeIcon icon : icons)
            bits.add(Card.Bit.icon(Card.Icon.sprite(icon.sprite()), icon.text(), icon.colour()));
        // An owed count of 0 shows in green; any other count shows in amber with grouped digits.
        if (held != null)
            bits.add(Card.Bit.icon(Card.Icon.item(held.stack()), held.owed() == 0 ? "\ue000" : format(held.owed()),
                    held.owed() == 0 ? GREEN : AMBER));
        for (Stat s : stats) bits.add(Card.Bit.count(s.count()));
        // Complete only when something is required, so an empty build draws a full bar in blue,
        // not green.
        boolean complete = req > 0 && placed >= req;
        // The fraction is clamped to 0..1. E.g. 858 of 1200 gives 0.715, 1300 of 1200 gives 1.0,
        // and nothing required gives a full bar.
        double frac = req > 0 ? Math.max(0.0, Math.min(1.0, (double) placed / req)) : 1.0;
        Card.of().inline(bits)
                .bar(frac, complete ? GREEN : BLUE)
                .place(PANEL, ctx, font);
    }

    private record Stat(int color, String text) {
        Card.Count count() { return new Card.Count(this.color, this.text); }
    }

    private static List<Stat> summary(MaterialList tally, EntityStatus.Counts entities, ItemsToFill.Counts items,
                                      int shownLayers, boolean focused) {
        long req = tally.requiredTotal();
        long missing = tally.missing();
        long wrongBlock = tally.wrongBlock();
        // Items to fill already contains its differing cells, so count them once.
        long wrongState = Math.max(0L, tally.wrongState() - items.differingCells());
        long extra = tally.extra();

        List<Stat> stats = new ArrayList<>();
        if (missing > 0) stats.add(new Stat(BLUE, count("left", missing)));
        if (wrongBlock > 0) stats.add(new Stat(StatusColors.wrongBlock(), count("wrong", wrongBlock)));
        if (wrongState > 0) stats.add(new Stat(StatusColors.wrongState(), count("wrong_state", wrongState)));
        if (extra > 0) stats.add(new Stat(StatusColors.extra(), count("extra", extra)));
        // Still unspawned reads as work *remaining*, so it carries the same blue as
        // left; wrong reads as a fault, in the wrong-block colour.
        if (entities.missing() > 0)
            stats.add(new Stat(BLUE,
                    count(entities.missing() == 1 ? "entity_left" : "entities_left", entities.missing())));
        if (entities.wrong() > 0)
            stats.add(new Stat(StatusColors.wrongBlock(),
                    count(entities.wrong() == 1 ? "entity_wrong" : "entities_wrong", entities.wrong())));
        // Placed but never filled: nothing is wrong, it only needs a hand. Same colour
        // as wrong state, since both are cells that read right but need more.
        if (items.toFill() > 0) stats.add(new Stat(StatusColors.wrongState(), count("to_fill", items.toFill())));
        // Reached only when no fault or remaining work was listed. Unopened containers are added
        // after this test, so they never hide the done line.
        if (stats.isEmpty()) {
            // Nothing outstanding: done if anything is required, otherwise empty.
            String noun = shownLayers > 1 ? "layers" : "layer";
            // E.g. 3 shown layers pick layers_done and 1 picks layer_done. 0 layers with a focus
            // picks focus_done; otherwise complete.
            String done = "\ue000" + tr(shownLayers > 0 ? noun + "_done" : focused ? "focus_done" : "complete");
            String none = tr(shownLayers > 0 ? "empty_" + noun : focused ? "empty_focus" : "empty_build");
            // Entities count as required work too, so a build holding only entities can still read
            // done rather than empty.
            boolean any = req > 0 || entities.total() > 0;
            stats.add(new Stat(any ? GREEN : GRAY, any ? done : none));
        }
        // Unopened containers are listed even once everything else is done.
        if (items.toOpen() > 0)
            stats.add(new Stat(GRAY, count("unopened", items.toOpen())));
        return stats;
    }

    private record Held(ItemStack stack, String name, int owed, int required) {}

    /** The held block's row, or null when it isn't part of this schematic. */
    private static Held heldFor(Minecraft mc, MaterialList tally) {
        ItemStack stack = mc.player.getMainHandItem();
        if (!(stack.getItem() instanceof BlockItem blockItem)) return null;
        String blockId = BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()).toString();
        int required = tally.requiredFor(blockId);
        // A block the schematic never needs gives no held row at all, even while it is held.
        if (required == 0) return null;
        return new Held(stack, stack.getHoverName().getString(), tally.owedFor(blockId), required);
    }

    private static void drawPanel(Gfx ctx, Font font, String title, long req, long placed,
                                  Held held, List<Row> rows, List<Stat> stats, List<Stat> modes,
                                  LookAtInfoHud.Readout verdict, int shownLayers, boolean focused,
                                  boolean filled) {
        boolean complete = req > 0 && placed >= req;
        int pct = MaterialList.percent(placed, req);
        List<Card.Span> head = new ArrayList<>();
        if (shownLayers > 0)
            // A blue tag, not grey: a shown slice is on.
            head.add(new Card.Span(tr(shownLayers > 1 ? "pct.layers" : "pct.layer") + " ", BLUE));
        else if (focused) head.add(new Card.Span(tr("pct.focus") + " ", BLUE));
        head.add(new Card.Span(pct + "%", complete ? GREEN : WHITE));
        Card card = Card.of().minWidth(MIN_W)
                .title(Text.trim(font, title, TITLE_MAX), head.toArray(new Card.Span[0]))
                .bar(req > 0 ? (double) placed / req : 1.0, complete ? GREEN : BLUE);
        List<Card.Count> counts = new ArrayList<>();
        for (Stat s : stats) counts.add(s.count());
        card.counts(counts);
        // Once filled, offer the hide-here key, or a plain line when it is unbound.
        if (filled) {
            String hideKey = key(BuildprintClient.hideHereKey());
            if (hideKey != null) card.hints(new Card.Hint(tr("done.hide"), hideKey));
            else card.line(tr("done.where"), GRAY);
        }
        // Modes the server has switched off.
        for (Stat s : modes) card.warning(s.text());
        if (held != null) {
            boolean done = held.owed() == 0;
            card.row(Card.Icon.item(held.stack()), held.name(), WHITE,
                    done ? "\ue000" + tr("placed") : count("left", held.owed()),
                    done ? GREEN : AMBER, null);
        }
        // The separator appears only when mode rows follow it.
        if (!rows.isEmpty()) card.separator();
        for (Row r : rows)
            card.row(Card.Icon.sprite(r.icon()), r.label(), r.value(), r.valueColor(), r.key());
        // The aimed-at block's readout, under a separator, tinted by its verdict.
        if (verdict != null)
            card.separator().section(verdict.accent(), LookAtInfoHud.card(verdict));
        card.place(PANEL, ctx, font);
    }

    // ---- keycaps and labels ----

    /** The row's keycap, or {@code null} when no binding is worth showing. */
    private static String key(KeyMapping k) {
        // A null or unbound mapping gives null, so callers can test for a binding worth showing.
        if (k == null || k.isUnbound()) return null;
        return Keycaps.label(k);
    }

    /** Down and up read as a pair rather than two rows. */
    private static String keyPair(KeyMapping down, KeyMapping up) {
        String d = key(down);
        String u = key(up);
        // With one side unbound, only the other shows. With both unbound, the result is null.
        if (d == null) return u;
        if (u == null) return d;
        return d + " / " + u;
    }

    /** A show filter's name, without the word "show" — the row already says it. */
    public static String showLabel(ShowFilter f) {
        // Locale.ROOT keeps lowercasing independent of the player's locale. E.g. UNBUILT always
        // becomes "unbuilt" in the key.
        return Component.translatable("buildprint.show.label." + f.name().toLowerCase(Locale.ROOT)).getString();
    }

    /** The dormant panel: which builds are hidden, and the key that shows them again. */
    private static void renderHidden(Gfx ctx, Minecraft mc) {
        if (!HIDDEN_PANEL.visible()) return;
        // With everything hidden, the all-hidden card shows only while at least one schematic is
        // loaded.
        if (LoadedSchematic.allHidden()) {
            if (SchematicManager.all().isEmpty()) return;
            drawHidden(ctx, mc.font,
                    Component.translatable("buildprint.hud.hidden.all").getString(), null,
                    key(BuildprintClient.hideAllKey()), pausedLine(BuildAssist.enabled(), Printer.enabled()));
            return;
        }
        LoadedSchematic here = ViewSettings.containingShownOrHidden();
        // Outside every build, or inside one the user has shown, no hidden card is drawn.
        if (here == null || here.isShownByUser()) return;
        drawHidden(ctx, mc.font, Text.trim(mc.font, SchematicLibrary.displayName(here.displayName()), TITLE_MAX),
                Component.translatable("buildprint.hud.hidden.state").getString(),
                key(BuildprintClient.hideHereKey()),
                pausedLine(BuildAssist.enabled(), Printer.enabled()));
    }

    /**
     * The line naming the modes that are paused while builds are hidden, or
     * {@code null} when none is on.
     */
    private static String pausedLine(boolean assist, boolean printer) {
        // Assist and printer merge into one phrase. When the excavator is on, its phrase follows
        // after a middle dot, or stands alone when neither of the other two is on.
        String line = assist && printer
                ? Component.translatable("buildprint.hud.hidden.paused_both").getString()
                : assist ? Component.translatable("buildprint.hud.hidden.paused_assist").getString()
                : printer ? Component.translatable("buildprint.hud.hidden.paused_printer").getString() : null;
        if (!Excavator.enabled()) return line;
        String excavator = Component.translatable("buildprint.hud.hidden.paused_excavator").getString();
        return line == null ? excavator : line + " · " + excavator;
    }

    private static void previewHidden(Gfx ctx) {
        drawHidden(ctx, Minecraft.getInstance().font,
                Component.translatable("buildprint.hud.hidden.all").getString(), null,
                key(BuildprintClient.hideAllKey()), pausedLine(BuildAssist.enabled(), Printer.enabled()));
    }

    private static void drawHidden(Gfx ctx, Font font, String title, String state, String key, String paused) {
        Card card = Card.of();
        // Without a bound key, the title goes in plain.
        if (key != null) card.titleKey(title, key);
        else card.title(title);
        // The state row wears the closed eye.
        if (state != null)
            card.line(Card.Icon.sprite(Icons.EYE_CLOSED.sprite()),
                    new Card.Span(state, GRAY));
        if (paused != null) card.line(paused, GRAY);
        card.place(HIDDEN_PANEL, ctx, font);
    }

    private static String on() {
        return Component.translatable("buildprint.state.on").getString();
    }

    /** Localises a {@code buildprint.hud.*} string. */
    private static String tr(String key, Object... args) {
        // Every key gets the buildprint.hud. prefix, e.g. "left" resolves buildprint.hud.left, and
        // args fill its placeholders.
        return Component.translatable("buildprint.hud." + key, args).getString();
    }

    private static String count(String key, long n) {
        return tr(key, format(n));
    }

    private static String format(long n) {
        // Locale.ROOT fixes the grouping separator to a comma, e.g. 1200 prints as 1,200 whatever
        // the game language.
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** Colour of a show row's value. */
    private static int showColor(ShowFilter f) {
        return switch (f) {
            case WRONG -> StatusColors.wrongBlock();
            case EXTRA -> StatusColors.extra();
            case UNBUILT -> BLUE;
            case CUSTOM, ALL -> GRAY;
        };
    }
}

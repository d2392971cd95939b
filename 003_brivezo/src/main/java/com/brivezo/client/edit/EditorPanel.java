package com.brivezo.client.edit;

import com.brivezo.client.BuildprintClient;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.mojang.blaze3d.platform.Window;
import com.telrario.common.compat.InputCompat;
import com.telrario.common.compat.Keys;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Keycaps;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.hud.Card;
import com.telrario.common.ui.hud.CardColumns;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudZones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Edit-mode heads-up readouts: the mode banner, the region or blueprint list,
 * the controls card and the step guide. Each panel's rectangle is reserved
 * with {@link HudZones} so other HUD elements can keep clear of it.
 */
public final class EditorPanel {
    private EditorPanel() {}

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFA0A0A0;
    private static final int DARK = 0xFF707070;
    private static final int KEY = 0xFFFFF6C8;
    private static final int VIGNETTE = 0x66000000; // translucent black edges

    /** Row pitch for the readout lists. */
    private static final int ROW = 12;
    private static final int KEY_ROW = 17;

    /** Keycap render height. */
    private static final int CAP = 15;

    /**
     * Rectangles drawn this frame, one slot per panel — the banner, the readout
     * list, and the controls card. Reported to {@link HudZones} while the editor
     * is active so other HUD elements see them as occupied.
     */
    private static final HudPanel.Rect[] DRAWN = new HudPanel.Rect[3];
    /** Slot the panel being drawn writes to. */
    private static int drawing = 0;

    static {
        for (int i = 0; i < DRAWN.length; i++) {
            int slot = i;
            // Names line up with DRAWN slots. slot copies i because the lambda needs an
            // effectively final value. The zone reports null while the editor is off.
            HudZones.reserve("buildprint:editor_" + new String[]{"banner", "list", "controls"}[i],
                () -> EditorMode.isActive() ? DRAWN[slot] : null);
        }
    }

    public static void render(Gfx ctx) {
        // Cleared every frame, even while the editor is off, so no rectangle from an earlier frame
        // is reported or avoided.
        Arrays.fill(DRAWN, null);
        if (!EditorMode.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        drawCrosshair(ctx, sw, sh);
        drawVignette(ctx, sw, sh);
        // Order matters here. Each panel writes DRAWN[drawing], and the controls card reads this
        // frame's banner and list slots. The guide runs last so it can avoid all three.
        drawing = 0; drawModeBanner(ctx, font, sw);
        drawing = 1;
        // One slot in the top-right: the blueprint list while placing, the
        // region list otherwise.
        if ("place".equals(EditorController.activeGroup())) {
            drawBlueprints(ctx, font, sw);
        } else {
            drawRegions(ctx, font, sw, EditorMode.selection());
        }
        drawing = 2; drawControls(ctx, font, sw, sh);
        drawGuide(ctx, font, sw, sh);
    }

    /** The guide card's smoothed top-left corner; NaN until it is first placed. */
    private static double guideX = Double.NaN;
    /**
     * Only meaningful while guideX is not NaN.
     */
    private static double guideY;
    /** Side the card is placed on, -1 until the first placement. */
    private static int guideSide = -1;

    /** Widest the guide card may grow. */
    private static final int GUIDE_W = 170;
    /** Padding inside the card, horizontally and around the text block. */
    private static final int GUIDE_PAD = 5;
    /** Pitch for guide lines. */
    private static final int GUIDE_LINE = 10;
    /** Easing time constant toward the new position. */
    private static final double GUIDE_GLIDE_MS = 90;
    /**
     * System.nanoTime of the last guide frame, or 0 before the first.
     */
    private static long guideDrawn;

    private static void drawGuide(Gfx ctx, Font font, int sw, int sh) {
        // No guide while a screen is open.
        ToolGuide.Shown shown = Screens.current() == null ? EditorController.guide() : null;
        if (shown == null) {
            // Reset so the next guide is placed directly rather than gliding from an old spot, and
            // with no side carried over.
            guideX = Double.NaN;
            guideSide = -1;
            return;
        }
        // Text width is the card's limit of 170 or two fifths of the screen plus 20, less padding.
        // At sw = 320: min(170, 148) - 10 = 138.
        int maxW = Math.min(GUIDE_W, sw * 2 / 5 + 20) - GUIDE_PAD * 2;
        List<String> lines = Text.wrap(font, EditorController.keyboard(
            Component.translatable(shown.step().text()).getString()), maxW);
        // The step counter only shows when there is more than one step.
        String count = shown.of() > 1 ? shown.number() + "/" + shown.of() : "";
        String key = t("key.enter");
        String skip = t("guide.skip");
        int kw = Draw.keycapWidth(font, key, CAP);
        // Bottom row: counter, 8 px gap, Enter keycap, 3 px gap, skip label, matching how it is
        // drawn below.
        int w = font.width(count) + 8 + kw + 3 + font.width(skip);
        for (String line : lines) w = Math.max(w, font.width(line));
        w += GUIDE_PAD * 2;
        // Lines, the keycap row, 5 px padding above and below, and the 1 px step at ty += 1. Two
        // lines: 2 * 10 + 15 + 10 + 1 = 46.
        int h = lines.size() * GUIDE_LINE + CAP + 10 + 1;

        // Point at the step's anchor when it has one, else at the screen centre.
        Vec3 anchorPos = EditorController.guideAnchor(shown.step().anchor());
        int ax = sw / 2;
        int ay = sh / 2;
        if (anchorPos != null) {
            double[] at = computeOnScreen(anchorPos, sw, sh);
            // Cast to long for Math.clamp(long, int, int), which returns an int. The anchor is
            // kept 8 px inside the screen edges.
            ax = Math.clamp((long) at[0], 8, sw - 8);
            ay = Math.clamp((long) at[1], 8, sh - 8);
        }

        // Keep clear of the other HUD zones, this frame's panels, the toolbar
        // and the crosshair.
        ArrayList<int[]> avoid = new ArrayList<>();
        for (var zone : HudZones.now(sw, sh)) {
            avoid.add(new int[]{zone.rect().x(), zone.rect().y(), zone.rect().w(), zone.rect().h()});
        }
        for (HudPanel.Rect r : DRAWN) if (r != null) avoid.add(new int[]{r.x(), r.y(), r.w(), r.h()});
        int barTop = EditorToolbar.textTop(sh);
        avoid.add(new int[]{0, barTop, sw, sh - barTop});
        avoid.add(new int[]{sw / 2 - 14, sh / 2 - 14, 28, 28});

        // The side chosen last frame is passed back in, or -1 after a reset.
        GuideTip.Place place = GuideTip.place(ax, ay, w, h, sw, sh, avoid, guideSide);
        guideSide = place.side();
        // Ease toward the new place so a move glides rather than jumps.
        long now = System.nanoTime();
        // Per-frame decay is exp(-elapsed ms / 90). A 16 ms frame gives about 0.84, so the card
        // closes roughly 16% of the remaining gap. After a long pause decay is near 0 and the card
        // lands at once.
        double decay = Math.exp(-(now - guideDrawn) / 1_000_000.0 / GUIDE_GLIDE_MS);
        guideDrawn = now;
        boolean fresh = Double.isNaN(guideX);
        // The first frame after a reset places the card exactly.
        guideX = fresh ? place.x() : place.x() + (guideX - place.x()) * decay;
        guideY = fresh ? place.y() : place.y() + (guideY - place.y()) * decay;
        int x = (int) Math.round(guideX);
        int y = (int) Math.round(guideY);

        // Under the card, so it reads as pointing out of its near edge.
        if (anchorPos != null) pointer(ctx, x, y, w, h, ax, ay);

        Draw.hudFrame(ctx, x, y, w, h);
        int ty = y + GUIDE_PAD;
        for (String line : lines) {
            ctx.text(font, line, x + GUIDE_PAD, ty, WHITE, true);
            ty += GUIDE_LINE;
        }
        // Matches the 1 px counted in the height.
        ty += 1;
        // 8 px text centred on the 15 px keycap: (15 - 8) / 2 rounds down to 3.
        ctx.text(font, count, x + GUIDE_PAD, ty + 3, GRAY, true);
        int fx = x + w - GUIDE_PAD - font.width(skip);
        ctx.text(font, skip, fx, ty + 3, GRAY, true);
        // The skip label is right-aligned, with the keycap 3 px to its left as in the width.
        Draw.keycap(ctx, font, key, fx - 3 - kw, ty, CAP);
    }

    /**
     * A dotted line from the card's nearest edge to the anchor, ending in a
     * small dot on the anchor.
     */
    private static void pointer(Gfx ctx, int x, int y, int w, int h, int ax, int ay) {
        // Nearest point on the card to the anchor.
        int sx = Math.clamp(ax, x, x + w - 1);
        int sy = Math.clamp(ay, y, y + h - 1);
        int dx = ax - sx;
        int dy = ay - sy;
        // The longer axis sets the length, giving one dot every 3 px along it.
        int len = Math.max(Math.abs(dx), Math.abs(dy));
        // Under 4 px the anchor sits inside or against the card, and no line is drawn.
        if (len < 4) return;
        for (int i = 0; i < len; i += 3) {
            // Integer steps stop short of the anchor, and the 3×3 dot below marks the anchor
            // itself.
            int px = sx + dx * i / len;
            int py = sy + dy * i / len;
            ctx.fill(px, py, px + 1, py + 1, 0xCCFFFFFF);
        }
        ctx.fill(ax - 1, ay - 1, ax + 2, ay + 2, WHITE);
    }

    /** A world point's screen position, under the current camera and fov. */
    private static double[] computeOnScreen(Vec3 point, int sw, int sh) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = WorldRender.camera().position();
        Vec3 look = EditorRaycaster.crosshair(mc).dir();
        // The right vector comes from the player's yaw, level with the horizon. With no player,
        // yaw 0 gives (-1, 0, 0).
        double yaw = Math.toRadians(mc.player != null ? mc.player.getYRot() : 0.0f);
        return GuideTip.project(
            new double[]{eye.x, eye.y, eye.z},
            new double[]{look.x, look.y, look.z},
            new double[]{-Math.cos(yaw), 0.0, -Math.sin(yaw)},
            new double[]{point.x, point.y, point.z},
            mc.options.fov().get(), sw, sh);
    }

    /** The vanilla crosshair sprite, centred on screen. */
    private static void drawCrosshair(Gfx ctx, int sw, int sh) {
        // Centred: (sw - 15) / 2.
        GuiSprites.crosshair(ctx, Identifier.withDefaultNamespace("hud/crosshair"), (sw - CAP) / 2, (sh - CAP) / 2, CAP, CAP);
    }

    /** The world darkens at the top and bottom edges. */
    private static void drawVignette(Gfx ctx, int sw, int sh) {
        // At least 24 px, otherwise an eighth of the height: sh = 480 gives 60.
        int band = Math.max(24, sh / 8);
        int dark = VIGNETTE;
        int clear = 0;
        // Dark at the screen edge, fading toward the middle.
        ctx.fillGradient(0, 0, sw, band, dark, clear);
        ctx.fillGradient(0, sh - band, sw, sh, clear, dark);
    }

    /**
     * Which mode you are in and how to leave it, with the card key hint.
     * Key names are read back from the bindings.
     */
    private static void drawModeBanner(Gfx ctx, Font font, int sw) {
        String leaveKey = t("key.esc");
        String cardKey = keyName(BuildprintClient.editorCardKey());
        String keysText = cardKey != null ? t("banner.keys") : t("banner.keys_unbound");
        String[] parts = {t("title"), t("banner.leave"), keysText};
        String[] caps = {null, leaveKey, cardKey};
        // The centred banner keeps 140 px free on each side.
        int room = sw - 280;
        // When the banner does not fit, drop the title first, then the card hint.
        boolean[] on = {true, true, true};
        int w = bannerWidth(font, parts, caps, on);
        if (w > room) { on[0] = false; w = bannerWidth(font, parts, caps, on); }
        // The leave hint is never dropped. If it alone is too wide, the banner overruns room.
        if (w > room) { on[2] = false; w = bannerWidth(font, parts, caps, on); }

        int x = (sw - w) / 2;
        int y = 6;
        int h = 19;
        frame(ctx, x, y, w, h);
        int cx = x + 8;
        for (int i = 0; i < parts.length; i++) {
            if (!on[i]) continue;
            if (caps[i] != null) cx += Draw.keycap(ctx, font, caps[i], cx, y + 2, CAP) + 4;
            // 8 px text centred in the 19 px frame sits 5 px down.
            ctx.text(font, parts[i], cx, y + (h - 8) / 2, i == 0 ? KEY : GRAY, true);
            cx += font.width(parts[i]) + 10;
        }
    }

    /** Width of the banner with the given parts shown. */
    private static int bannerWidth(Font font, String[] parts, String[] caps, boolean[] on) {
        int w = 6;
        for (int i = 0; i < parts.length; i++) {
            if (!on[i]) continue;
            if (caps[i] != null) w += Draw.keycapWidth(font, caps[i], CAP) + 4;
            w += font.width(parts[i]) + 10;
        }
        return w;
    }

    private static final int SIDE_W = 128;

    /**
     * One row per region: a swatch in the region's colour, its name and its
     * dimensions.
     */
    private static void drawRegions(Gfx ctx, Font font, int sw, SelectionSet set) {
        // Rows are measured together so the width and name fallback are decided
        // for the whole list at once.
        int n = set.size();
        String[] dims = new String[n];
        int[] labelEnds = new int[n];
        int[] dimWs = new int[n];
        for (int i = 0; i < n; i++) {
            RegionSelection region = set.regions().get(i);
            dims[i] = region.sizeX() + "×" + region.sizeY() + "×" + region.sizeZ();
            // 22 is the 13 px name indent plus the 9 px chevron shift, so the measure is for the
            // active, widest form of the row.
            labelEnds[i] = 22 + font.width(t("region", i + 1));
            dimWs[i] = font.width(dims[i]);
        }
        int w = RegionsFit.width(labelEnds, dimWs, 116, SIDE_W);
        // An empty list still keeps one row for the empty notice. Three regions: 17 + 3 * 12 + 4 =
        // 57.
        int rows = Math.max(n, 1);
        int h = 17 + rows * ROW + 4;
        int x = sw - w - 6;
        int y = 6;
        frame(ctx, x, y, w, h);
        ctx.text(font, t("regions"), x + 6, y + 6, WHITE);
        String keys = "[  ]";
        ctx.text(font, keys, x + w - 6 - font.width(keys), y + 6, KEY);

        int ry = y + 19;
        if (set.isEmpty()) {
            ctx.text(font, t("regions.none"), x + 6, ry, DARK);
            return;
        }
        for (int i = 0; i < n; i++) {
            boolean active = i == set.activeIndex();
            // Forces full alpha over the region colour.
            ctx.fill(x + 5, ry, x + 9, ry + 8, 0xFF000000 | RegionColors.forIndex(i));
            if (active) Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_CLOSED, x + 11, ry - 1, WHITE);
            // A bare number stands in for the name when the row is too narrow.
            String name = RegionsFit.fullName(labelEnds[i], dimWs[i], w)
                ? t("region", i + 1)
                : String.valueOf(i + 1);
            ctx.text(font, name, x + 13 + (active ? 9 : 0), ry, active ? WHITE : GRAY);
            ctx.text(font, dims[i], x + w - 6 - dimWs[i], ry, DARK);
            ry += ROW;
        }
    }

    /**
     * The placement side of the list: every loaded blueprint, the targeted one
     * marked and hidden ones tagged. Read live each frame.
     */
    private static void drawBlueprints(Gfx ctx, Font font, int sw) {
        List<LoadedSchematic> all = SchematicManager.snapshot();
        LoadedSchematic target = EditorController.targetBlueprint();
        int w = SIDE_W;
        int rows = Math.max(all.size(), 1);
        int h = 17 + rows * ROW + 4;
        int x = sw - w - 6;
        int y = 6;
        frame(ctx, x, y, w, h);
        ctx.text(font, t("blueprints"), x + 6, y + 6, WHITE);
        String keys = "[  ]";
        ctx.text(font, keys, x + w - 6 - font.width(keys), y + 6, KEY);

        int ry = y + 19;
        if (all.isEmpty()) {
            ctx.text(font, t("blueprints.none"), x + 6, ry, DARK);
            return;
        }
        for (LoadedSchematic schematic : all) {
            // Matched by id. With no target, no row is marked.
            boolean active = target != null && target.id() == schematic.id();
            String name = Text.trim(font, schematic.displayName(), w - 26);
            if (active) Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_CLOSED, x + 4, ry - 1, WHITE);
            ctx.text(font, name, x + 6 + (active ? 9 : 0), ry, active ? WHITE : GRAY);
            if (!schematic.isVisible()) {
                String hidden = t("hidden");
                ctx.text(font, hidden, x + w - 6 - font.width(hidden), ry, DARK);
            }
            ry += ROW;
        }
    }

    /** Movement keys, for walking or for the free camera, read from the bindings. */
    private static String[][] flyControls() {
        Options options = Minecraft.getInstance().options;
        if (EditorMode.freecam() == null) {
            return new String[][]{
                {keyNames(options.keyUp, options.keyLeft, options.keyDown, options.keyRight), t("card.walk.move")},
                {keyNames(options.keyJump), t("card.walk.jump")},
                letter("C", t("card.walk.switch")),
            };
        }
        return new String[][]{
            {keyNames(options.keyUp, options.keyLeft, options.keyDown, options.keyRight), t("card.fly.move")},
            {pair(keyName(options.keyJump), " / ", keyName(options.keyShift)), t("card.fly.up_down")},
            {keyNames(options.keySprint), t("card.fly.sprint")},
            {t("key.ctrl") + "+" + t("key.scroll"), t("card.fly.speed")},
            letter("C", t("card.fly.switch")),
        };
    }

    /** Keys of the tool in hand. */
    private static String[][] moveControls() {
        String[] flip = EditorController.wheelSide() != null
            ? new String[]{t("key.middle_click"), t("card.box.flip")} : null;
        if (EditorController.tool() == EditorTool.SELECT || EditorController.tool() == EditorTool.MAGIC) {
            return flip != null ? new String[][]{letter("N", t("card.select.new")), flip}
                : new String[][]{letter("N", t("card.select.new"))};
        }
        if (EditorController.tool() == EditorTool.RESIZE) {
            return flip != null ? new String[][]{flip} : new String[0][];
        }
        if (EditorController.tool() != EditorTool.MOVE) return new String[0][];

        // moveControls is not passed through withoutUnbound, so a null key here has to be removed
        // by hand. The page row is last, so copyOf can drop it. pair gives null only when both
        // page keys are taken by layer keys.
        String page = pair(
            EditorController.layerKeyOn(Keys.KEY_PAGEUP) ? null : t("key.page_up"), " / ",
            EditorController.layerKeyOn(Keys.KEY_PAGEDOWN) ? null : t("key.page_down"));
        String[][] rows = {
            letter("P", t("card.move.pivot")),
            letter("R", t("card.move.reset")),
            {t("key.arrows"), t("card.move.arrows")},
            {page, t("card.move.page")},
        };
        // Drop the page row when both page keys are taken by the layer keys.
        return page != null ? rows : Arrays.copyOf(rows, rows.length - 1);
    }

    /** The tool palette keys. */
    private static String[][] toolControls() {
        Options options = Minecraft.getInstance().options;
        // Capped by the hotbar binding count, since the loop reads keyHotbarSlots[i] for each
        // tool.
        int n = Math.min(ToolRegistry.keyed().size(), options.keyHotbarSlots.length);
        boolean numberRow = n > 0;
        for (int i = 0; i < n && numberRow; i++) {
            // The digit range shows only when every one of the first n hotbar keys reads as its
            // own digit, for example "1 – 9". Otherwise the hotbar name is used.
            numberRow = String.valueOf(i + 1).equals(keyName(options.keyHotbarSlots[i]));
        }
        String range = numberRow ? "1 – " + n : t("key.hotbar");
        return new String[][]{
            {range, t("card.tools.pick")},
            {pair(keyName(options.keyDrop), " / ", keyName(options.keyInventory)), t("card.tools.step")},
            {t("key.alt") + "+" + t("key.scroll"), t("card.tools.scroll")},
            {t("key.tab"), t("card.tools.all")},
            {"[ / ]", t("card.tools.switch")},
        };
    }

    /** The editor keys that apply whatever tool is in hand. */
    private static String[][] keyControls() {
        String down = keyName(BuildprintClient.sliceDownKey());
        String up = keyName(BuildprintClient.sliceUpKey());
        return new String[][]{
            {InputCompat.MAC ? t("key.delete") : t("key.delete") + " / " + t("key.backspace"), t("card.keys.remove_region")},
            {t("key.ctrl") + "+Z", t("card.keys.undo")},
            {pair(down, " / ", up), t("card.keys.layers")},
            {keyName(BuildprintClient.editorCardKey()), t("card.keys.hide")},
            {t("key.esc"), t("card.keys.leave")},
        };
    }

    private static String[] letter(String cap, String what) {
        // If a hotbar slot is bound to this letter, say so in red instead.
        String name = "key.keyboard." + cap.toLowerCase(Locale.ROOT);
        int slot = EditorController.hotbarSlot(k -> k.saveString().equals(name));
        // A slot above zero means a hotbar key uses this letter, and its number goes into the
        // message.
        return new String[]{cap, slot > 0 ? ChatFormatting.RED + t("card.taken", slot) : what};
    }

    /** Reads the binding back so rebinding updates the readout. */
    private static String keyName(KeyMapping key) {
        // null means unbound. pair, keyNames and withoutUnbound all drop such keys.
        return key == null || key.isUnbound() ? null : Keycaps.label(key);
    }

    private static String keyNames(KeyMapping... keys) {
        StringBuilder out = new StringBuilder();
        // Single letters or digits run together (WASD); otherwise the names are
        // slash-separated. Decided over the whole set.
        boolean single = true;
        List<String> names = new ArrayList<>();
        for (KeyMapping k : keys) {
            String name = keyName(k);
            // Unbound keys are skipped and do not affect single. One multi-character name switches
            // the whole set to slash-separated.
            if (name != null) { names.add(name); single &= name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)); }
        }
        for (String name : names) {
            if (!out.isEmpty() && !single) out.append(" / ");
            out.append(name);
        }
        // null when every key is unbound, so withoutUnbound drops the row.
        return out.isEmpty() ? null : out.toString();
    }

    private static String pair(String a, String sep, String b) {
        // null only when both sides are null.
        return a == null ? b : b == null ? a : a + sep + b;
    }

    /**
     * An editor translation, passed through {@link EditorController#keyboard}
     * like the guide text.
     */
    private static String t(String key, Object... args) {
        return EditorController.keyboard(Component.translatable("buildprint.editor." + key, args).getString());
    }

    /** Draws the toolbar, and the controls card above it when shown. */
    private static void drawControls(Gfx ctx, Font font, int sw, int sh) {
        int barTop = EditorToolbar.render(ctx, font, sw, sh);
        if (!EditorController.showControls()) return;
        // The card's bottom sits 6 px above the toolbar.
        drawControlCard(ctx, font, 6, barTop - 6);
    }

    /**
     * The controls card, bottom-anchored above the toolbar, in the layout and
     * scale that fit the room left by the other panels.
     */
    private static void drawControlCard(Gfx ctx, Font font, int x, int bottomY) {
        String[][][] groups = {
            withoutUnbound(flyControls()),
            moveControls(),
            withoutUnbound(toolControls()),
            withoutUnbound(keyControls())
        };
        // Headers line up with groups by index.
        String[] headers = {t(EditorMode.freecam() == null ? "card.walk" : "card.fly"), EditorController.activeSlot().name().getString(),
            t("card.tools"), t("card.keys")};
        List<CardColumns.Group> list = new ArrayList<>();
        for (int group = 0; group < groups.length; group++) {
            // Groups with no rows, such as moveControls for a tool without keys, get no header.
            if (groups[group].length == 0) continue;
            List<CardColumns.Key> keys = new ArrayList<>();
            for (String[] entry : groups[group]) keys.add(CardColumns.Key.of(entry[0], entry[1]));
            list.add(new CardColumns.Group(headers[group], keys));
        }
        if (list.isEmpty()) return;

        Window window = Minecraft.getInstance().getWindow();
        int sw = window.getGuiScaledWidth();
        // At least 1.
        int guiScale = Math.max(1, window.getGuiScale());
        HudPanel.Rect banner = DRAWN[0];
        HudPanel.Rect side = DRAWN[1];
        // The card's room ends under the banner.
        int roomTop = banner != null ? banner.y() + banner.h() + 4 : 6;
        // The card's right limit is the rest of the screen or 45% of its width, whichever is less.
        // sw = 480 gives 216.
        int right = Math.min(sw - x, Math.round(sw * MAX_CARD_SHARE));
        int hintLeft = EditorToolbar.hintLeft();
        int hintTop = EditorToolbar.hintTop();

        // Candidate places: beside the toolbar hint, or above it.
        int[][] places = hintTop < bottomY
            ? new int[][]{{bottomY, Math.min(right, hintLeft - 6)}, {hintTop - 2, right}}
            : new int[][]{{bottomY, right}};
        // Successively shorter layouts, each fitted under the previous one's height.
        List<Card> layouts = new ArrayList<>();
        // Integer.MAX_VALUE / 2 stands for no height limit, so the first layout is the tallest.
        Card next = CardColumns.fit(font, Integer.MAX_VALUE / 2, ROW, list);
        for (int i = 0; i < list.size() && next != null; i++) {
            Card here = next;
            layouts.add(here);
            int h = here.height(font, here.width(font));
            // Each further layout must fit in one pixel less than the last, and one that is not
            // strictly shorter ends the list. Heights therefore fall, the loop ends, and there are
            // at most list.size() layouts.
            next = h > 1 ? CardColumns.fit(font, h - 1, ROW, list) : null;
            if (next != null && next.height(font, next.width(font)) >= h) next = null;
        }
        int[][] sizes = new int[layouts.size()][];
        for (int i = 0; i < sizes.length; i++) {
            // sizes[i] belongs to layouts.get(i), and choice.layout() indexes back into layouts.
            sizes[i] = new int[]{layouts.get(i).frameWidth(font), layouts.get(i).frameHeight(font)};
        }
        ControlCardFit.Choice choice = ControlCardFit.choose(sizes, places, x, roomTop,
            side != null ? new int[]{side.x(), side.y(), side.w(), side.h()} : null,
            EditorToolbar.barLeft(), EditorToolbar.captionTop(window.getGuiScaledHeight()),
            guiScale);
        // No size and place fits, so the card is skipped and its slot stays empty.
        if (choice == null) return;
        Card card = layouts.get(choice.layout());
        float scale = choice.scale();
        int bottom = choice.bottom();

        int w = card.frameWidth(font);
        int h = card.frameHeight(font);
        int shownW = Math.round(w * scale);
        int shownH = Math.round(h * scale);
        // Sits 4 px above the chosen bottom but never above roomTop. A card taller than the room
        // runs past its bottom instead.
        int top = Math.max(roomTop, bottom - shownH - 4);
        // Recorded at the shown, scaled size so the guide avoids what is actually on screen.
        DRAWN[drawing] = new HudPanel.Rect(x, top, shownW, shownH);
        // Push and pop stay paired so the scale does not carry into the guide drawn after this.
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, top);
        ctx.pose().scale(scale, scale);
        card.drawFramed(ctx, font, 0, 0);
        ctx.pose().popMatrix();
    }

    private static final float MAX_CARD_SHARE = 0.45F;

    private static String[][] withoutUnbound(String[][] entries) {
        // Drops rows whose key name is null, meaning unbound.
        return Arrays.stream(entries).filter(e -> e[0] != null).toArray(String[][]::new);
    }

    /** Records the panel's rectangle for its slot and draws its frame. */
    private static void frame(Gfx ctx, int x, int y, int w, int h) {
        // Writes the slot held in drawing, so callers set drawing first.
        DRAWN[drawing] = new HudPanel.Rect(x, y, w, h);
        Draw.hudFrame(ctx, x, y, w, h);
    }

}

package com.brivezo.client.contents;

import com.brivezo.client.assist.ContainerFiller;
import com.brivezo.client.assist.PlayerClock;
import com.brivezo.client.integration.SortedBridge;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.compare.ContainerContents;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.VanillaCalls;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Guided filling while a target container (chest, barrel, crafter, ...) is open:
 *  - wrong content gets a red frame; excess items show a "-N" badge,
 *  - missing items show a "+N" badge, or a veiled ghost of the item in an empty slot,
 *  - a small panel above (or beside) the menu shows the status and the comparator signal
 *    the container gives now and what the build wants,
 *  - a "Fill missing" button, visible only while something is missing, tops up the missing
 *    items from the player's inventory, limited by an item budget per press.
 *  Only containers that were just clicked by the player are guided. */
public final class ContainerGuide {

    private static final int OPEN_WINDOW = 60;   // ticks: click -> container screen (~3 s)
    private static final int SETTLE_TICKS = 2;   // ticks until the menu holds the container's contents

    private static final int OK = 0xFF7FD17F;
    private static final int ADD = 0xFFE6C07F;   // "get more"
    private static final int WRONG = 0xFFFF8080; // red: "too much / not intended"
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA0A0A0;
    private static final int GHOST_VEIL = 0x8C8B8B8B; // veil over the ghost of a missing item
    private static final int BADGE_BACK = 0xB4000000;

    private static final int PANEL_PAD = 4;
    private static final int LINE_H = 10;
    private static final int PANEL_GAP = 2;
    private static final int SORTED_BUTTONS_W = 40; // room kept free for the sorting mod's buttons

    /**
     * Packed block position of each recent right-click mapped to its PlayerClock tick; pruned
     * whenever a new click is recorded.
     */
    private static final Long2IntOpenHashMap recentUses = new Long2IntOpenHashMap();
    /**
     * Fallback for when the crosshair has moved off the clicked block before the screen opens.
     */
    private static BlockPos lastUsed;
    private static int lastUsedTick;
    /** The open container; {@code target} is {@code null} for a container without intended
     * content, which is then only remembered and gets no UI. */
    private static Session session;

    private ContainerGuide() {}

    private static final class Session {
        final AbstractContainerMenu menu;
        final String dim;
        final BlockPos[] halves;       // 1 block when single, 2 when double
        final ContainerTargets.Target target;
        final Slot[] slots;            // menu slot per container slot index
        ContainerContents.Check check;
        int ticks;
        Button fill;
        int signalNow;                 // comparator output now -> what the build wants
        int signalWanted;
        int panelX;                    // on-screen panel bounds (screen coordinates) for hover detection
        int panelY;
        int panelW;
        int panelH;

        Session(AbstractContainerMenu menu, String dim, BlockPos[] halves,
                ContainerTargets.Target target, Slot[] slots) {
            this.menu = menu;
            this.dim = dim;
            this.halves = halves;
            this.target = target;
            this.slots = slots;
        }
    }

    // ----- hooks -----------------------------------------------------------

    /** A block was right-clicked. Remembered briefly, so a container screen that opens soon
     * after can be tied to this block. */
    public static void onUseBlock(Player player, BlockPos pos) {
        // sneak + items in hand = block PLACEMENT onto that container, not inventory access
        if (player.isSecondaryUseActive()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())) return;
        int now = PlayerClock.now(player);
        // A negative difference (stored tick ahead of the clock) is dropped as well as anything
        // older than OPEN_WINDOW.
        recentUses.values().removeIf(t -> now - t < 0 || now - t > OPEN_WINDOW);
        // A repeated click on the same block overwrites its older tick.
        recentUses.put(pos.asLong(), now);
        lastUsed = pos.immutable();
        lastUsedTick = now;
    }

    /** A hand interaction without an aimed block: forget the recent clicks, so they can't be
     * taken for a container screen that opens afterwards. */
    public static void onUseOther() {
        recentUses.clear();
        lastUsed = null;
    }

    /** Is the {@code target} currently open? */
    public static boolean isOpen(ContainerTargets.Target target) {
        // Targets are compared only by their first position, so either half of a double chest
        // identifies the same target.
        return isOpen() && session.target.first().equals(target.first());
    }

    /** Is a target open? */
    public static boolean isOpen() {
        return session != null && session.target != null;
    }

    /** Check of the open container, or {@code null}. */
    public static ContainerContents.Check activeCheck() {
        return session == null ? null : session.check;
    }

    // ----- ContainerScreen hooks ------------------------------------------

    /** INIT of a container screen: decide/refresh and return the "Fill missing" button (or
     * {@code null} when there is no intended content). */
    public static Button onInit(AbstractContainerScreen<?> screen) {
        Minecraft mc = Minecraft.getInstance();
        AbstractContainerMenu menu = screen.getMenu();
        // a new menu: forget the old one and decide from scratch
        if (session == null || session.menu != menu) session = open(mc, menu);
        var s = session;
        // A session without a target stays alive so onTick still records sightings, but it gets no
        // button.
        if (s == null || s.target == null) return null;
        var fill = Component.translatable("buildprint.contents.fill");
        s.fill = Button.builder(fill, b -> fill(screen))
                .bounds(0, 0, mc.font.width(fill) + 12, 16)
                .tooltip(Tooltip.create(Component.translatable("buildprint.contents.fill.tip.title")
                        .withStyle(ChatFormatting.WHITE)
                        .append("\n").append(Component.translatable("buildprint.contents.fill.tip")
                                .withStyle(ChatFormatting.GRAY))))
                .build();
        // Hidden until onTick has a check that reports something missing.
        VanillaCalls.setVisible(s.fill, false);
        return s.fill;
    }

    /** Which container did we just click? {@code null} when:
     * - no block was clicked shortly before,
     * - the block is no known container type,
     * - the menu is the player's inventory or its slots don't fit the container. */
    private static Session open(Minecraft mc, AbstractContainerMenu menu) {
        BlockPos pos = clickedBlock(mc);
        // The player's own inventory screen is never guided, even right after a click.
        if (pos == null || mc.level == null || menu instanceof InventoryMenu) return null;
        BlockState state = mc.level.getBlockState(pos);
        // do we know this container type at all?
        ContainerContents.Layout layout =
                ContainerContents.layoutOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (layout == null) return null;
        // a double chest's menu covers both halves
        BlockPos[] halves = ContainerTargets.halves(pos, state);
        // The expected slot count covers all halves, e.g. 27 per chest × 2 halves = 54 slots for a
        // double chest.
        Slot[] slots = containerSlots(menu, layout.size() * halves.length);
        if (slots == null) return null;
        String dim = mc.level.dimension().identifier().toString();
        ContainerTargets.Target target = ConfigManager.get().containerContents
                ? ContainerTargets.at(dim, pos, state, mc.level.registryAccess()) : null;
        // Menu size must fit the intent
        if (target != null && target.wanted().size() != slots.length) target = null;
        // Created even without a target so the contents seen are still recorded.
        return new Session(menu, dim, halves, target, slots);
    }

    /** The block that was just right-clicked, as long as the click came soon enough.
     * Cleared afterwards, so it can never latch two screens. */
    private static BlockPos clickedBlock(Minecraft mc) {
        if (mc.player == null) return null;
        int now = PlayerClock.now(mc.player);
        BlockPos pos = null;
        if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            // Integer.MIN_VALUE marks "no click on this block"; a real tick with that value would
            // be ignored.
            int t = recentUses.getOrDefault(bhr.getBlockPos().asLong(), Integer.MIN_VALUE);
            // The block still under the crosshair is preferred over lastUsed.
            if (t != Integer.MIN_VALUE && now - t >= 0 && now - t <= OPEN_WINDOW) pos = bhr.getBlockPos().immutable();
        }
        // Otherwise fall back to the last click, under the same time window.
        if (pos == null && lastUsed != null && now - lastUsedTick >= 0 && now - lastUsedTick <= OPEN_WINDOW) pos = lastUsed;
        if (pos == null) return null;
        // use a click only once
        recentUses.remove(pos.asLong());
        // Clearing lastUsed too keeps the same click from being matched again through the
        // fallback.
        if (pos.equals(lastUsed)) lastUsed = null;
        return pos;
    }

    /** The container's own slots (everything that is NOT the player's inventory), indexed by
     * their container slot, or {@code null} when they don't match the expected size exactly. */
    private static Slot[] containerSlots(AbstractContainerMenu menu, int size) {
        if (menu.slots.isEmpty()) return null;
        // The first slot's container is taken to be the guided one; if that is the player
        // inventory, the menu is rejected.
        Container container = menu.slots.get(0).container;
        if (container instanceof Inventory) return null;
        Slot[] res = new Slot[size];
        int n = 0;
        for (Slot slot : menu.slots) {
            if (slot.container != container) continue;
            int i = slot.getContainerSlot();
            // An out-of-range or duplicate container index means the menu does not have the
            // expected layout.
            if (i < 0 || i >= size || res[i] != null) return null;
            res[i] = slot;
            n++;
        }
        // Every index from 0 to size-1 must be filled exactly once.
        return n == size ? res : null;
    }

    private static Session sessionOf(AbstractContainerScreen<?> screen) {
        // Sessions without a target return null here, so every UI hook ignores them.
        return session != null && session.target != null && session.menu == screen.getMenu() ? session : null;
    }

    /** From two ticks after opening: the menu holds the container's contents. Record what is
     * seen, check it against the target and set the button visibility. */
    public static void onTick(AbstractContainerScreen<?> screen) {
        Session s = session;
        // Post-increment skips the first two calls; work starts on the third and then repeats
        // every tick, so the check follows changes live.
        if (s == null || s.menu != screen.getMenu() || s.ticks++ < SETTLE_TICKS) return;
        int n = s.slots.length;
        ItemStack[] have = new ItemStack[n];
        boolean[] locked = s.menu instanceof CrafterMenu ? new boolean[n] : null; // crafter slot locks
        for (int i = 0; i < n; i++) {
            have[i] = s.slots[i].getItem();
            // isSlotDisabled takes the menu slot index, not the container slot index.
            if (locked != null) locked[i] = ((CrafterMenu) s.menu).isSlotDisabled(s.slots[i].index);
        }
        // observation per half
        int perHalf = n / s.halves.length;
        for (int h = 0; h < s.halves.length; h++)
            ContainerSightings.record(s.dim, s.halves[h],
                    Arrays.copyOfRange(have, h * perHalf, (h + 1) * perHalf), locked);
        if (s.target == null) return; // no intended content: memory only, no UI
        // locked is null for anything but a crafter, and compare receives it as is.
        s.check = ContainerContents.compare(s.target.wanted(), have, locked);
        s.signalNow = ContainerContents.comparatorSignal(have, locked, s.target.wanted().crafter());
        s.signalWanted = ContainerContents.comparatorSignal(s.target.wanted());
        ContainerChecks.record(s.dim, s.target, s.check, ContainerChecks.Source.OPENED);
        // s.fill is null only when onInit has not run for this session.
        if (s.fill != null) VanillaCalls.setVisible(s.fill, hasSomethingToAdd(s.check));
    }

    private static boolean hasSomethingToAdd(ContainerContents.Check check) {
        // An empty stack in add() means the slot needs nothing.
        for (ItemStack st : check.add()) if (!st.isEmpty()) return true;
        return false;
    }

    /** Screen closed: save the checks and let the session go. */
    public static void onRemoved(AbstractContainerScreen<?> screen) {
        if (session == null || session.menu != screen.getMenu()) return;
        // The session is cleared before saving, so later hooks for this screen find nothing.
        session = null;
        ContainerChecks.save();
    }

    // ----- Rendering (slot grid + panel) -----------------------------------

    /** Colored frames and +/- badges for the grid slots. */
    public static void extractSlots(AbstractContainerScreen<?> screen, Gfx ctx, int leftPos, int topPos, int imageWidth) {
        var s = sessionOf(screen);
        if (s == null) return;
        var check = s.check;
        if (check == null) {
            // panelW 0 also switches off the panel hover tooltip in extractTooltip.
            s.panelW = 0; // not checked yet: no panel
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The panel is shown even when the contents match; slot markings appear only on a
        // mismatch.
        panel(ctx, font, s, leftPos, topPos, imageWidth);
        if (check.matches()) return;
        var wanted = s.target.wanted();
        for (int i = 0; i < s.slots.length; i++) {
            Slot slot = s.slots[i];
            int x = slot.x, y = slot.y;
            ItemStack add = check.add()[i];
            // A wrong slot takes precedence over a missing one; the branches exclude each other.
            if (check.wrong()[i]) {
                frame(ctx, x, y, WRONG); // wrong/too much: red
                if (check.excess()[i] > 0) {
                    badge(ctx, font, "-" + check.excess()[i], x, y, WRONG); // take these items out
                } else if (wanted.ordered() && !wanted.slots()[i].isEmpty() && slot.hasItem()) {
                    // wrong item in an ordered slot: small reminder of the item that belongs here
                    miniItem(ctx, wanted.slots()[i], x, y);
                }
            } else if (!add.isEmpty() && slot.hasItem()) {
                badge(ctx, font, "+" + add.getCount(), x, y, ADD); // missing: top up in place
            } else if (!add.isEmpty()) {
                // missing from an empty slot: veiled ghost of the item with its count
                ctx.fakeItem(add, x, y);
                // The veil goes over the ghost, and the count is drawn after it so the number
                // stays readable.
                ctx.fill(x, y, x + 16, y + 16, GHOST_VEIL);
                ctx.itemDecorations(font, add, x, y);
            }
        }
    }

    /** The status panel above the menu (or beside it when there is no room above): one status
     * line and one line with the comparator signal (now -> wanted). Places the "Fill missing"
     * button next to or below the panel. The status is shortened to fit. */
    private static void panel(Gfx ctx, Font font, Session s, int leftPos, int topPos, int imageWidth) {
        var check = s.check;
        // The button is only counted in the width when visible; 2 px are added as its gap.
        boolean fill = s.fill != null && VanillaCalls.visible(s.fill);
        int buttonW = fill ? s.fill.getWidth() + 2 : 0;
        List<Span> status = new ArrayList<>();
        int accent;
        if (check.matches()) {
            status.add(new Span(tr("buildprint.contents.matches"), OK));
            accent = OK;
        } else {
            int missing = check.missingItems(), excess = check.excessItems(), other = check.otherWrong();
            if (missing > 0) status.add(new Span(tr("buildprint.contents.missing", missing), ADD));
            if (excess > 0) status.add(new Span(tr("buildprint.contents.too_many", excess), WRONG));
            if (other > 0) status.add(new Span(tr("buildprint.contents.wrong", other), WRONG));
            // Red if anything must come out or is wrong; amber when only items are missing.
            accent = excess > 0 || other > 0 ? WRONG : ADD;
        }
        boolean signalRight = s.signalNow == s.signalWanted;
        List<Span> signal = List.of(
                new Span(tr("buildprint.contents.comparator") + " ", DIM),
                new Span(String.valueOf(s.signalNow), signalRight ? OK : TEXT),
                new Span(" \u2192 ", DIM),
                new Span(String.valueOf(s.signalWanted), OK));
        // above the menu; without vertical space: left beside it
        int h = 27;
        // The panel goes above only if topPos leaves room for its height plus the gap, i.e. topPos
        // >= 29.
        boolean above = topPos >= h + PANEL_GAP;
        int room;
        if (above) {
            // For example, with imageWidth 176, the sorting mod installed (40) and a 60 px button
            // (+2), room is 74.
            room = imageWidth
                    - (SortedBridge.isInstalled() ? SORTED_BUTTONS_W : 0)
                    - buttonW;
        } else room = Math.max(60, leftPos - 4);
        // width: drop status parts from the end until it fits
        int textRoom = room - PANEL_PAD * 2 - 2; // inner margins + accent bar
        // fit removes spans from the status list itself.
        int statusW = fit(font, status, textRoom);
        // Only the status line is shortened; the signal line is never cut, and the width is just
        // capped at room.
        int w = Math.min(room, Math.max(statusW, width(font, signal, "")) + PANEL_PAD * 2 + 2);
        int x = above ? 0 : -(w + PANEL_GAP);   // coordinates relative to the menu
        int y = above ? -(h + PANEL_GAP) : 4;
        Draw.hudFrame(ctx, x, y, w, h);
        Draw.accentBar(ctx, x, y, h, accent);
        line(ctx, font, status, SEPARATOR, x + PANEL_PAD + 2, y + PANEL_PAD);
        line(ctx, font, signal, "", x + PANEL_PAD + 2, y + PANEL_PAD + LINE_H);
        // hover bounds in screen coordinates (same basis the cursor comes in)
        s.panelX = leftPos + x;
        s.panelY = topPos + y;
        s.panelW = w;
        s.panelH = h;
        if (s.fill == null) return;
        // above: right of the panel; beside: below it, right-aligned
        if (above) s.fill.setPosition(s.panelX + w + PANEL_GAP, s.panelY + (h - s.fill.getHeight()) / 2);
        else s.fill.setPosition(s.panelX + w - s.fill.getWidth(), s.panelY + h + PANEL_GAP);
    }

    private record Span(String text, int color) {}

    /** Separator between the status parts. */
    private static final String SEPARATOR = " \u00b7 ";

    /** Drops spans from the end until the status fits into {@code room}; returns its width. */
    private static int fit(Font font, List<Span> status, int room) {
        // At least one span is always kept, even if it alone is wider than room.
        while (status.size() > 1 && width(font, status, SEPARATOR) > room)
            status.remove(status.size() - 1);
        return width(font, status, SEPARATOR);
    }

    private static int width(Font font, List<Span> spans, String separator) {
        // n spans need n-1 separators; max() keeps an empty list at width 0.
        int w = font.width(separator) * Math.max(0, spans.size() - 1);
        for (var st : spans) w += font.width(st.text());
        return w;
    }

    /** Draws colored spans on one line, joined by a separator. */
    private static void line(Gfx ctx, Font font, List<Span> spans, String separator, int x, int y) {
        for (int i = 0; i < spans.size(); i++) {
            // An empty separator is skipped so nothing is drawn for it.
            if (i > 0 && !separator.isEmpty()) {
                ctx.text(font, separator, x, y, DIM, true);
                x += font.width(separator);
            }
            ctx.text(font, spans.get(i).text(), x, y, spans.get(i).color(), true);
            x += font.width(spans.get(i).text());
        }
    }

    private static String tr(String key, Object... args) {
        // Resolved to a plain string in the current client language at draw time.
        return Component.translatable(key, args).getString();
    }

    private static void frame(Gfx ctx, int x, int y, int color) {
        // A 1 px ring just outside the 16×16 slot, from x-1 to x+17.
        ctx.fill(x - 1, y - 1, x + 17, y, color);     // top
        ctx.fill(x - 1, y + 16, x + 17, y + 17, color); // bottom
        ctx.fill(x - 1, y, x, y + 16, color);          // left
        ctx.fill(x + 16, y, x + 17, y + 16, color);    // right
    }

    private static void badge(Gfx ctx, Font font, String text, int x, int y, int color) {
        ctx.text(font, text, x, y, color, true);
    }

    /** Slot with a wrong item: tiny reminder of the item that belongs here. */
    private static void miniItem(Gfx ctx, ItemStack stack, int x, int y) {
        // A 9×9 backing; the item scaled to half size (8 px) at +0.5 fits inside it.
        ctx.fill(x, y, x + 9, y + 9, BADGE_BACK);
        ctx.pose().pushMatrix();
        ctx.pose().translate(x + 0.5f, y + 0.5f);
        ctx.pose().scale(0.5f, 0.5f);
        ctx.fakeItem(stack, 0, 0);
        // Restoring the matrix keeps the scale and translation from affecting later drawing.
        ctx.pose().popMatrix();
    }

    /** Tooltip hook: (1) hovering over the panel -> what the comparator signal means,
     * (2) hovering over an empty slot -> what goes there. Suppressed while a stack is carried. */
    public static void extractTooltip(AbstractContainerScreen<?> screen, Gfx ctx, Slot hovered, int mouseX, int mouseY) {
        Session s = sessionOf(screen);
        // While the cursor carries a stack, no hint is shown.
        if (s == null || !screen.getMenu().getCarried().isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        // The panel takes precedence over slots; panelW > 0 means it was drawn this session.
        if (s.panelW > 0 && mouseX >= s.panelX && mouseX < s.panelX + s.panelW
                && mouseY >= s.panelY && mouseY < s.panelY + s.panelH) {
            List<FormattedCharSequence> panel = new ArrayList<>(font.split(
                    Component.translatable("buildprint.contents.panel.tip.title")
                            .withStyle(ChatFormatting.WHITE), 190));
            panel.addAll(font.split(Component.translatable("buildprint.contents.comparator.tip",
                    s.signalNow, s.signalWanted).withStyle(ChatFormatting.GRAY), 190));
            ctx.setTooltipForNextFrame(font, panel, mouseX, mouseY);
            return;
        }
        // Slot hints are only for empty slots.
        if (hovered == null || hovered.hasItem()) return;
        Component line = note(screen, hovered);
        if (line != null) ctx.setTooltipForNextFrame(font, line, mouseX, mouseY);
    }

    /**
     * One line telling what belongs in a slot of the target and what is wrong with it,
     * or {@code null} when the slot is fine or not part of the target.
     */
    public static Component note(AbstractContainerScreen<?> screen, Slot slot) {
        Session s = sessionOf(screen);
        if (s == null || s.check == null || s.check.matches() || slot == null) return null;
        int i = slot.getContainerSlot();
        // The identity check rejects a slot of another container that has the same container
        // index, such as a player inventory slot.
        if (i < 0 || i >= s.slots.length || s.slots[i] != slot) return null; // not a slot of the target
        var wanted = s.target.wanted();
        ItemStack add = s.check.add()[i];
        boolean wrong = s.check.wrong()[i];
        if (!wrong && add.isEmpty()) return null; // slot is fine: nothing to say
        String key;
        Object[] args = new Object[0];
        // Unordered intent: only totals per item matter, not positions.
        if (!wanted.ordered()) {
            if (!wrong) {
                key = "buildprint.contents.want";
                args = new Object[] {add.getCount(), add.getHoverName()};
            } else {
                int total = ContainerContents.totalOf(wanted, slot.getItem());
                // total 0 means the item does not belong in this container at all.
                key = total == 0 ? "buildprint.contents.want_none"
                        : s.check.excess()[i] > 0 ? "buildprint.contents.want_total"
                        : "buildprint.contents.want_total_short";
                // Both numbers are always passed; each translation uses what it needs.
                args = new Object[] {total, s.check.excess()[i]};
            }
        }
        // crafter: the slot's lock state differs from the wanted one
        else if (s.menu instanceof CrafterMenu crafter
                && crafter.isSlotDisabled(slot.index) != wanted.locked()[i])
            key = wanted.locked()[i] ? "buildprint.contents.want_locked" : "buildprint.contents.want_unlocked";
        else if (wanted.slots()[i].isEmpty())
            key = "buildprint.contents.want_empty"; // goal: empty
        else if (s.check.excess()[i] > 0) {
            key = "buildprint.contents.want_too_many"; // too much: take out, don't fill
            args = new Object[] {wanted.slots()[i].getCount(), wanted.slots()[i].getHoverName(), s.check.excess()[i]};
        } else if (!add.isEmpty() && slot.hasItem()) {
            key = "buildprint.contents.want_more";
            args = new Object[] {wanted.slots()[i].getCount(), wanted.slots()[i].getHoverName(), add.getCount()};
        } else {
            key = "buildprint.contents.want";
            args = new Object[] {wanted.slots()[i].getCount(), wanted.slots()[i].getHoverName()};
        }
        return Component.translatable(key, args).withStyle(ChatFormatting.GOLD);
    }

    // ----- Filling ---------------------------------------------------------

    /** Tops up ONLY what is missing from the player's inventory, limited by an item budget
     * per press. Does nothing when the player's open menu is no longer this session's. */
    private static void fill(AbstractContainerScreen<?> screen) {
        Session s = sessionOf(screen);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (s == null || s.check == null || player == null || mc.gameMode == null) return;
        // The fill is aborted if the open menu is no longer this one or the player is a spectator.
        if (player.containerMenu != s.menu || player.isSpectator()) return; // the screen may have changed
        // 192 is three full stacks of 64.
        int budget = 192; // item budget per press
        ItemStack[] add = s.check.add();
        for (int i = 0; i < add.length && budget > 0; i++) {
            if (add[i].isEmpty()) continue;
            // ContainerFiller gets the menu slot index and returns the budget left; the loop stops
            // at 0.
            budget = ContainerFiller.fill(mc, player, s.menu, s.slots[i].index, add[i], budget);
        }
    }

}

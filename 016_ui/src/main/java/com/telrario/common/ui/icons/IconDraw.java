package com.telrario.common.ui.icons;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Draws any {@code icon} string — the one entry point for showing a glyph, whatever kind it is.
 *
 * <p>Marks are drawn from bundled sprites, prefixed icons by their registered
 * {@link com.telrario.common.ui.icons.IconSource}; everything else is an item id. An id this game
 * doesn't know draws nothing ({@link #drawable} answers "does this render?").
 */
public final class IconDraw {
    private IconDraw() {}
    
    /**
     * Neither cache is guarded by the lock that guards SOURCES.
     */
    private static final Map<String, Identifier> MARKS = new HashMap<>();
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();
    /** The registered sources, in the order they were registered. */
    private static final List<IconSource> SOURCES = new ArrayList<>();

    /** Adds a source; one already registered with the same prefix is replaced. */
    public static synchronized void register(IconSource source) {
        // A replaced source is removed and added again, so it moves to the end of the lookup
        // order.
        SOURCES.removeIf(old -> old.prefix().equals(source.prefix()));
        SOURCES.add(source);
    }

    public static synchronized List<IconSource> sources() {
        // Callers get a snapshot, so they can iterate without holding the lock while register
        // runs.
        return List.copyOf(SOURCES);
    }

    /** The source that owns this icon, or {@code null} if it belongs to no registered source. */
    public static IconSource sourceOf(String icon) {
        if (icon == null) {
            return null;
        }
        // The first registered source whose prefix matches wins. Overlapping prefixes therefore
        // depend on registration order.
        for (IconSource candidate : sources()) {
            if (icon.startsWith(candidate.prefix())) {
                return candidate;
            }
        }
        return null;
    }

    /** A mark's sprite id. */
    public static Identifier mark(String name) {
        // The Identifier is built once per name and reused.
        return MARKS.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath("telrario_common", "icon/mark/" + n));
    }

    /**
     * Draws the icon in the box ({@code x, y, size}), with {@code alphaBits} as the opacity.
     * {@code rgb} tints a tinted mark and is passed on to a source. Returns whether something was
     * there to draw — an unknown item returns {@code false}.
     */
    public static boolean draw(Gfx ctx, String icon, int rgb, int x, int y, int size, int alphaBits) {
        if (icon == null) {
            return false;
        }
        // Marks are checked before sources, so a source prefix can never take over a bundled mark
        // name.
        if (IconNames.isMark(icon)) {
            // The caller's alpha is dropped from rgb so that alphaBits alone sets the opacity.
            int tint = IconNames.tinted(icon) ? rgb & 0xFFFFFF : 0xFFFFFF;
            GuiSprites.blitTinted(ctx, mark(icon), x, y, size, size, alphaBits | tint);
            return true;
        }
        IconSource source = sourceOf(icon);
        if (source != null) {
            return source.draw(ctx, icon, rgb, x, y, size, alphaBits);
        }
        ItemStack stack = itemStack(icon);
        if (stack == null) {
            return false;                       // no such item: absent, not drawn
        }
        if ((alphaBits >>> 24) < 0x60) {
            // The item is still reported as present, so callers treat it as drawn.
            return true;             // items draw fully opaque, so a faint one is skipped
        }
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        // Items render in a 16px box; scaling by size / 16 fits them into the requested square.
        ctx.pose().scale(size / 16f, size / 16f);
        ctx.fakeItem(stack, 0, 0);
        ctx.pose().popMatrix();
        return true;
    }

    /** Does this draw as anything at all. */
    public static boolean drawable(String icon) {
        if (icon == null) {
            return false;
        }
        if (IconNames.isMark(icon)) {
            return true;                            // bundled picture — always there
        }
        IconSource source = sourceOf(icon);
        if (source != null) {
            return source.drawable(icon);
        }
        // player: and mob: icons contain a colon but are not item ids. Without this check they
        // would be looked up as items.
        if (IconNames.isPlayer(icon) || IconNames.isMob(icon)) {
            return false;                     // no source for their kind: nothing to draw
        }
        return itemStack(icon) != null;
    }

    /** The item's stack, or {@code null} if this id means nothing to this game. */
    public static ItemStack itemStack(String id) {
        if (!IconNames.isItem(id)) {
            return null;
        }
        // Found stacks are cached; an unknown id is looked up again next time.
        return ITEMS.computeIfAbsent(id, itemId -> {
            Identifier key = Identifier.tryParse(itemId);
            if (key == null) {
                return null;
            }
            // AIR counts as unknown, so an id that resolves to air draws nothing.
            return BuiltInRegistries.ITEM.getOptional(key)
                    .filter(item -> item != Items.AIR)
                    .map(ItemStack::new)
                    .orElse(null);
        });
    }

    /**
     * What this icon means in words: a mark's translated name, a source's name, an item's hover
     * name, or else the icon string itself.
     */
    public static String name(String icon) {
        if (icon == null) {
            return "";
        }
        if (IconNames.isMark(icon)) {
            // A mark's name comes from the telrario.icon.<mark> translation key.
            return Component.translatable("telrario.icon." + icon).getString();
        }
        IconSource source = sourceOf(icon);
        if (source != null) {
            return source.name(icon);
        }
        ItemStack stack = itemStack(icon);
        return stack == null ? icon : stack.getHoverName().getString();
    }
}

package com.brivezo.client;

import com.brivezo.schematic.compare.BannerDesigns;
import com.telrario.common.ui.BlockIcons;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * Turns a material row id into an item stack and a display name, including banner design rows,
 * whose stacks and names are memoised per world registry.
 *
 * <p>Plain ids go straight to {@link BlockIcons}; this wrapper adds the banner-design handling.
 *
 * @see BlockIcons
 * @see BannerDesigns the id convention
 */
public final class RowItems {

    private RowItems() {}

    /** Memoised design stacks and names, keyed by design id. Cleared when the level's registry
        access changes. */
    private static final Map<String, ItemStack> DESIGNS = new ConcurrentHashMap<>();
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /**
     * A new level brings a new RegistryAccess instance, and ensureRegistries compares that
     * instance by reference.
     */
    private static volatile RegistryAccess designsFor;

    /** The stack for a plain item id or a design id. */
    public static ItemStack stack(String id) {
        if (!BannerDesigns.isDesign(id)) {
            return BlockIcons.stackFor(id);
        }
        RegistryAccess registries = ensureRegistries();
        if (registries == null) {
            // Without a world there are no registries to decode against. The base stack is
            // returned and not memoised.
            return BlockIcons.stackFor(BannerDesigns.base(id));
        }
        return DESIGNS.computeIfAbsent(id, k -> design(k, registries));
    }

    private static ItemStack design(String id, RegistryAccess registries) {
        ItemStack plain = BlockIcons.stackFor(BannerDesigns.base(id));
        if (plain.isEmpty()) {
            // An unknown base id gives an empty stack, which is memoised as it is.
            return plain;
        }
        // Decode against the current world's registries; a failed decode falls back to the plain stack.
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        BannerPatternLayers layers = BannerPatternLayers.CODEC
                .parse(ops, BannerDesigns.toTag(BannerDesigns.layersOf(id)))
                .result().orElse(null);
        if (layers == null || layers.layers().isEmpty()) {
            return plain;
        }
        // The copy keeps the stack BlockIcons returned free of patterns.
        ItemStack patterned = plain.copy();
        patterned.set(DataComponents.BANNER_PATTERNS, layers);
        return patterned;
    }

    /** Drops every cached design when the world underneath them changed. */
    private static RegistryAccess ensureRegistries() {
        Minecraft mc = Minecraft.getInstance();
        RegistryAccess live = mc.level == null ? null : mc.level.registryAccess();
        // This is a reference comparison: entries survive only while the same registry instance
        // stays live. Going from no world to a world also clears them, which drops names built
        // without registries.
        if (live != designsFor) {
            DESIGNS.clear();
            NAMES.clear();
            designsFor = live;
        }
        return live;
    }

    /** A plain id's name, or a design's banner name with its first pattern and, past one layer,
        the count of further layers. Memoised like the stack. */
    public static String name(String id) {
        if (!BannerDesigns.isDesign(id)) {
            return BlockIcons.displayName(id);
        }
        // Calling stack() first also runs ensureRegistries, so NAMES is already cleared for a new
        // world before the lookup.
        ItemStack stack = stack(id);
        return NAMES.computeIfAbsent(id, k -> designName(k, stack));
    }

    /** The matching {@link BlockIcons#displayName(String, ItemStack)} overload for the rows
        whose stack is already in hand. */
    public static String name(String id, ItemStack stack) {
        // Design rows ignore the passed stack and use the memoised design stack and name.
        return BannerDesigns.isDesign(id)
                ? name(id)
                : BlockIcons.displayName(id, stack);
    }

    private static String designName(String id, ItemStack stack) {
        String banner = BlockIcons.displayName(BannerDesigns.base(id));
        BannerPatternLayers layers = stack.get(DataComponents.BANNER_PATTERNS);
        List<BannerPatternLayers.Layer> list =
                layers == null ? List.of() : layers.layers();
        if (list.isEmpty()) {
            return banner;
        }
        String pattern = list.get(0).description().getString();
        if (list.size() == 1) {
            return Component.translatable(
                    "buildprint.materials.banner_design", banner, pattern).getString();
        }
        // For example, three layers name the first pattern and add a count of 2 further layers.
        return Component.translatable(
                "buildprint.materials.banner_design_more", banner, pattern, list.size() - 1).getString();
    }

    /**
     * A layer list as a design row id, or null when there are no layers, no world registries, or
     * the layers do not encode to a usable list.
     */
    public static String designRow(Item item, BannerPatternLayers layers) {
        if (layers == null || layers.layers().isEmpty()) {
            return null;
        }
        RegistryAccess registries = ensureRegistries();
        if (registries == null) {
            return null;
        }
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded =
                BannerPatternLayers.CODEC.encodeStart(ops, layers).result().orElse(null);
        // A failed encode gives null, which also fails this check, so no row is produced.
        if (!(encoded instanceof ListTag tag)) {
            return null;
        }
        List<BannerDesigns.Layer> read = BannerDesigns.layers(tag, false);
        if (read.isEmpty()) {
            return null;
        }
        return BannerDesigns.rowId(
                BuiltInRegistries.ITEM.getKey(item).toString(), read);
    }
}

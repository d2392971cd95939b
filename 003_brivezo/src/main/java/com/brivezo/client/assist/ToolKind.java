package com.brivezo.client.assist;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The {@code use} actions a build can need alongside blocks. Each one names the item that
 * performs it. It resolves through the item tags, with a vanilla fallback for a tagless kind.
 */
public enum ToolKind {
    AXE(ItemTags.AXES, Items.IRON_AXE),
    SHOVEL(ItemTags.SHOVELS, Items.IRON_SHOVEL),
    HOE(ItemTags.HOES, Items.IRON_HOE),
    FLINT_AND_STEEL(null, Items.FLINT_AND_STEEL);

    private final TagKey<Item> tag;
    private final Item fallback;

    ToolKind(TagKey<Item> tag, Item fallback) {
        this.tag = tag;
        this.fallback = fallback;
    }

    /** Whether {@code item} performs this kind of work - by item tag, or for a tagless one exactly. */
    public boolean matches(Item item) {
        if (item == null) return false;
        // A kind with no tag matches only its exact fallback item, so no other item can stand in
        // for flint and steel.
        if (tag == null) return item == fallback;
        // Any item in the tag counts through its registry holder, not just the iron fallback.
        return BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    /** The plain vanilla tool for this kind. */
    public Item defaultTool() {
        return fallback;
    }
}

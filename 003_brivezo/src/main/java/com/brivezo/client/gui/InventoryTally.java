/*
 * Counts what the local player is carrying. Each non-empty inventory slot that HotbarSlots.usable
 * accepts adds its stack to the loose counts. The container or bundle contents of every non-empty
 * slot add to the packed counts, whether or not the slot is usable. Any stack that
 * RowItems.designRow maps to a design string is counted under that string instead of under its
 * item. The query methods read these four maps, and totalForBlock and packedForBlock first resolve
 * a block id to either a design key or the item from BlockIcons.
 */
package com.brivezo.client.gui;

import com.brivezo.client.RowItems;
import com.brivezo.client.assist.HotbarSlots;
import com.brivezo.schematic.compare.BannerDesigns;
import com.telrario.common.ui.BlockIcons;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class InventoryTally {

    /**
     * Holds immutable empty maps, so every lookup on it returns 0; ofPlayer returns it when the
     * client has no player.
     */
    public static final InventoryTally EMPTY = new InventoryTally(Map.of(), Map.of(), Map.of(), Map.of());

    /**
     * Loose and packed counts are kept in separate maps so callers can tell items held directly
     * from items stored inside carriers.
     */
    private final Map<Item, Integer> loose;
    private final Map<Item, Integer> packed;

    /**
     * Keyed by the design string from RowItems.designRow; stacks counted here never appear in the
     * item maps.
     */
    private final Map<String, Integer> looseDesigns;
    private final Map<String, Integer> packedDesigns;

    private InventoryTally(Map<Item, Integer> loose, Map<Item, Integer> packed,
                           Map<String, Integer> looseDesigns, Map<String, Integer> packedDesigns) {
        this.loose = loose;
        this.packed = packed;
        this.looseDesigns = looseDesigns;
        this.packedDesigns = packedDesigns;
    }

    public static InventoryTally ofPlayer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return EMPTY;
        }

        Map<Item, Integer> loose = new HashMap<>();
        Map<Item, Integer> packed = new HashMap<>();
        Map<String, Integer> looseDesigns = new HashMap<>();
        Map<String, Integer> packedDesigns = new HashMap<>();

        Inventory bag = mc.player.getInventory();
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack stack = bag.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // A carrier in a usable slot counts once itself as loose, and its contents still go to
            // packed on the next line.
            if (HotbarSlots.usable(bag, i)) {
                add(loose, looseDesigns, stack.getItem(), stack.get(DataComponents.BANNER_PATTERNS), stack.getCount());
            }
            addContents(stack, packed, packedDesigns);
        }
        return new InventoryTally(loose, packed, looseDesigns, packedDesigns);
    }

    private static void add(Map<Item, Integer> items, Map<String, Integer> designs,
                            Item item,
                            BannerPatternLayers patterns, int count) {
        // A non-null design routes the count to the design map; merge sums repeats, so stacks of
        // 16 and 5 of the same item give 21.
        String design = RowItems.designRow(item, patterns);
        if (design != null) {
            designs.merge(design, count, Integer::sum);
        } else {
            items.merge(item, count, Integer::sum);
        }
    }

    /**
     * Reads both the container and bundle components; contents are added one level deep only,
     * since add does not look inside them again.
     */
    private static void addContents(ItemStack carrier, Map<Item, Integer> out, Map<String, Integer> designs) {
        var box = carrier.get(DataComponents.CONTAINER);
        if (box != null) {
            for (var t : box.nonEmptyItems()) {
                add(out, designs, t.item().value(), t.get(DataComponents.BANNER_PATTERNS), t.count());
            }
        }
        var bundle = carrier.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (var t : bundle.items()) {
                add(out, designs, t.item().value(), t.get(DataComponents.BANNER_PATTERNS), t.count());
            }
        }
    }

    public void forEach(BiConsumer<Item, Integer> each) {
        // Sums into a copy so the stored loose map is not changed; design counts are not passed to
        // the consumer.
        Map<Item, Integer> all = new HashMap<>(loose);
        packed.forEach((item, n) -> all.merge(item, n, Integer::sum));
        all.forEach(each);
    }

    public int total(Item item) {
        return loose(item) + packed(item);
    }

    public int loose(Item item) {
        return loose.getOrDefault(item, 0);
    }

    public int packed(Item item) {
        return packed.getOrDefault(item, 0);
    }

    public int totalForBlock(String blockId) {
        // A design id reads the design maps directly; any other id goes through its icon item, and
        // an empty icon counts as 0.
        if (BannerDesigns.isDesign(blockId)) {
            return looseDesigns.getOrDefault(blockId, 0) + packedDesigns.getOrDefault(blockId, 0);
        }
        ItemStack icon = BlockIcons.stackFor(blockId);
        return icon.isEmpty() ? 0 : total(icon.getItem());
    }

    public int packedForBlock(String blockId) {
        // Same resolution as totalForBlock, but only the packed side is counted.
        if (BannerDesigns.isDesign(blockId)) {
            return packedDesigns.getOrDefault(blockId, 0);
        }
        ItemStack icon = BlockIcons.stackFor(blockId);
        return icon.isEmpty() ? 0 : packed(icon.getItem());
    }
}

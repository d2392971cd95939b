package com.brivezo.client.entities;

import com.brivezo.schematic.LoadedSchematic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The materials rows for a build's entities.
 *
 * <p>Each entity needs one of the item that places it, and an item frame also needs the stack it holds. Entities
 * already in place count those items as done.
 */
public final class EntityMaterials {

    private EntityMaterials() {
    }

    /**
     * Item id to required and done counts.
     */
    public static Map<String, int[]> of(LoadedSchematic loaded) {
        // Each value is {required, done}.
        Map<String, int[]> res = new HashMap<>();
        for (EntityStatus.Checked c : EntityStatus.of(loaded)) {
            Entity e = c.target().entity();
            boolean done = c.verdict() == EntityStatus.Verdict.CORRECT;
            // Every kept entity needs exactly one placing item; it counts as done only when its
            // verdict is CORRECT.
            add(res, placingItem(e), 1, done);
            // the framed item counts on its own row, done together with its frame
            if (e instanceof ItemFrame f && !f.getItem().isEmpty())
                add(res, f.getItem(), f.getItem().getCount(), done);
        }
        return res;
    }

    /**
     * The item that places one entity; empty when there is none.
     */
    public static ItemStack placingItem(Entity e) {
        // glow frames first, since they are item frames too
        if (e instanceof GlowItemFrame) return new ItemStack(Items.GLOW_ITEM_FRAME);
        // Checked after GlowItemFrame, because a glow frame would also match here.
        if (e instanceof ItemFrame) return new ItemStack(Items.ITEM_FRAME);
        ItemStack st = e.getPickResult();
        return st == null ? ItemStack.EMPTY : st;
    }

    private static void add(Map<String, int[]> out, ItemStack stack, int n, boolean done) {
        // Entities with no placing item add no row at all.
        if (stack.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        int[] row = out.computeIfAbsent(id, k -> new int[2]);
        row[0] += n;
        if (done) row[1] += n;
    }
}

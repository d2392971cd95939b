/*
 * Builds item icons for blueprint blocks so that skull blocks carry their stored block entity NBT
 * and show their own texture. heads scans a schematic's block entities, keeps those on skull
 * blocks, indexes their NBT by packed cell and by id, and caches the result per schematic. icon
 * and iconAt read that index, and withData falls back to RowItems.stack when no NBT is found.
 */
package com.brivezo.client;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.ui.BlockIcons;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;

/**
 * What a blueprint block should look like as an icon. Skulls carry their
 * block entity data into the icon, so a head shows its own texture; the
 * data is looked up per cell or per block/item id and cached per
 * schematic. Everything else falls back to {@link RowItems#stack}.
 */
public final class BlockLooks {
	private BlockLooks() {
	}

	private record Heads(Map<Long, CompoundTag> byCell, Map<String, CompoundTag> byId) {
	}

    public static ItemStack icon(Schematic schematic, String id) {
		if (schematic == null) return RowItems.stack(id);
		return withData(id, heads(schematic).byId().get(id));
	}

    public static ItemStack iconAt(Schematic schematic, String id, int x, int y, int z) {
		if (schematic == null) return RowItems.stack(id);
		return withData(id, heads(schematic).byCell().get(cell(x, y, z)));
	}

	private static ItemStack withData(String id, CompoundTag nbt) {
		Minecraft mc = Minecraft.getInstance();
		// Building the stack with data needs the level's registry access, so with no client level
		// the plain stack is used.
		if (nbt == null || mc.level == null) return RowItems.stack(id);
		return BlockIcons.stackFor(id, nbt, mc.level.registryAccess());
	}

	/**
	 * Weak keys let an index drop out once its schematic is no longer referenced elsewhere; the
	 * wrapper only makes each single get or put synchronized.
	 */
	private static final Map<Schematic, Heads> HEADS =
			Collections.synchronizedMap(new WeakHashMap<>());

	private static Heads heads(Schematic schematic) {
		Heads hit = HEADS.get(schematic);
		if (hit != null) return hit;

		var byCell = new HashMap<Long, CompoundTag>();
		var byId = new HashMap<String, CompoundTag>();
		for (BlockEntityData beData : schematic.blockEntities()) {
			BlockStateRef ref = schematic.blocks().get(beData.x(), beData.y(), beData.z());
			if (ref == null || ref.isAir()) continue;

			Identifier bid = Identifier.tryParse(ref.id());
			Block block = bid == null ? null : BuiltInRegistries.BLOCK.getValue(bid);
			if (!(block instanceof AbstractSkullBlock)) continue;

			byCell.put(cell(beData.x(), beData.y(), beData.z()), beData.nbt());
			// The first skull found for an id wins. Keying by both the block id and its item id
			// lets a lookup by either find data.
			byId.putIfAbsent(ref.id(), beData.nbt());
			byId.putIfAbsent(BuiltInRegistries.ITEM.getKey(block.asItem()).toString(), beData.nbt());
		}

		Heads heads = new Heads(byCell, byId);
		HEADS.put(schematic, heads);
		return heads;
	}

	private static long cell(int x, int y, int z) {
		// Keeps the low 21 bits of each coordinate: x in bits 42-62, y in 21-41, z in 0-20. For
		// example, (1, 2, 3) packs to (1<<42)|(2<<21)|3.
		return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFFL);
	}
}

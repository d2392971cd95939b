package com.brivezo.schematic.model;

import net.minecraft.nbt.CompoundTag;

/**
 * A block entity of a schematic at local cell coordinates. The tag is held as is, so callers that
 * upgrade it change it in place.
 */
public record BlockEntityData(int x, int y, int z, CompoundTag nbt) {}

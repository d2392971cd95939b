package com.brivezo.schematic.model;

import net.minecraft.nbt.CompoundTag;

/** An entity of a schematic at local coordinates, with its facing and its full tag. */
public record EntityData(double x, double y, double z, float yaw, float pitch, CompoundTag nbt) {}

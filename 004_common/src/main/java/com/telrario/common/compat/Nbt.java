/*
 * Gathers static pass-throughs to the NBT readers of CompoundTag and ListTag, so callers read tags
 * through one class. Each method forwards straight to the tag method of the same shape, and the
 * class keeps no state and needs no call order. The Optional forms leave a missing value for the
 * caller to handle, the Or forms take a fallback, and the OrEmpty forms return an empty tag.
 * intArray alone turns the Optional into null.
 */
package com.telrario.common.compat;

import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class Nbt {
	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private Nbt() {
	}

	/**
	 * Gives the same result as getStringOr(tag, key, def), since both forward to the same
	 * CompoundTag call.
	 */
	public static String string(CompoundTag tag, String key, String def) {
		return tag.getStringOr(key, def);
	}

	/**
	 * Gives the same result as getIntOr(tag, key, def).
	 */
	public static int intOr(CompoundTag tag, String key, int def) {
		return tag.getIntOr(key, def);
	}

	/** An empty list if the key is missing. */
	public static ListTag list(CompoundTag tag, String key) {
		// Gives the same result as getListOrEmpty(tag, key).
		return tag.getListOrEmpty(key);
	}

	/** An empty compound if the key is missing. */
	public static CompoundTag compound(CompoundTag tag, String key) {
		// Gives the same result as getCompoundOrEmpty(tag, key).
		return tag.getCompoundOrEmpty(key);
	}

	/** {@code def} if absent. */
	public static float floatAt(ListTag list, int index, float def) {
		// Gives the same result as the ListTag overload of getFloatOr.
		return list.getFloatOr(index, def);
	}

	/** {@code def} if absent. */
	public static double doubleAt(ListTag list, int index, double def) {
		return list.getDoubleOr(index, def);
	}

	/** NBT ints as they were written, or {@code null} if missing. */
	public static int[] intArray(CompoundTag tag, String key) {
		// orElse(null) unwraps the Optional, so callers must null-check before indexing. The
		// Optional-returning getIntArray overload keeps the wrapper instead.
		return tag.getIntArray(key).orElse(null);
	}

	/**
	 * An empty Optional leaves the caller to decide what a missing byte means. getByteOr folds in
	 * a fallback instead.
	 */
	public static Optional<Byte> getByte(CompoundTag tag, String key) {
		return tag.getByte(key);
	}

	public static byte getByteOr(CompoundTag tag, String key, byte def) {
		return tag.getByteOr(key, def);
	}

	public static Optional<Short> getShort(CompoundTag tag, String key) {
		return tag.getShort(key);
	}

	public static short getShortOr(CompoundTag tag, String key, short def) {
		return tag.getShortOr(key, def);
	}

	public static Optional<Integer> getInt(CompoundTag tag, String key) {
		return tag.getInt(key);
	}

	public static int getIntOr(CompoundTag tag, String key, int def) {
		return tag.getIntOr(key, def);
	}

	public static Optional<Long> getLong(CompoundTag tag, String key) {
		return tag.getLong(key);
	}

	public static long getLongOr(CompoundTag tag, String key, long def) {
		return tag.getLongOr(key, def);
	}

	public static Optional<Float> getFloat(CompoundTag tag, String key) {
		return tag.getFloat(key);
	}

	public static float getFloatOr(CompoundTag tag, String key, float def) {
		return tag.getFloatOr(key, def);
	}

	public static Optional<Double> getDouble(CompoundTag tag, String key) {
		return tag.getDouble(key);
	}

	public static double getDoubleOr(CompoundTag tag, String key, double def) {
		return tag.getDoubleOr(key, def);
	}

	public static Optional<Boolean> getBoolean(CompoundTag tag, String key) {
		return tag.getBoolean(key);
	}

	public static boolean getBooleanOr(CompoundTag tag, String key, boolean def) {
		return tag.getBooleanOr(key, def);
	}

	public static Optional<String> getString(CompoundTag tag, String key) {
		return tag.getString(key);
	}

	public static String getStringOr(CompoundTag tag, String key, String def) {
		return tag.getStringOr(key, def);
	}

	public static Optional<byte[]> getByteArray(CompoundTag tag, String key) {
		return tag.getByteArray(key);
	}

	public static Optional<int[]> getIntArray(CompoundTag tag, String key) {
		return tag.getIntArray(key);
	}

	public static Optional<long[]> getLongArray(CompoundTag tag, String key) {
		return tag.getLongArray(key);
	}

	public static Optional<CompoundTag> getCompound(CompoundTag tag, String key) {
		return tag.getCompound(key);
	}

	public static CompoundTag getCompoundOrEmpty(CompoundTag tag, String key) {
		return tag.getCompoundOrEmpty(key);
	}

	public static Optional<ListTag> getList(CompoundTag tag, String key) {
		return tag.getList(key);
	}

	public static ListTag getListOrEmpty(CompoundTag tag, String key) {
		return tag.getListOrEmpty(key);
	}

	/**
	 * Returns the entry names of tag, so callers can walk unknown keys and then read each with the
	 * getters here.
	 */
	public static Set<String> keySet(CompoundTag tag) {
		return tag.keySet();
	}

	/**
	 * The ListTag overloads read by index instead of by key. They share names with the compound
	 * versions, and Java picks the overload from the first argument's type.
	 */
	public static Optional<Short> getShort(ListTag list, int i) {
		return list.getShort(i);
	}

	public static short getShortOr(ListTag list, int i, short def) {
		return list.getShortOr(i, def);
	}

	public static Optional<Integer> getInt(ListTag list, int i) {
		return list.getInt(i);
	}

	public static int getIntOr(ListTag list, int i, int def) {
		return list.getIntOr(i, def);
	}

	public static Optional<Float> getFloat(ListTag list, int i) {
		return list.getFloat(i);
	}

	public static float getFloatOr(ListTag list, int i, float def) {
		return list.getFloatOr(i, def);
	}

	public static Optional<Double> getDouble(ListTag list, int i) {
		return list.getDouble(i);
	}

	public static double getDoubleOr(ListTag list, int i, double def) {
		return list.getDoubleOr(i, def);
	}

	public static Optional<String> getString(ListTag list, int i) {
		return list.getString(i);
	}

	public static String getStringOr(ListTag list, int i, String def) {
		return list.getStringOr(i, def);
	}

	public static Optional<int[]> getIntArray(ListTag list, int i) {
		return list.getIntArray(i);
	}

	public static Optional<long[]> getLongArray(ListTag list, int i) {
		return list.getLongArray(i);
	}

	public static Optional<CompoundTag> getCompound(ListTag list, int i) {
		return list.getCompound(i);
	}

	/**
	 * Callers can chain reads without a null check.
	 */
	public static CompoundTag getCompoundOrEmpty(ListTag list, int i) {
		return list.getCompoundOrEmpty(i);
	}

	public static Optional<ListTag> getList(ListTag list, int i) {
		return list.getList(i);
	}

	public static ListTag getListOrEmpty(ListTag list, int i) {
		return list.getListOrEmpty(i);
	}
}

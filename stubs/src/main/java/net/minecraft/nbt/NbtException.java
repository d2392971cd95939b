// Stand-in for the game's error of an NBT read over its limits.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) { super(message); }
}

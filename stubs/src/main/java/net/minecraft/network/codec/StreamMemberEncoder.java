// Stand-in for the game's member encoder: a value writes itself to a buffer (value first).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}

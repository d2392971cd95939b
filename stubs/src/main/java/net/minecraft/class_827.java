// Stand-in for the block entity renderer interface (BlockEntityRenderer) under intermediary names.
package net.minecraft;

public interface class_827<T extends class_2586> {
}

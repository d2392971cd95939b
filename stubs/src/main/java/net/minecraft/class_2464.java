// Stand-in for the block render type (BlockRenderType) under intermediary names.
package net.minecraft;

public enum class_2464 {
    field_11455,
    field_11456,
    field_11458
}

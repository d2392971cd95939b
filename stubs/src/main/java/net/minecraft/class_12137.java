// Stand-in for the game class net.minecraft.class_12137 (a texture sampler: filter and wrapping) under intermediary names.
package net.minecraft;

public record class_12137(com.mojang.blaze3d.textures.FilterMode filter, boolean repeat) {
}

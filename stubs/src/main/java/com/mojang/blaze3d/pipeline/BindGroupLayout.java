// Stand-in for blaze3d's bind group layout: the named resources (uniforms, samplers) a pipeline binds.
package com.mojang.blaze3d.pipeline;

public record BindGroupLayout(String name) { }

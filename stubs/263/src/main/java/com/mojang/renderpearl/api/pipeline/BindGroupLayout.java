// Stand-in for blaze3d's bind group layout: the named resources (uniforms, samplers) a pipeline binds.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) { }

// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.BindGroupLayout: the named resources (uniforms, samplers) a pipeline binds.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) { }

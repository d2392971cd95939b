// Stand-in for the 26.3 GPU API's shader stages (com.mojang.renderpearl): a pipeline names one shader per stage.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType { VERTEX, FRAGMENT }

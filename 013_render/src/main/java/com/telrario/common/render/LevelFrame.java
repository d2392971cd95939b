/*
 * Bundles the level renderer, its render state, the pose stack and the submit collector as one
 * value.
 */
package com.telrario.common.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public record LevelFrame(
        LevelRenderer levelRenderer,
        LevelRenderState levelState,
        PoseStack poseStack,
        SubmitNodeCollector submits) {}

package com.telrario.common.ghost;

import com.telrario.common.TelraRioCommon;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Computes a {@link PreviewLight} off the client thread. */
final class PreviewLights {
   private PreviewLights() {}

   /** Starts the relight, or {@code null} when the source has no blocks to light. */
   static CompletableFuture<PreviewLight> start(GhostSource source) {
      // A null block view means there is nothing to light, so no task is started and result()
      // treats the null future as no light.
      GhostSource.BlockAt blocks = source.previewBlocks();
      if (blocks == null) return null;
      // Dimensions are read on the calling thread, so the worker uses the size as it was when the
      // relight started.
      int width = source.width(), height = source.height(), length = source.length();
      return CompletableFuture.supplyAsync(() -> compute(width, height, length, blocks))
              .exceptionally(error -> {
                 TelraRioCommon.LOGGER.warn("Ghost preview: no light for this build", error);
                 return null;
              });
   }

   /** The finished light, or {@code null} while pending or after it failed. */
   static PreviewLight result(CompletableFuture<PreviewLight> light) {
      return light == null ? null : light.getNow(null);
   }

   private static PreviewLight compute(int w, int h, int l, GhostSource.BlockAt blocks) {
      // Opacity depends on the state alone, so it is resolved once per distinct state.
      Map<BlockState, Integer> opacity = new HashMap<>();
      return PreviewLight.compute(w, h, l, new PreviewLight.Cells() {
         @Override
         public int opacity(int x, int y, int z) {
            BlockState state = blocks.at(x, y, z);
            // Cells with no state count as empty: no opacity and no emission.
            return state == null ? 0 : opacity.computeIfAbsent(state, PreviewLights::opacity);
         }

         @Override
         public int emission(int x, int y, int z) {
            BlockState state = blocks.at(x, y, z);
            return state == null ? 0 : state.getLightEmission();
         }
      });
   }

   private static int opacity(BlockState state) {
      // Full occluding blocks stop light; leaves and fluids dim it by one; everything else passes it.
      if (state.canOcclude() && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
         // Full opacity means no light passes through this cell.
         return 15;
      }
      return state.getBlock() instanceof LeavesBlock || !state.getFluidState().isEmpty() ? 1 : 0;
   }
}

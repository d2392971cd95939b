/*
 * Gives a fluid its render look. look pairs the still and flowing sprites with an ARGB color,
 * which is fixed for water and lava and is otherwise the tint with a chosen alpha. Source is a
 * static hook that reports a fluid state's texture ids and tint. Expanders keeps one coordinate
 * expander per sprite.
 */
package com.telrario.common.ghost;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class FluidLooks {

  /**
   * Volatile so that a value set on one thread is seen by others. It is null until assigned.
   */
  public static volatile Source source;

  private FluidLooks() {
  }

  public record Look(TextureAtlasSprite still, TextureAtlasSprite flowing, int color) {
  }

  private static final int WATER = 0x963F76E4;
  private static final int LAVA = 0xEBFFFFFF;

  // Alpha given to tinted fluids other than water and lava.
  private static final int SEE_THROUGH_ALPHA = 0x96;
  private static final int SOLID_ALPHA = 0xEB;

  // Water and lava get fixed colors; other fluids keep their tint with an alpha picked by seeThrough.
  public static Look look(Block liquid, TextureAtlasSprite still, TextureAtlasSprite flowing, int tint,
      boolean seeThrough) {
    if (flowing == null) {
      // A missing flowing sprite falls back to the still sprite.
      flowing = still;
    }
    if (liquid == Blocks.WATER) {
      return new Look(still, flowing, WATER);
    }
    if (liquid == Blocks.LAVA) {
      return new Look(still, flowing, LAVA);
    }
    int alpha = seeThrough ? SEE_THROUGH_ALPHA : SOLID_ALPHA;
    // The alpha goes in the top byte and replaces the tint's own alpha, so tint 0x123456 with
    // seeThrough gives 0x96123456.
    return new Look(still, flowing, (alpha << 24) | (tint & 0x00FFFFFF));
  }

  public interface Source {

    Identifier[] textures(FluidState state);

    int tint(FluidState state);
  }

  // Caches one coordinate expander per sprite.
  public static final class Expanders {

    private final Function<TextureAtlasSprite, SpriteCoordinateExpander> make;
    /**
     * Keyed by identity rather than equals, and not synchronized.
     */
    private final Map<TextureAtlasSprite, SpriteCoordinateExpander> bySprite = new IdentityHashMap<>();

    public Expanders(Function<TextureAtlasSprite, SpriteCoordinateExpander> make) {
      this.make = make;
    }

    public SpriteCoordinateExpander of(TextureAtlasSprite sprite) {
      if (sprite == null) {
        // Null is never put into the map; it is simply passed back.
        return null;
      }
      return bySprite.computeIfAbsent(sprite, make);
    }
  }
}

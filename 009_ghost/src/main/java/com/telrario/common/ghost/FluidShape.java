/*
 * Computes fluid block geometry in a cell's local unit cube from a Probe that reports heights,
 * solidity and the cell's own fluid level at offsets from the cell. corners gives the four top
 * heights in the order NW, NE, SW, SE, and flow gives a horizontal flow vector. faces turns those,
 * plus a six-bit face mask, into quads of four vertices laid out as x, y, z, u, v. It turns them
 * by a 2×2 integer basis, shrinks them by inset, and rotates the normals with the same basis.
 */
package com.telrario.common.ghost;

public final class FluidShape {

  public static final int DOWN = 0;
  public static final int UP = 1;
  public static final int NORTH = 2;
  public static final int SOUTH = 3;
  public static final int WEST = 4;
  public static final int EAST = 5;

  private FluidShape() {
  }

  static final float SOURCE_HEIGHT = 8f / 9f;

  /**
   * Negative values mean no usable fluid: weigh ignores them and flow skips such sides. A height
   * of 1 or more counts as full.
   */
  public interface Probe {
    float height(int x, int y, int z);

    boolean solid(int x, int y, int z);

    float own(int x, int y, int z);
  }

  public static float[] corners(Probe probe) {
    float self = probe.height(0, 0, 0);
    // A full cell gets a flat top at height 1 without reading its neighbours.
    if (self >= 1f) {
      return new float[]{1f, 1f, 1f, 1f};
    }
    float north = probe.height(0, 0, -1);
    float south = probe.height(0, 0, 1);
    float east = probe.height(1, 0, 0);
    float west = probe.height(-1, 0, 0);
    // North is -z and west is -x, matching the corner offsets passed to average.
    return new float[]{
        average(probe, self, north, west, -1, -1),
        average(probe, self, north, east, 1, -1),
        average(probe, self, south, west, -1, 1),
        average(probe, self, south, east, 1, 1),
    };
  }

  // Height of one corner: full if a side or the diagonal cell is full, otherwise a weighted average
  // in which heights of 0.8 and more count ten times. The diagonal only counts when a side has fluid.
  private static float average(Probe probe, float self, float sideA, float sideB, int cx, int cz) {
    if (sideA >= 1f || sideB >= 1f) {
      return 1f;
    }
    float[] sum = new float[2];
    if (sideA > 0f || sideB > 0f) {
      float corner = probe.height(cx, 0, cz);
      if (corner >= 1f) {
        return 1f;
      }
      weigh(sum, corner);
    }
    // Example: self 0.5, sides 0.9 and 0.2, corner 0.3 give (0.3+0.5+9+0.2)/(1+1+10+1) = 10/13 ≈
    // 0.77.
    weigh(sum, self);
    weigh(sum, sideA);
    weigh(sum, sideB);
    return sum[0] / sum[1];
  }

  private static void weigh(float[] sum, float height) {
    if (height >= 0.8f) {
      sum[0] += height * 10f;
      sum[1] += 10f;
    } else if (height >= 0f) {
      sum[0] += height;
      sum[1] += 1f;
    }
  }

  public static float[] flow(Probe probe) {
    float self = probe.own(0, 0, 0);
    float vx = 0f, vz = 0f;
    int[][] sides = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    for (int[] dir : sides) {
      float there = probe.own(dir[0], 0, dir[1]);
      if (there < 0f) {
        continue;
      }
      float distance = 0f;
      // An empty neighbour that isn't solid pulls flow toward it when fluid lies beneath it. For
      // example, self 0.5 and below 0.9 give 0.5 - (0.9 - 8/9) ≈ 0.489.
      if (there == 0f) {
        if (!probe.solid(dir[0], 0, dir[1])) {
          float below = probe.own(dir[0], -1, dir[1]);
          if (below > 0f) {
            distance = self - (below - SOURCE_HEIGHT);
          }
        }
      } else {
        distance = self - there;
      }
      // Each side adds its offset times the level difference, so fluid that is higher here than to
      // the east gives a positive vx.
      vx += dir[0] * distance;
      vz += dir[1] * distance;
    }
    return new float[]{vx, vz};
  }

  public record Face(float[] v, float nx, float ny, float nz, boolean flowing) {
  }

  public static Face[] faces(float[] corners, float[] flow, int mask, float inset,
      int ax, int az, int bx, int bz) {
    float nw = corners[0];
    float ne = corners[1];
    float sw = corners[2];
    float se = corners[3];
    // The array has one slot per set bit of the six face flags, and faces fill it in the fixed
    // order up, down, north, south, west, east.
    Face[] out = new Face[Integer.bitCount(mask & 0x3F)];
    int k = 0;
    if ((mask & 1 << UP) != 0) {
      boolean flowing = flow[0] != 0f || flow[1] != 0f;
      float[] uv;
      if (!flowing) {
        uv = new float[]{0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f};
      } else {
        // Turns a half-size UV square around the centre to follow the flow direction. For example,
        // flow (0,1) gives angle 0, s 0 and c 0.25, so the UVs run 0.25..0.75.
        double angle = Math.atan2(flow[1], flow[0]) - Math.PI / 2d;
        float s = (float) Math.sin(angle) * 0.25f;
        float c = (float) Math.cos(angle) * 0.25f;
        uv = new float[]{
            0.5f - c - s, 0.5f - c + s, 0.5f - c + s, 0.5f + c + s,
            0.5f + c + s, 0.5f + c - s, 0.5f + c - s, 0.5f - c - s
        };
      }
      out[k++] = face(new float[]{
              0f, nw, 0f, uv[0], uv[1],
              0f, sw, 1f, uv[2], uv[3],
              1f, se, 1f, uv[4], uv[5],
              1f, ne, 0f, uv[6], uv[7],
          }, 0f, 1f, 0f, flowing, inset, ax, az, bx, bz);
    }
    if ((mask & 1 << DOWN) != 0) {
      out[k++] = face(new float[]{
              0f, 0f, 0f, 0f, 0f,
              1f, 0f, 0f, 1f, 0f,
              1f, 0f, 1f, 1f, 1f,
              0f, 0f, 1f, 0f, 1f,
          }, 0f, -1f, 0f, false, inset, ax, az, bx, bz);
    }
    if ((mask & 1 << NORTH) != 0) {
      out[k++] = emitSide(0f, 0f, nw, 1f, 0f, ne, 0, -1, inset, ax, az, bx, bz);
    }
    if ((mask & 1 << SOUTH) != 0) {
      out[k++] = emitSide(1f, 1f, se, 0f, 1f, sw, 0, 1, inset, ax, az, bx, bz);
    }
    if ((mask & 1 << WEST) != 0) {
      out[k++] = emitSide(0f, 1f, sw, 0f, 0f, nw, -1, 0, inset, ax, az, bx, bz);
    }
    if ((mask & 1 << EAST) != 0) {
      out[k++] = emitSide(1f, 0f, ne, 1f, 1f, se, 1, 0, inset, ax, az, bx, bz);
    }
    return out;
  }

  private static Face emitSide(float x0, float z0, float h0, float x1, float z1, float h1,
      int nx, int nz, float inset, int ax, int az, int bx, int bz) {
    // A side quad runs from the top edge, at heights h0 and h1, down to y 0. u spans 0 to 0.5, and
    // v scales with height, so a height of 0.5 gives v 0.25 at the top edge and 0.5 at the bottom.
    return face(new float[]{
            x0, h0, z0, 0f, (1f - h0) * 0.5f,
            x1, h1, z1, 0.5f, (1f - h1) * 0.5f,
            x1, 0f, z1, 0.5f, 0.5f,
            x0, 0f, z0, 0f, 0.5f,
        }, nx, 0f, nz, true, inset, ax, az, bx, bz);
  }

  private static Face face(float[] v, float nx, float ny, float nz, boolean flowing, float inset,
      int ax, int az, int bx, int bz) {
    // Shrinks the cube toward its centre on all three axes, so inset 0.01 maps 0..1 to 0.01..0.99.
    float scale = 1f - 2f * inset;
    for (int i = 0; i < 4; ++i) {
      int k = i * 5;
      float x = inset + v[k] * scale - 0.5f;
      float z = inset + v[k + 2] * scale - 0.5f;
      // x and z, centred on 0.5, are turned through the basis, with x along (ax, az) and z along
      // (bx, bz), then moved back. y is only scaled.
      v[k] = 0.5f + x * ax + z * bx;
      v[k + 1] = inset + v[k + 1] * scale;
      v[k + 2] = 0.5f + x * az + z * bz;
    }
    // A negative determinant means the basis mirrors, which reverses the winding. The vertices are
    // reordered 0, 3, 2, 1 to restore it.
    if (ax * bz - az * bx < 0) {
      float[] r = new float[20];
      for (int i = 0; i < 4; ++i) {
        System.arraycopy(v, i * 5, r, ((4 - i) % 4) * 5, 5);
      }
      v = r;
    }
    return new Face(v, nx * ax + nz * bx, ny, nx * az + nz * bz, flowing);
  }
}

// Stand-in for com.mojang.blaze3d.vertex.VertexFormat: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class class_5596 {
        public static java.lang.Object field_27382;
    }
}

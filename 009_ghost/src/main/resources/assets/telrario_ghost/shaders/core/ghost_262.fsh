#version 330

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>

// Ghost blocks: the block texture times the vertex colour, pulled towards the tint colour by GHOST_TINT_AMOUNT
// while keeping each texel's brightness; texels below ALPHA_CUTOUT are dropped.
uniform sampler2D Sampler0;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
#ifdef GHOST_TINT_AMOUNT
    vec3 tint = vec3(GHOST_TINT_R, GHOST_TINT_G, GHOST_TINT_B);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    color.rgb = mix(color.rgb, tint * (luma / GHOST_TINT_LUMA), GHOST_TINT_AMOUNT);
#endif
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
}

#version 330

// Motion blur: the new frame blended over the kept previous one; Strength (0.05..0.90) is the
// share of the previous frame, the percent N of motion_blur_<N> (Extras.MotionBlur).
uniform sampler2D InSampler;
uniform sampler2D PrevSampler;

layout(std140) uniform BlurConfig {
    float Strength;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 now = texture(InSampler, texCoord);
    vec4 before = texture(PrevSampler, texCoord);
    fragColor = vec4(mix(now.rgb, before.rgb, Strength), 1.0);
}

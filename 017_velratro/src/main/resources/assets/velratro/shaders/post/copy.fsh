#version 330

// Copies one target into another (the motion blur keeps its result as the next frame's previous).
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}

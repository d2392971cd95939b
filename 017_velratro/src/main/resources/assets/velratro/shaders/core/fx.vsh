#version 330

// Vertex stage of the velratro:core/fx pipelines (module/Fx.java): camera-relative
// POSITION_TEXTURE_COLOR quads; the defines THEME and MODE are read by fx.fsh.
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}

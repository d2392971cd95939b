#version 330

// Fragment stage of the velratro:core/fx pipelines. THEME picks the two colours of Fx.COLORS
// (themes 20-22 are the extra palettes), MODE the shape drawn over the quad's 0..1 UV:
// 0 surface, 1 ring, 2 soft dot, 3 ground pool, 4 ribbon, 5 wing, 6 sky band, 7 glow, 8 flat fill.
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:globals.glsl>

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

vec3 rgb(int c) {
    return vec3(float((c >> 16) & 255), float((c >> 8) & 255), float(c & 255)) / 255.0;
}

void palette(out vec3 a, out vec3 b) {
    int t = THEME;
    int c0 = 0xFF5A0A, c1 = 0xFFC24A;
    if (t == 1) { c0 = 0xA040FF; c1 = 0xE0A0FF; }
    else if (t == 2) { c0 = 0x30E0FF; c1 = 0xB0FFFF; }
    else if (t == 3) { c0 = 0x9FE2FF; c1 = 0xFFFFFF; }
    else if (t == 4) { c0 = 0x60B0FF; c1 = 0xE8F4FF; }
    else if (t == 5) { c0 = 0x8A2BE2; c1 = 0xFF70FF; }
    else if (t == 6) { c0 = 0x5FD03A; c1 = 0xD8FF70; }
    else if (t == 7) { c0 = 0xFFC030; c1 = 0xFFF0A0; }
    else if (t == 8) { c0 = 0x3A9BFF; c1 = 0xBFE8FF; }
    else if (t == 9) { c0 = 0xFF40C0; c1 = 0x40E0FF; }
    else if (t == 10) { c0 = 0xFF60A0; c1 = 0x60D0FF; }
    else if (t == 11) { c0 = 0xBFD0FF; c1 = 0xFFE6A0; }
    else if (t == 12) { c0 = 0xFF6A14; c1 = 0xFFD070; }
    else if (t == 20) { c0 = 0x30FFA0; c1 = 0x8060FF; }
    else if (t == 21) { c0 = 0x6030C0; c1 = 0xFF80C0; }
    else if (t == 22) { c0 = 0xFF7040; c1 = 0xFFD080; }
    a = rgb(c0);
    b = rgb(c1);
}

void main() {
    vec2 uv = texCoord0;
    vec2 p = uv * 2.0 - 1.0;
    float d = length(p);
    float time = GameTime * 1200.0;
    float alpha = 1.0;
    float mixer = 0.5 + 0.5 * sin(time + uv.x * 6.2832);
    if (MODE == 1) {
        alpha = smoothstep(0.70, 0.85, d) * (1.0 - smoothstep(0.92, 1.0, d));
    } else if (MODE == 2) {
        alpha = pow(max(0.0, 1.0 - d), 2.0);
        mixer = 1.0 - d;
    } else if (MODE == 3) {
        alpha = (1.0 - smoothstep(0.6, 1.0, d)) * (0.75 + 0.25 * sin(d * 18.0 - time * 3.0));
        mixer = d;
    } else if (MODE == 4) {
        alpha = sin(3.14159 * uv.y);
    } else if (MODE == 5) {
        alpha = (1.0 - smoothstep(0.8, 1.0, abs(p.x))) * (1.0 - smoothstep(0.8, 1.0, abs(p.y)));
        mixer = uv.x;
    } else if (MODE == 6) {
        alpha = 1.0 - abs(p.y);
        mixer = uv.y;
    } else if (MODE == 7) {
        alpha = exp(-4.0 * d * d) * (1.0 - smoothstep(0.9, 1.0, d));
        mixer = 1.0 - d;
    }
    if (alpha <= 0.003) discard;
    vec3 a, b;
    palette(a, b);
    vec3 themed = mix(a, b, clamp(mixer, 0.0, 1.0));
    // A white vertex takes the theme's colours; a coloured one keeps its own (MODE 8 is a plain fill).
    float grey = 1.0 - (max(vertexColor.r, max(vertexColor.g, vertexColor.b)) - min(vertexColor.r, min(vertexColor.g, vertexColor.b)));
    vec3 color = MODE == 8 ? vertexColor.rgb : vertexColor.rgb * mix(vec3(1.0), themed, grey);
    fragColor = vec4(color, vertexColor.a * alpha) * ColorModulator;
}

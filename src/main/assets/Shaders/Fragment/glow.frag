// Unlit model surface: tex0 times the material's diffuse plus emissive colour (uMaterial as in
// perPixel.frag). The glowing wings and the glow layer.
precision mediump float;

uniform sampler2D tex0;
uniform float uMaterial[14];

varying vec2 vUV;

void main()
{
    vec3 color = vec3(uMaterial[3], uMaterial[4], uMaterial[5]) + vec3(uMaterial[10], uMaterial[11], uMaterial[12]);
    gl_FragColor = vec4(texture2D(tex0, vUV).rgb * color, 1.0);
}

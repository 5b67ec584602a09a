// Armor composition: the main mask's red, green and blue pick the main, main accent and secondary
// colours, the filigree's red lays the secondary accent colour over them, and the overlay shades
// the result.
precision mediump float;

uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform vec3 uMainColor;
uniform vec3 uMainAccentColor;
uniform vec3 uSecondaryColor;
uniform vec3 uSecondaryAccentColor;

varying vec2 vUV;

void main()
{
    vec3 mask = texture2D(tex1, vUV).rgb;
    vec3 color = uMainColor * mask.r + uMainAccentColor * mask.g + uSecondaryColor * mask.b;
    color = mix(color, uSecondaryAccentColor, texture2D(tex2, vUV).r);
    gl_FragColor = vec4(color * texture2D(tex0, vUV).rgb, 1.0);
}

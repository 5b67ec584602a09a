// One axis of a separable Gaussian blur of tex0 (5 taps, linear sampling); directionX and
// directionY choose the axis, uImageSize is the target's size in pixels.
precision mediump float;

uniform sampler2D tex0;
uniform vec2 uImageSize;

varying vec2 vUV;

const float directionX = ${directionX};
const float directionY = ${directionY};

void main()
{
    vec2 texel = vec2(directionX, directionY) / uImageSize;
    vec4 sum = texture2D(tex0, vUV) * 0.2270270270;
    sum += (texture2D(tex0, vUV + texel * 1.3846153846) + texture2D(tex0, vUV - texel * 1.3846153846)) * 0.3162162162;
    sum += (texture2D(tex0, vUV + texel * 3.2307692308) + texture2D(tex0, vUV - texel * 3.2307692308)) * 0.0702702703;
    gl_FragColor = sum;
}

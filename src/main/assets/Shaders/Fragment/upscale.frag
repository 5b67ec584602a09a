// tex0 scaled by uFade.
precision mediump float;

uniform sampler2D tex0;
uniform float uFade;

varying vec2 vUV;

void main()
{
    gl_FragColor = texture2D(tex0, vUV) * uFade;
}

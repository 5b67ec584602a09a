// Filter2D's quad: screen position and UV.
uniform mat4 uMMatrix;
uniform mat4 uVMatrix;
uniform mat4 uPMatrix;

attribute vec3 aPosition;
attribute vec2 aUV;

varying vec2 vUV;

void main()
{
    vUV = aUV;
    gl_Position = uPMatrix * uVMatrix * uMMatrix * vec4(aPosition, 1.0);
}

// Bone-skinned model surfaces (Mesh and Frame): hands the world position, world normal and UV
// to the fragment shader. A partition binds at most 10 bones.
uniform mat4 uMMatrix;
uniform mat4 uVMatrix;
uniform mat4 uPMatrix;
uniform mat4 uBones[10];
uniform vec2 uUvScale;
uniform vec2 uUvOffset;

attribute vec3 aPosition;
attribute vec2 aUV;
attribute vec3 aNormal;
attribute vec4 aBoneIndex;
attribute vec4 aBoneWeight;

varying vec2 vUV;
varying vec3 vNormal;
varying vec3 vPosition;

void main()
{
    mat4 skin = uBones[int(aBoneIndex.x)] * aBoneWeight.x
              + uBones[int(aBoneIndex.y)] * aBoneWeight.y
              + uBones[int(aBoneIndex.z)] * aBoneWeight.z
              + uBones[int(aBoneIndex.w)] * aBoneWeight.w;
    vec4 world = uMMatrix * skin * vec4(aPosition, 1.0);
    vPosition = world.xyz;
    vNormal = (uMMatrix * skin * vec4(aNormal, 0.0)).xyz;
    vUV = aUV * uUvScale + uUvOffset;
    gl_Position = uPMatrix * uVMatrix * world;
}

// Lit model surface: the material (uMaterial: ambient 0-2, diffuse 3-5, specular 6-8, exponent 9,
// emissive 10-12, reflectivity 13) on tex0, lit per pixel by uWorldLights (6 floats a light:
// direction towards the light, then colour). specular adds highlights; reflect mixes in the
// environment cube map by the reflectivity.
precision mediump float;

#define SPECULAR ${specular}
#define REFLECT ${reflect}
#define MAX_LIGHTS 3

uniform sampler2D tex0;
uniform float uMaterial[14];
uniform float uWorldLights[MAX_LIGHTS * 6];
uniform int uLightCount;
uniform vec3 cameraPosWorld;
#if REFLECT
uniform samplerCube environment;
#endif

varying vec2 vUV;
varying vec3 vNormal;
varying vec3 vPosition;

void main()
{
    vec3 normal = normalize(vNormal);
    vec3 toEye = normalize(cameraPosWorld - vPosition);
    vec3 light = vec3(uMaterial[0], uMaterial[1], uMaterial[2]) + vec3(uMaterial[10], uMaterial[11], uMaterial[12]);
    vec3 highlights = vec3(0.0);
    for (int i = 0; i < MAX_LIGHTS; i++)
    {
        if (i >= uLightCount)
            break;
        vec3 toLight = normalize(vec3(uWorldLights[i * 6], uWorldLights[i * 6 + 1], uWorldLights[i * 6 + 2]));
        vec3 lightColor = vec3(uWorldLights[i * 6 + 3], uWorldLights[i * 6 + 4], uWorldLights[i * 6 + 5]);
        light += lightColor * vec3(uMaterial[3], uMaterial[4], uMaterial[5]) * max(dot(normal, toLight), 0.0);
#if SPECULAR
        float halfway = max(dot(normal, normalize(toLight + toEye)), 0.0);
        highlights += lightColor * vec3(uMaterial[6], uMaterial[7], uMaterial[8]) * pow(halfway, uMaterial[9]);
#endif
    }
    vec3 color = texture2D(tex0, vUV).rgb * light + highlights;
#if REFLECT
    color = mix(color, textureCube(environment, reflect(-toEye, normal)).rgb, uMaterial[13]);
#endif
    gl_FragColor = vec4(color, 1.0);
}

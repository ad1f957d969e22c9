// Transforms the pole and passes world position, world normal and texcoord for lighting.
uniform mat4 worldViewProjection;
uniform mat4 world;
attribute vec4 position;
attribute vec3 normal;
attribute vec2 texCoord;
varying vec3 v_worldPos;
varying vec3 v_worldNormal;
varying vec2 v_texCoord;

void main() {
  v_worldPos = (world * position).xyz;
  v_worldNormal = (world * vec4(normal, 0.0)).xyz;
  v_texCoord = texCoord;
  gl_Position = worldViewProjection * position;
}

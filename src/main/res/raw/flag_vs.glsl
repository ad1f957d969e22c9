// Transforms the cloth and computes sphere-map coordinates and a shade factor from the view-space normal.
uniform mat4 worldViewProjection;
uniform mat4 worldView;
attribute vec4 position;
attribute vec3 normal;
attribute vec2 texCoord;
varying vec2 v_texCoord;
varying vec2 v_envCoord;
varying float v_shade;

void main() {
  vec3 n = normalize((worldView * vec4(normal, 0.0)).xyz);
  v_envCoord = n.xy * 0.5 + 0.5;
  v_shade = 0.6 + 0.4 * abs(n.z);
  v_texCoord = texCoord;
  gl_Position = worldViewProjection * position;
}

// Transforms the vertex and shifts then scales the texture coordinate.
uniform mat4 worldViewProjection;
uniform vec3 vector0;
uniform vec3 vector2;
attribute vec4 position;
attribute vec2 texCoord;
varying vec2 v_texCoord;

void main() {
  v_texCoord = (texCoord + vector0.xy) * vector2.xy;
  gl_Position = worldViewProjection * position;
}

// Transforms the vertex and passes the texture coordinate through.
uniform mat4 worldViewProjection;
attribute vec4 position;
attribute vec2 texCoord;
varying vec2 v_texCoord;

void main() {
  v_texCoord = texCoord;
  gl_Position = worldViewProjection * position;
}

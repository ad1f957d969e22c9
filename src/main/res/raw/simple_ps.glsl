// Outputs the base texture colour.
precision mediump float;
uniform sampler2D baseTexture;
varying vec2 v_texCoord;

void main() {
  gl_FragColor = texture2D(baseTexture, v_texCoord);
}

// Shades the premultiplied flag texture and adds a faint sphere-map reflection.
precision mediump float;
uniform sampler2D baseTexture;
uniform sampler2D envTexture;
varying vec2 v_texCoord;
varying vec2 v_envCoord;
varying float v_shade;

void main() {
  vec4 base = texture2D(baseTexture, v_texCoord);
  vec3 env = texture2D(envTexture, v_envCoord).rgb;
  vec3 rgb = base.rgb * v_shade + env * 0.15 * base.a;
  gl_FragColor = vec4(rgb, base.a);
}

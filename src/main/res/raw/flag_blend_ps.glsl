// Combines flag picture, shading gradient and shape mask into a premultiplied-alpha image.
precision mediump float;
uniform sampler2D baseTexture;
uniform sampler2D blendTexture;
uniform sampler2D maskTexture;
varying vec2 v_texCoord;

void main() {
  vec4 flag = texture2D(baseTexture, v_texCoord);
  vec4 mask = texture2D(maskTexture, v_texCoord);
  vec4 blend = texture2D(blendTexture, v_texCoord);
  gl_FragColor = vec4(flag.rgb * blend.rgb * mask.a, mask.a);
}

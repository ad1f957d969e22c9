// Lights the textured pole with ambient, diffuse and Blinn-Phong specular from a point light.
precision mediump float;
uniform sampler2D baseTexture;
uniform vec3 vector0;
uniform vec3 vector1;
varying vec3 v_worldPos;
varying vec3 v_worldNormal;
varying vec2 v_texCoord;

void main() {
  vec3 n = normalize(v_worldNormal);
  vec3 l = normalize(vector1 - v_worldPos);
  vec3 v = normalize(vector0 - v_worldPos);
  vec3 h = normalize(l + v);
  float diffuse = max(dot(n, l), 0.0);
  float specular = pow(max(dot(n, h), 0.0), 32.0) * 0.25;
  vec3 base = texture2D(baseTexture, v_texCoord).rgb;
  gl_FragColor = vec4(base * (0.3 + diffuse + specular), 1.0);
}

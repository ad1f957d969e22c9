/*
 * Draws a live wallpaper scene: a background arc, a pole and a cloth-simulated flag, seen by a
 * camera that eases around the origin as the wallpaper x offset changes. The preference readers
 * set texture names and speeds, and raise needsReload when a name changes. The next onDrawFrame
 * then unloads all textures, reloads them with the meshes and builds the cloth once. The flag
 * texture is first composited with a blend mask into an offscreen render target, only while
 * blendDrawn is false, and that target then textures the cloth mesh every frame. onSurfaceCreated
 * must run before the first frame because it creates the shaders and the render target.
 */
package valrarix.flag_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import valrarix._engine30.GL20;
import valrarix._engine30.Mesh;
import valrarix._engine30.AttribBinder;
import valrarix._engine30.Logger;
import valrarix._engine30.Scene;
import valrarix._engine30.Vector3;
import valrarix._engine30.Quaternion;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.RenderTarget;
import valrarix._engine30.FrameTimer;
import valrarix._engine30.Cloth;

/**
 * Renders a waving flag on a pole in front of a background, driven by the wallpaper preferences.
 */
public class FlagRenderer extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Uniform scale given to the background arc before it is drawn.
     */
    float flagScale=5.65f;
    /**
     * Starts true, so the first onDrawFrame loads every resource and creates the cloth before
     * anything uses it.
     */
    boolean needsReload = true;
    private RenderTarget renderTarget;
    /**
     * False means renderTarget no longer holds the composited flag and renderBlend must redraw it;
     * a new surface, a reload and a resume with an override all clear it.
     */
    private boolean blendDrawn = false;
    Camera camera = new Camera(1);
    Camera blendCamera = new Camera(0);


    String flagName = "flag_usa";
    String flagOverride = null;
    String blendName = "blend_gradiant";
    String backgroundName = "";
    float cameraSpeed = 1;
    float windSpeed = 1;
    boolean usePrefixedFlag = true;
    /**
     * Wallpaper x offset from onOffsetChanged; 0.5 gives a camera angle of 0 in both orientations.
     */
    private float tilt = 0.5f;

    /**
     * Orientation seen on the previous updateSway call, so a rotation can be detected and the
     * camera snapped instead of eased.
     */
    boolean wasPortrait = isPortrait();

    FrameTimer timer = new FrameTimer();

    // engine objects
    Scene scene = new Scene();
    /**
     * Field initializers run after super(context) returns, so this lookup happens before the
     * constructor body registers the listener.
     */
    SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
    Quaternion clearColor;

    Vector3 sway, swayTarget;

    public FlagRenderer(Context context){
        super(context);

        this.prefs.registerOnSharedPreferenceChangeListener(this);
        // A null key is accepted because onSharedPreferenceChanged rereads every preference
        // whatever the key, which gives the initial values.
        onSharedPreferenceChanged(this.prefs, null);

        this.clearColor = new Quaternion(0.25f, 0.25f, 0.25f, 1.0f);

        this.sway = new Vector3(0, -20, 0);
        this.swayTarget = new Vector3(0, -20, 0);
    }

    @Override
    public void onOffsetChanged( float x, float y ){
        tilt = x;
    }

    /**
     * Rotates the point (0,-20,0) about Z by an angle taken from tilt and moves sway a fraction of
     * the way toward it, so the camera orbits the origin smoothly.
     */
    private void updateSway(float delta){
        swayTarget.set(0, -20, 0);
        // Landscape spans -45 to 45 degrees as tilt goes 0 to 1, and portrait spans -20 to 20,
        // e.g. tilt 0.25 gives -22.5 or -10.
        float cameraAngle = -45 + 90 * tilt;
        if( isPortrait() ) cameraAngle = -20 + 40*tilt;

        swayTarget.rotateZ(cameraAngle);

        if( wasPortrait == isPortrait() ) {
            // ease the camera towards its target position
            float catchup = delta * 3.5f * cameraSpeed;
            float dx = (swayTarget.x - sway.x) * catchup;
            float dz = (swayTarget.z - sway.z) * catchup;
            float dy = (swayTarget.y - sway.y) * catchup;

            sway.x += dx;
            sway.y += dy;
            sway.z += dz;
        } else {
            // After a rotation the two angle ranges differ, so the camera jumps straight to the
            // target.
            sway.set(swayTarget.x, swayTarget.y, swayTarget.z);
        }

        this.camera.setAngle(cameraAngle);
        this.camera.setPerspective(55, 8, 400);
        this.camera.lookAt(sway.x, sway.y, sway.z, 0, 0, 0, 0, 0, 1);

        // Must come last so the next call compares against this frame's orientation.
        wasPortrait = isPortrait();
    }

    @Override
    public void onSurfaceCreated() {
        GL20.gl.glDepthFunc(GLES20.GL_LEQUAL);
        GL20.gl.glEnable(GLES20.GL_DEPTH_TEST);

        engine.shaders.createShader("simple", "simple_vs", "simple_ps");
        engine.shaders.createShader("pole", "pole_vs", "pole_ps");
        engine.shaders.createShader("shift_uv", "shiftuv_vs", "simple_ps");
        engine.shaders.createShader("flag", "flag_vs", "flag_ps");
        engine.shaders.createShader("flag_blend", "simple_vs", "flag_blend_ps");

        this.renderTarget = new RenderTarget(1024, 512, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
        this.renderTarget.setParameters( GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        // A new surface gets a new, empty render target, so the composite must be drawn again.
        blendDrawn = false;
    }

    private void createCloth(){
        // Built only once, from the flag mesh's vertex count, so a later reload keeps the same
        // simulation; the flag mesh must already be loaded.
        if( cloth == null ) {
            Mesh mesh = engine.meshes.getMesh("flag");
            int n = mesh.getVertexCount();
            cloth = new Cloth(0, n, n / 20f, true);
        }
    }

    private void reloadIfNeeded(){
        if( needsReload ){
            // Every texture is dropped and reloaded, which also invalidates the composite in
            // renderTarget.
            engine.textures.unloadAll();

            loadResources();
            blendDrawn = false;
            needsReload = false;
        }
    }

    private void drawBackground(){
        // Source replaces destination, so the background overwrites whatever is already in the
        // color buffer.
        GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);


        Mesh mesh = engine.meshes.getMesh("bg_arc");

        AttribBinder simple = engine.shaders.getShader("shift_uv");
        engine.useShader(simple);
        // The neutral uniforms are set on every call, so portrait frames get no stretch even after
        // landscape frames set one.
        simple.setUniform3f(32, 0f, 0f, 0f);
        simple.setUniform3f(34, 1f, 1f, 1f);
        simple.setSampler(15, 0);
        engine.textures.bind( backgroundName);

        engine.loadIdentity();
        engine.scale(this.flagScale, this.flagScale, this.flagScale);

        {
            engine.translate(0,0,0);

            // in landscape, stretch the background horizontally and keep it centred
            if (!this.isPortrait()) {
                float scaleX = 1.2f;
                float scaleY = 1.0f;
                // With scaleX 1.2: 1/1.2 is about 0.833, one minus that is 0.167, halved is 0.083,
                // so the offset is about -0.083 and the stretched image stays centred.
                float offsetU = -(1f - (1f / scaleX)) / 2f;
                simple.setUniform3f(32, offsetU, 0f, 0f);
                simple.setUniform3f(34, scaleX, scaleY, 1f);
            }
        }

        engine.drawMesh(mesh);
    }

    /**
     * Resets and sets the model transform that drawPole and the flag mesh then both use, so the
     * pole and flag stay aligned.
     */
    private void applyFlagTransform(){
        engine.loadIdentity();
        {
            if (!this.isPortrait()) {
                engine.scale(1.2f, 1.2f, 1.2f);
                engine.translate(0, -1, 1);
            } else {
                engine.rotate(149.2f, 1, 0, 0);
                engine.rotate(250.4f, 0, 1, 0);
                engine.rotate(180, 0, 0, 1);

                engine.scale(4, 4, 4);
            }
        }
    }

    Cloth cloth;

    private void drawPole(){
        Mesh mesh = engine.meshes.getMesh("pole1");

        AttribBinder pole = engine.shaders.getShader("pole");
        engine.useShader(pole);
        // The pole shader receives the current camera position each draw, so it follows the
        // swaying camera.
        pole.setUniform(32, this.camera.getPosition());
        pole.setUniform3f(33, -10f, -10f, 0f);
        pole.setSampler(15, 0);
        engine.textures.bind( "pole1");

        engine.drawMesh(mesh);
    }

    private void drawFlag(){
        //flag render itself
        GL20.gl.glEnable(GLES20.GL_CULL_FACE );
        GL20.gl.glCullFace(GLES20.GL_BACK);
        {
            applyFlagTransform();

            drawPole();

            Mesh mesh = engine.meshes.getMesh("flag");

            AttribBinder flag = engine.shaders.getShader("flag");
            engine.useShader(flag);

            GL20.gl.glEnable(GLES20.GL_BLEND);

            // Premultiplied-alpha blending, so the flag's transparent parts show the background
            // drawn before it.
            GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            flag.setSampler(15, 0);
            // The composited flag in renderTarget feeds sampler 15 and envmap feeds sampler 19.
            renderTarget.bindAsTexture();
            flag.setSampler(19, 1);

            engine.textures.bind("envmap");

            // The cloth's simulated positions, normals and texture coordinates are drawn in place
            // of the mesh's own data.
            engine.drawMeshBuffers(mesh, cloth.getPositions(), cloth.getNormals(), cloth.getTexCoords());
            GL20.gl.glDisable(GLES20.GL_BLEND);
        }
        GL20.gl.glDisable( GLES20.GL_CULL_FACE );
    }

    private void renderBlend(){
        if( !blendDrawn ) {
            GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

            // Identity view and projection let plane_rendertarget's coordinates pass straight
            // through while the render target is bound.
            engine.setCamera(this.blendCamera);
            this.blendCamera.getViewMatrix().setIdentity();
            this.blendCamera.getProjectionMatrix().setIdentity();

            engine.loadIdentity();
            {
                // blend the flag texture into the render target once
                this.engine.setRenderTarget(renderTarget, 0, true);
                {
                    AttribBinder flag = engine.shaders.getShader("flag_blend");
                    engine.useShader(flag);

                    flag.setSampler(15, 0);

                    // The prefixed override texture is chosen only when usePrefixedFlag is set and
                    // readFlagPref found a matching texture.
                    if(hasFlagOverride() && flagOverride != null ){
                        engine.textures.bind(flagOverride);
                    } else {
                        engine.textures.bind(flagName);
                    }
                    flag.setSampler(20, 1);

                    engine.textures.bind("blank_flag");
                    flag.setSampler(18, 2);

                    engine.textures.bind(blendName);

                    Mesh mesh = engine.meshes.getMesh("plane_rendertarget");
                    engine.drawMesh(mesh);
                }
                // Drawing into the target ends here, before the main camera and scene drawing
                // begin.
                this.engine.setRenderTarget(null, 0, true);
                blendDrawn = true;
            }
        }
    }

    /**
     * usePrefixedFlag is never changed in this class, so this always returns true.
     */
    private boolean hasFlagOverride(){
        return usePrefixedFlag;
    }

    @Override
    public void onDrawFrame() {
        // Runs first, so textures, meshes and the cloth exist before renderBlend and cloth.update
        // use them.
        this.reloadIfNeeded();

        this.timer.update();
        float delta = this.timer.deltaTime;
        this.renderBlend();
        //update sway
        this.updateSway(delta);
        {
            // Wind speed scales simulated time, so 1.5 advances the cloth one and a half times as
            // fast as real time.
            cloth.update(delta * windSpeed);
            GL20.gl.glClearColor(0f, 0f, 0f, 0f);
            GL20.gl.glEnable(GLES20.GL_DEPTH_TEST);
            // Only depth is cleared; the color buffer is rewritten by the background's replace
            // blend.
            GL20.gl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

            engine.setCamera(camera);
            // the background is drawn without depth testing
            GL20.gl.glDisable(GLES20.GL_DEPTH_TEST);
            drawBackground();

            GL20.gl.glEnable( GLES20.GL_DEPTH_TEST);
            drawFlag();
        }
    }

    @Override
    public float getFrameRate() {
        return 30;
    }

    @Override
    public void onResume() {
        // redraw the blended flag texture when an override flag is in use
        if(flagOverride != null)
            blendDrawn = false;

        // Restarts frame timing so the paused interval does not reach the cloth and sway as one
        // delta.
        timer.reset();
    }

    // Shared Pref changes
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.log("Pref Changed: " + key);

        readFlagPref(sharedPreferences);
        readBlendPref(sharedPreferences);
        readBackgroundPref(sharedPreferences);
        readCameraPref(sharedPreferences);
        readWindPref(sharedPreferences);
    }

    public void readWindPref(SharedPreferences sp){
        String pref = sp.getString("pref_windspeed", context.getResources().getString(R.string.pref_windspeed_def));

        // Float.parseFloat throws NumberFormatException on non-numeric text.
        float windSpeed = Float.parseFloat(pref);
        // Maps the setting linearly, e.g. "5" gives 1.5 and "0" gives 0.5.
        this.windSpeed = windSpeed * 0.2f + 0.5f;
    }

    public void readCameraPref(SharedPreferences sp){
        String pref = sp.getString("pref_cameraspeed", "1");

        float sensitivity = Float.parseFloat(pref);
        // E.g. the default "1" gives 1.0 and "3" gives 2.0.
        this.cameraSpeed = sensitivity * 0.5f + 0.5f;
    }

    public void readBackgroundPref(SharedPreferences sp){
        boolean useCustom = sp.getBoolean("pref_usecustombg", false);
        String customBg = sp.getString("pref_custombg", context.getResources().getString(R.string.pref_bg_def));
        boolean isCustom = false;
        // A custom background is used only when it is enabled and a texture of that name exists;
        // otherwise the stock choice is read.
        if( useCustom && engine.textures.exists(customBg) ){
            isCustom = true;
        }

        String pref = isCustom ? customBg : sp.getString("pref_background", context.getResources().getString(R.string.pref_bg_def));
        if( !isCustom && pref.startsWith("bg") ){
            // Stock names starting with "bg" get a suffix, e.g. "bgX" becomes "bgX_nomip".
            pref = pref + "_nomip";
        }

        if( !pref.contentEquals(backgroundName) ){
            backgroundName = pref;
            needsReload = true;
        }
    }

    public void loadResources(){
        engine.textures.load(backgroundName, false, false);
        engine.textures.load(flagName, false, true);
        engine.textures.load(blendName, false, true);
        engine.textures.load("blank_flag", false, true);
        engine.textures.loadDefault("envmap");
        // The override texture is loaded only when readFlagPref found one.
        if( flagOverride != null ) {
            engine.textures.load(flagOverride, false, true);
        }

        engine.textures.loadDefault("pole1");

        engine.meshes.loadMesh("pole1");
        engine.meshes.loadMesh("bg_arc");
        engine.meshes.loadMesh("plane_rendertarget");
        engine.meshes.loadMesh("flag");

        // Comes after the flag mesh is loaded, since the cloth is sized from its vertex count.
        createCloth();
    }

    // Read helpers
    public void readFlagPref(SharedPreferences sp){
        WallpaperHelper.initialize(context);

        boolean useCustom = sp.getBoolean("pref_usecustomflag", false);
        String customFlag = sp.getString("pref_customflag", "flag_usa");
        // A custom flag is used only when it is enabled and its texture exists; otherwise
        // pref_flag is read.
        boolean isCustom = useCustom && engine.textures.exists(customFlag);
        String pref = isCustom ? customFlag : sp.getString("pref_flag", "flag_usa");

        if( !pref.contentEquals(flagName)){
            flagName = pref;
            needsReload = true;
        }

        // Cleared on each read, so a flag without a prefixed texture drops any earlier override.
        flagOverride = null;
        if(usePrefixedFlag) {
            String flagPrefix = "p";
            // E.g. "flag_usa" is tested as "pflag_usa".
            String flagNameTest = flagPrefix + flagName;
            boolean hasOverride = engine.textures.exists(flagNameTest);
            if(hasOverride)
                flagOverride = flagNameTest;

        }
    }

    public void readBlendPref(SharedPreferences sp){
        String pref = sp.getString("pref_blend", "blend_gradiant");

        if(!pref.contentEquals(blendName)){
            blendName = pref;
            needsReload = true;
        }
    }
}

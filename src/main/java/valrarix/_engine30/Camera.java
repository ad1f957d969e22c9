/*
 * Holds a view matrix set by lookAt and a projection built when RenderEngine.setCamera passes the
 * surface's aspect; the engine multiplies both with its world matrix for each draw. The projection
 * is only rebuilt in setAspect, so a setPerspective call takes effect the next time the camera is
 * given to the engine.
 */
package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A view and a projection. A PERSPECTIVE camera (1) projects with the aspect of the surface that
 * the engine draws on; a FIXED one (0) keeps the matrices that its user sets.
 */
public class Camera {
    public static final int FIXED = 0;
    public static final int PERSPECTIVE = 1;

    private final int type;
    private final Matrix4 view = new Matrix4();
    private final Matrix4 projection = new Matrix4();
    private final Vector3 position = new Vector3();
    /**
     * Defaults: a vertical field of view of 60 degrees, with clipping from 1 to 100 units.
     */
    private float fov = 60, near = 1, far = 100;
    /** The swing angle in degrees, as the renderer computes it. */
    private float angle;

    public Camera(int type) {
        this.type = type;
    }

    public void setAngle(float degrees) {
        angle = degrees;
    }

    public void setPerspective(float fov, float near, float far) {
        this.fov = fov;
        this.near = near;
        this.far = far;
    }

    public void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                       float upX, float upY, float upZ) {
        // The eye is kept here so that getPosition can return it without inverting the view
        // matrix.
        position.set(eyeX, eyeY, eyeZ);
        Matrix.setLookAtM(view.m, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Makes the projection for a surface of this aspect (width / height), if this camera has one.
     */
    void setAspect(float aspect) {
        // A FIXED camera's projection stays the identity from Matrix4's constructor unless it is
        // changed through getProjectionMatrix.
        if (type == PERSPECTIVE)
            Matrix.perspectiveM(projection.m, 0, fov, aspect, near, far);
    }

    public Vector3 getPosition() {
        return position;
    }

    public Matrix4 getViewMatrix() {
        return view;
    }

    public Matrix4 getProjectionMatrix() {
        return projection;
    }
}

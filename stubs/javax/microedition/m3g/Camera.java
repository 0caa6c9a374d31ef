/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** A camera that keeps its perspective parameters. */
public class Camera extends Node {

    /** The projection type that setPerspective gives. */
    private static final int PERSPECTIVE = 49;

    private final float[] params = {60.0F, 1.0F, 0.1F, 100.0F};

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    /** Copies fovy, aspect ratio, near and far into params. */
    public int getProjection(float[] params) {
        if (params != null) {
            System.arraycopy(this.params, 0, params, 0, 4);
        }
        return PERSPECTIVE;
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** The root of a scene: its background and active camera. */
public class World extends Group {

    private Background background;
    private Camera activeCamera = new Camera();

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    /** The scenes are placeholders: any other user ID is answered with an empty mesh. */
    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        return found != null ? found : new Mesh();
    }
}

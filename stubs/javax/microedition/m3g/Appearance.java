/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** Two texture units and a compositing mode. */
public class Appearance extends Object3D {

    private final Texture2D[] textures = {new Texture2D(null), new Texture2D(null)};
    private CompositingMode compositingMode = new CompositingMode();

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}

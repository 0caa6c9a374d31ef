/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** A texture; nothing samples it here. */
public class Texture2D extends Transformable {

    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;

    public Texture2D(Image2D image) {
    }

    public void setImage(Image2D image) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }

    public void setBlending(int func) {
    }
}

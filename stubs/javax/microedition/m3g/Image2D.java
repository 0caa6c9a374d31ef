/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** A texture image, from an lcdui Image or from pixel bytes; nothing reads it here. */
public class Image2D extends Object3D {

    public static final int RGB = 99;

    public Image2D(int format, Object image) {
    }

    public Image2D(int format, int width, int height, byte[] image) {
    }
}

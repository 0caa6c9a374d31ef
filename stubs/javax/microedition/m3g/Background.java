/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** The colour that a render clears to. */
public class Background extends Object3D {

    private int color;

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** An object with a transformation, which nothing here applies. */
public abstract class Transformable extends Object3D {

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** A scene graph node. */
public abstract class Node extends Transformable {

    public void setRenderingEnable(boolean enable) {
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** The vertex arrays of a mesh; nothing reads them here. */
public class VertexBuffer extends Object3D {

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setColors(VertexArray colors) {
    }
}

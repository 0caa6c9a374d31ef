/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** Per-vertex values; the stand-in keeps none, since it draws nothing. */
public class VertexArray extends Object3D {

    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** An empty placeholder mesh: one appearance and a vertex buffer. A Group here, unlike M3G. */
public class Mesh extends Group {

    private final VertexBuffer vertexBuffer = new VertexBuffer();
    private final Appearance appearance = new Appearance();

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }
}

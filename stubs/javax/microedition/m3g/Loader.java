/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Opens a scene file among the MIDlet's resources. The scenes are placeholders and are not
 * parsed: each load gives one World with an active Camera.
 */
public class Loader {

    public static Object3D[] load(String name) throws IOException {
        InputStream in = MIDletBridge.getResourceAsStream(Loader.class, name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        in.close();
        return new Object3D[] {new World()};
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Renders into a bound lcdui Graphics. No geometry is drawn: a render fills the target's clip
 * with the world's background colour, black when it has none.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** The capabilities of this renderer, under the keys of JSR 184. */
    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("supportAntialiasing", Boolean.FALSE);
        properties.put("supportTrueColor", Boolean.TRUE);
        properties.put("supportDithering", Boolean.FALSE);
        properties.put("supportMipmapping", Boolean.TRUE);
        properties.put("supportPerspectiveCorrection", Boolean.TRUE);
        properties.put("supportLocalCameraLighting", Boolean.FALSE);
        properties.put("maxLights", new Integer(8));
        properties.put("maxViewportDimension", new Integer(1024));
        properties.put("maxViewportWidth", new Integer(1024));
        properties.put("maxViewportHeight", new Integer(1024));
        properties.put("maxTextureDimension", new Integer(256));
        properties.put("maxSpriteCropDimension", new Integer(256));
        properties.put("maxTransformsPerVertex", new Integer(2));
        properties.put("numTextureUnits", new Integer(2));
        return properties;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void render(World world) {
        Background background = world.getBackground();
        target.setColor(background != null ? background.getColor() : 0);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
                        target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }
}

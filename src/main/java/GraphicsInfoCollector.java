/*
 * Reads the M3G Graphics3D property table and copies fourteen of its capability entries into
 * PlatformInfo, each under its own m3g_ key, as strings. Flags come out as "true" or "false" and
 * limits as decimal text. A name missing from the table yields no PlatformInfo entry at all, so a
 * caller cannot tell "unsupported" from "not reported".
 */
import java.util.Hashtable;

import javax.microedition.m3g.Graphics3D;

public class GraphicsInfoCollector extends InfoCollector {

    /**
     * Every lookup writes a different key, so the order of the blocks below does not change the
     * result.
     */
    public void collect(PlatformInfo platformInfo) {
        // The casts below assume this table maps the flag names to Boolean objects and the limit
        // names to Integer objects.
        Hashtable properties = Graphics3D.getProperties();

        // Hashtable.get returns null for an absent name, and the check then skips the write rather
        // than storing a default.
        Boolean bool = (Boolean) properties.get("supportAntialiasing");
        if (bool != null) {
            PlatformInfo.setProperty("m3g_antialiasing", bool.toString());
        }
        bool = (Boolean) properties.get("supportTrueColor");
        if (bool != null) {
            PlatformInfo.setProperty("m3g_truecolor", bool.toString());
        }
        bool = (Boolean) properties.get("supportDithering");
        if (bool != null) {
            PlatformInfo.setProperty("m3g_dithering", bool.toString());
        }
        bool = (Boolean) properties.get("supportMipmapping");
        if (bool != null) {
            PlatformInfo.setProperty("m3g_mipmapping", bool.toString());
        }
        bool = (Boolean) properties.get("supportPerspectiveCorrection");
        if (bool != null) {
            PlatformInfo.setProperty("m3g_perspectivecorrection", bool.toString());
        }
        bool = (Boolean) properties.get("supportLocalCameraLighting");
        if (bool != null) {
            PlatformInfo.setProperty("m3g_localcameralighting", bool.toString());
        }
        // Integer limits are converted with toString, so a maxLights value of 8 is stored as "8".
        Integer integer = (Integer) properties.get("maxLights");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxlights", integer.toString());
        }
        integer = (Integer) properties.get("maxViewportDimension");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxviewportdimension", integer.toString());
        }
        integer = (Integer) properties.get("maxViewportWidth");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxviewportwidth", integer.toString());
        }
        integer = (Integer) properties.get("maxViewportHeight");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxviewportheight", integer.toString());
        }
        integer = (Integer) properties.get("maxTextureDimension");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxtexturedimension", integer.toString());
        }
        integer = (Integer) properties.get("maxSpriteCropDimension");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxspritecropdimension", integer.toString());
        }
        integer = (Integer) properties.get("maxTransformsPerVertex");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_maxtransformspervertex", integer.toString());
        }
        // The last entry read; anything else in the table is left out.
        integer = (Integer) properties.get("numTextureUnits");
        if (integer != null) {
            PlatformInfo.setProperty("m3g_numtextureunits", integer.toString());
        }
    }
}

/*
 * Stand-in for the phone's M3G (JSR 184) renderer: only the members that JBenchmarkHD calls.
 * It draws no geometry; see Graphics3D and Loader.
 */
package javax.microedition.m3g;

/** Base of every scene object. */
public abstract class Object3D {

    private int userID;

    public int getUserID() {
        return userID;
    }

    /** Finds the object with this user ID in the subtree: this one, or none. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** Nothing is animated; 0x7FFFFFFF means the result stays valid. */
    public int animate(int time) {
        return 0x7FFFFFFF;
    }
}

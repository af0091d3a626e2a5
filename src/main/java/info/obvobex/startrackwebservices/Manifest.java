/*
 * Holds two permission-name strings as constants in a nested class, so code can refer to them by
 * field name.
 */
package info.obvobex.startrackwebservices;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String MAPS_RECEIVE = "info.obvobex.startrackwebservices.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "info.obvobex.aui.pan.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}

/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package jp.co.evrevan.kemokare;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.evrevan.kemokare.permission.C2D_MESSAGE";
    }
}

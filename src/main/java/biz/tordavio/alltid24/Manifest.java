/*
 * Declares this app's C2D_MESSAGE permission name as a string constant.
 */
package biz.tordavio.alltid24;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="biz.tordavio.alltid24.permission.C2D_MESSAGE";
    }
}

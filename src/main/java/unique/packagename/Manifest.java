/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package unique.packagename;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.ccphone.pbx.permission.C2D_MESSAGE";
    }
}

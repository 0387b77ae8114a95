/*
 * Custom permission name used to restrict push message delivery to this app.
 */
package jp.Fenrano.logst;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.Fenrano.logst.permission.C2D_MESSAGE";
    }
}

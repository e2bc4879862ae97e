/*
 * Holds the custom permission name for cloud-to-device messages as a constant.
 */
package com.velteno.drawrace2gplay.android.row;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velteno.drawrace2gplay.android.row.permission.C2D_MESSAGE";
    }
}

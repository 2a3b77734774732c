/*
 * Holds the custom permission name string that the app's code can refer to instead of repeating
 * the literal.
 */
package com.mirino.filemanager;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mirino.filemanager.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the custom push-message permission name, prefixed with the application id.
 */
package com.solvito.wantiku;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.solvito.WNKjiaoshi.permission.JPUSH_MESSAGE";
    }
}

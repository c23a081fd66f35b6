/*
 * Declares one nested constant naming the app's C2D_MESSAGE permission string.
 */
package com.mivanix.app.cliente;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mivanix.app.taxi.permission.C2D_MESSAGE";
    }
}

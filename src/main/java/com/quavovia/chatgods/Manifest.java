/*
 * Holds the C2D_MESSAGE permission name as a constant for other code to reference.
 */
package com.quavovia.chatgods;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quavovia.mesh.permission.C2D_MESSAGE";
    }
}

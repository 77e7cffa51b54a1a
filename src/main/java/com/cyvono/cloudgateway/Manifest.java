/*
 * Holds this package's custom permission name as a compile-time constant.
 */
package com.cyvono.cloudgateway;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyvono.cloudgateway.permission.C2D_MESSAGE";
    }
}

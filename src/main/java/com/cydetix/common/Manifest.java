/*
 * Holds one constant: the relative name of the C2D_MESSAGE permission.
 */
package com.cydetix.common;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}

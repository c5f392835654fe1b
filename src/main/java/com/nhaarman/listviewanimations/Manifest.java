/*
 * Exposes a single permission name as a string constant.
 */
package com.nhaarman.listviewanimations;

public final class Manifest {
    public static final class permission {
        /**
         * As a static final literal, this is inlined by the compiler wherever it is referenced.
         */
        public static final String bbm="getui.permission.GetuiService.com.example.app";
    }
}

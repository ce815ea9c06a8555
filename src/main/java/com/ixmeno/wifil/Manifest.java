/*
 * Holds the app's MAPS_RECEIVE permission name as a string constant.
 */
package com.ixmeno.wifil;

public final class Manifest {

    public static final class permission {

        public final static String MAPS_RECEIVE =
                "com.ixmeno.wifil.permission.MAPS_RECEIVE";

    }
}

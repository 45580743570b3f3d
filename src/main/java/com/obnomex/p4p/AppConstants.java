/*
 * Groups string constants in nested holder classes; private constructors keep both the outer class
 * and cloud from being instantiated.
 */
package com.obnomex.p4p;

/** Constants of the engine's services. */
public final class AppConstants {

    private AppConstants() {
    }

    /** Cloud bookmarks. */
    public static final class cloud {
        /**
         * Salt of the account's folder on the bookmark server:
         * md5((ssoId or appId) + cacheSalt).
         */
        public static final String cacheSalt = "p4pcloud";

        private cloud() {
        }
    }
}

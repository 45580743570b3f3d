/*
 * Nested holder classes, closed to instantiation, keep the engine's fixed string values under one
 * name.
 */
package com.obnomex.p4p;

/** Fixed defaults of the engine. */
public final class AppDefaults {

    private AppDefaults() {
    }

    public static final class Session {
        /** tag of the engine's sessions */
        public static final String tag = "p4p";

        private Session() {
        }
    }
}

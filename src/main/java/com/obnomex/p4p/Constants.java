/*
 * Holds compile-time string constants of the server protocol. OrderStatus names the answer key and
 * two state values that can be read under it. Being static final strings, they are inlined
 * wherever they are used.
 */
package com.obnomex.p4p;

/** Constants of the engine's server protocol. */
public final class Constants {

    private Constants() {
    }

    /** The state of an order in the answer of the payments-buy request (paymentsBuyV2). */
    public static final class OrderStatus {
        /** key of the order state in the answer object */
        public static final String KEY = "orderStatus";
        /** the order is active: access granted by a running purchase */
        public static final String ACTIVE = "ACTIVE";
        /** the order was granted */
        public static final String GRANTED = "GRANTED";

        private OrderStatus() {
        }
    }
}

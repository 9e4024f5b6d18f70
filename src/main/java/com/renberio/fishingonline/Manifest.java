/*
 * Holds the custom broadcast permission name as a constant for code to reference.
 */
package com.renberio.fishingonline;

public final class Manifest {
    public static final class permission {
        public static final String PAYMENT_BROADCAST_PERMISSION =
                "com.renberio.fishingonline.PAYMENT_BROADCAST_PERMISSION";
    }
}

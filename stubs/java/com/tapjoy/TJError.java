/*
 * Stand-in for the Tapjoy SDK (offerwall service, not served by any registry): only the members
 * the app calls; no Tapjoy server is reached.
 */
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

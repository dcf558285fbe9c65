/*
 * Stand-in for the Tapjoy SDK (offerwall service, not served by any registry): only the members
 * the app calls; no Tapjoy server is reached.
 */
package com.tapjoy;

public interface TJActionRequest {
}

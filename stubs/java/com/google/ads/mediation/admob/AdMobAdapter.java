/*
 * Stand-in for the AdMob client (ad service, not reachable from here): only the members the app
 * calls. Ads are a plain dialog.
 */
package com.google.ads.mediation.admob;

/** Names the AdMob network for AdRequest.Builder.addNetworkExtrasBundle. */
public class AdMobAdapter {
}

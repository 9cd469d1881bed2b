/*
 * Stand-in for Google Play services, which cannot be had here. Written from the app's calls only:
 * the services are always available.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

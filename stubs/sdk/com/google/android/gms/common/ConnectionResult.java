// Stand-in for Google Play services' ConnectionResult (play-services-base, not served here for
// GCM), written from PushService: only the SUCCESS code is used.
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
}

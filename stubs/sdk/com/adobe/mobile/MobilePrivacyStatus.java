// Stand-in for the Adobe Mobile SDK's privacy status (the served jar may not be used), written
// from AnalyticsEventHandler.
package com.adobe.mobile;

public enum MobilePrivacyStatus
{
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}

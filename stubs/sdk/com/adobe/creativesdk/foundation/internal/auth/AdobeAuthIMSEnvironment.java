// Stand-in for the Adobe Creative SDK's identity-service environments (the Creative SDK is not
// served by any registry), written from MainApplication. The sign-in stand-in behaves the same in
// both.
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment
{
    AdobeAuthIMSEnvironmentProductionUS,
    AdobeAuthIMSEnvironmentStageUS
}

// Stand-in for the New Relic agent's TraceFieldInterface (android-agent, not served by any
// registry), written from placeholder/SdcardBrowserFragment, which implements it with no members.
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface
{
}

// Stand-in for the New Relic Android agent's start-up builder (android-agent, not served by any
// registry), written from MainApplication. The builder keeps its settings and start() marks the
// agent started; nothing is measured or sent.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic
{
    private static volatile boolean _started;

    private final String _applicationToken;
    private String _applicationVersion;
    private boolean _interactionTracing = true;
    private boolean _loggingEnabled = true;

    private NewRelic(String applicationToken)
    {
        _applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken)
    {
        return new NewRelic(applicationToken);
    }

    public NewRelic withApplicationVersion(String applicationVersion)
    {
        _applicationVersion = applicationVersion;
        return this;
    }

    public NewRelic withInteractionTracing(boolean enabled)
    {
        _interactionTracing = enabled;
        return this;
    }

    public NewRelic withLoggingEnabled(boolean enabled)
    {
        _loggingEnabled = enabled;
        return this;
    }

    public void start(Context context)
    {
        // Only sets the flag; the settings and the context go unused, whereas the New Relic agent
        // starts collecting and reporting data here.
        _started = true;
    }
}

// Stand-in for the New Relic agent's @Instrumented marker (android-agent, not served by any
// registry), written from placeholder/SdcardBrowserFragment. It marks a class as instrumented.
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Instrumented
{
}

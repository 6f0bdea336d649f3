// Stand-in for the New Relic agent's BitmapFactory instrumentation (android-agent, not served by
// any registry), written from image/BitmapFactory: hands on to android.graphics.BitmapFactory.
package com.newrelic.agent.android.instrumentation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapFactoryInstrumentation
{
    private BitmapFactoryInstrumentation()
    {
    }

    public static Bitmap decodeFile(String pathName, BitmapFactory.Options options)
    {
        return BitmapFactory.decodeFile(pathName, options);
    }
}

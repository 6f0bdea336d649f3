// Stand-in for Google Play services' GCM topic subscription (play-services-gcm, not served by any
// registry), written from RegistrationIntentService. Nothing is sent: subscribe() records the
// topic for the token, and getSubscribedTopics() reads the records back.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GcmPubSub
{
    private static GcmPubSub _instance;

    private final Set<String> _topics = new LinkedHashSet<>();

    public static synchronized GcmPubSub getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new GcmPubSub();
        }
        return _instance;
    }

    /**
     * Records the subscription of the registration token to a topic of the form "/topics/name".
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException
    {
        if (registrationToken == null || registrationToken.isEmpty())
        {
            throw new IOException("No registration token");
        }
        if (topic == null || !topic.startsWith("/topics/"))
        {
            throw new IllegalArgumentException("Invalid topic: " + topic);
        }
        // Kept only in memory for any non-empty token; Play services sends the subscription to the
        // GCM server and blocks until it answers.
        _topics.add(topic);
    }

    /**
     * The topics subscribed so far, in the order of their first subscription.
     */
    public synchronized List<String> getSubscribedTopics()
    {
        return new ArrayList<>(_topics);
    }
}

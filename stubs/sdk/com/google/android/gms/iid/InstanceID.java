// Stand-in for Google Play services' instance id (play-services-iid, not served by any registry),
// written from RegistrationIntentService. Each app instance gets a random id, kept in the app's
// private preferences "gcm_instance_id" so it survives restarts; the registration token for a
// sender is "<instance id>:<sender id>". Nothing is sent.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
    private final SharedPreferences _preferences;

    private InstanceID(Context context)
    {
        _preferences = context.getApplicationContext().getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE);
    }

    /**
     * The instance id of the context's app; its state lives in that app's preferences.
     */
    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context);
    }

    /**
     * Returns this app instance's token for the sender (authorizedEntity).
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
        {
            throw new IOException("INVALID_SENDER");
        }
        synchronized (InstanceID.class)
        {
            String id = _preferences.getString("id", null);
            if (id == null)
            {
                id = UUID.randomUUID().toString();
                _preferences.edit().putString("id", id).commit();
            }
            // Built here and never sent or refreshed, unlike Play services, which obtains the
            // token from the GCM server over the network.
            return id + ":" + authorizedEntity;
        }
    }
}

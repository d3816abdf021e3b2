// Stand-in for Google Play services' GoogleCloudMessaging, which no registry serves: a push
// service is not rebuilt. register hands out a fresh registration id, as a new device would get.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}

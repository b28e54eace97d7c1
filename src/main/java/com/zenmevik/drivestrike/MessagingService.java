/*
 * Receives Firebase Cloud Messaging messages and hands each one's data payload to CheckinService.
 * The key/value map is flattened into a URI query and sent as the data of a "handleNotification"
 * service intent.
 */
package com.zenmevik.drivestrike;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    static final String TAG = "DS:MsgSvc";

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "Service created");

        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        StringBuilder dataSb = new StringBuilder();
        // Data is flattened to a query string "k=v&k2=v2" with each key and value encoded, so
        // getQueryParameter gives every pair back as sent.
        for (Map.Entry<String, String> kvp : message.getData().entrySet()) {
            if (dataSb.length() > 0) dataSb.append("&");
            dataSb.append(Uri.encode(kvp.getKey()));
            dataSb.append("=");
            dataSb.append(Uri.encode(kvp.getValue()));
        }

        Uri.Builder builder = new Uri.Builder();
        // encodedQuery stores the text as already escaped, so the values encoded above are not
        // escaped a second time; an empty payload gives an empty query.
        builder.encodedQuery(dataSb.toString());
        Uri uri = builder.build();

        // An explicit intent for CheckinService: the action names the handling and the URI carries
        // the payload.
        Intent intent = new Intent("handleNotification",
                uri,
                this, CheckinService.class);

        startService(intent);

        Log.v(TAG, "Received message: " + dataSb.toString());
    }
}

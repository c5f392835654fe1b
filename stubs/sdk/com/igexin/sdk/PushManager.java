// Stand-in for the Getui push SDK class com.igexin.sdk.PushManager.
// The client id is made once per install and kept in this stand-in's own SharedPreferences file.
// initialize(Context) hands the client id to the app like the SDK does: a broadcast with the action the
// manifest registers receiver.PushReceiver for, extras action=10002 and clientid. Pushes (action=10001,
// byte[] payload) reach the receiver the same way, sent by whoever plays the push server.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    /** the broadcast action of the app's push receiver */
    public static final String ACTION = "com.igexin.sdk.action.bbm";
    private static final int GET_CLIENTID = 10002;
    private static final String PREFS = "getui_stand_in";
    private static final String KEY_CLIENT_ID = "clientid";

    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION);
                intent.setPackage(app.getPackageName());
                intent.putExtra("action", GET_CLIENTID);
                intent.putExtra("clientid", getClientid(app));
                app.sendBroadcast(intent);
            }
        });
    }

    public synchronized String getClientid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        // The SDK gets the id from Getui's servers after initialize and can return null before
        // that; this creates one on the first call, even before initialize.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        return clientId;
    }
}

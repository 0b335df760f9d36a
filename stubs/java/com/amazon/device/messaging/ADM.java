package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push messaging library: the registration id lives in the stand-in's own
 * preferences, and startRegister / startUnregister answer with a registration intent to the app's
 * ADMMessageReceiver.
 */
public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    private static final String PREFS = "com.amazon.device.messaging";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    /**
     * Always true here; the library's ADM answers whether the device supports it.
     */
    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        // A random UUID made here is the id; the library's ADM gets one from its service.
        String id = UUID.randomUUID().toString();
        prefs().edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
    }

    public void startUnregister() {
        String id = getRegistrationId();
        prefs().edit().remove(EXTRA_REGISTRATION_ID).apply();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
    }

    private void send(Intent intent) {
        mContext.sendBroadcast(intent.setPackage(mContext.getPackageName())
                .addCategory(mContext.getPackageName()));
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

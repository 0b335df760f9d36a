package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Stand-in for the sign-in library's initialiser: the stand-in needs no set-up.
 */
public class MAPInit {
    private static final MAPInit INSTANCE = new MAPInit();

    public static MAPInit getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize() {
    }
}

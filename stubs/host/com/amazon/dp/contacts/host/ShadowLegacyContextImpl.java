package com.amazon.dp.contacts.host;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands for Android's rule on implicit service intents (ContextImpl.validateServiceIntent):
 * startService refuses them only for apps that target SDK 21 or later and logs a warning for older
 * ones, such as this app (target SDK 19); Robolectric's ContextImpl refuses them always.
 * robolectric.properties installs it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        } else if (service.getComponent() == null && service.getPackage() == null) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}

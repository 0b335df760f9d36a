/*
 * Connects calendar content to the CMS API. register builds a calendar controller, registers it as
 * the callback for the calendar package URI, and pushes a first app item stamped with the current
 * time. Later update and image-directory calls go to that controller. mCMSController stays null
 * until register runs, so register must come first. There is a single shared instance, so a second
 * register replaces the stored context, callback and controller.
 */
package com.amazon.pim.platform;

import android.content.Context;
import android.net.Uri;

import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.pim.platform.api.CMSControllerInterface;
import com.amazon.pim.platform.api.CMSInterface;
import com.amazon.pim.platform.cms.CalendarCMSController;

import java.io.File;

/**
 * Implementation of the CalendarCMSInterface
 */
public class CalendarCMSHelper implements CMSInterface.Calendar {

    private static final CMSInterface.Calendar sInstance = new CalendarCMSHelper();

    private CMSInterface.Callback mCallback;
    private CMSControllerInterface.Calendar mCMSController;
    private Context mContext;

    public static final CMSInterface.Calendar getInstance() {
        return sInstance;
    }

    @Override
    public void register(Context context, CMSInterface.Callback callback) {
        mContext = context;
        mCallback = callback;
        CMSApi api = CMSApi.instance(context);

        // The callback must implement the calendar-specific callback type, or this cast throws
        // ClassCastException.
        mCMSController = new CalendarCMSController(context, (CMSInterface.Calendar.Callback)callback);

        final String CALENDAR_PACKAGENAME = "com.android.calendar";

        api.registerCallback(Uri.parse(CALENDAR_PACKAGENAME), (com.amazon.kindle.cms.api.Callback)mCMSController);
        // Sends the first app item right away instead of waiting for a caller to call
        // updateCMSAppItem.
        mCMSController.updateCMSAppItem(System.currentTimeMillis());
        // We do not unregister the CMSApp

    }

    @Override
    public void updateCMSAppItem(long currentTimestamp) {
        mCMSController.updateCMSAppItem(currentTimestamp);
    }

    @Override
    public File getSharedImageDirectory() {
        return mCMSController.getSharedImageDirectory();
    }

}

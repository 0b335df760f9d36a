/*
 * Connects the email app to the CMS service through a singleton that keeps its context, callback
 * and controller in fields. register must run first: it stores the context and callback, builds an
 * EmailCMSController, registers it with CMSApi and publishes an initial app item. The other public
 * methods forward to that controller, and most call checkInit first so an early call fails with
 * IllegalStateException.
 */
package com.amazon.pim.platform;

import android.content.Context;
import android.net.Uri;

import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.pim.platform.api.CMSControllerInterface;
import com.amazon.pim.platform.api.CMSInterface;
import com.amazon.pim.platform.cms.EmailCMSController;

import java.util.List;

public class EmailCMSHelper
  implements CMSInterface.Email
{
  private static final CMSInterface.Email sInstance = new EmailCMSHelper();
  private CMSControllerInterface.Email mCMSController;
  private CMSInterface.Callback mCallback;
  private Context mContext;
  
  public static final CMSInterface.Email getInstance()
  {
    return sInstance;
  }
  
  public void addNewAccountSimilarity()
  {
    checkInit();
    this.mCMSController.addNewAccountSimilarity();
  }
  
  /**
   * Returns true or throws. It checks the context and callback, not the controller, and all three
   * are set together in register.
   */
  private boolean checkInit()
  {
    if ((this.mContext == null) || (this.mCallback == null)) {
      throw new IllegalStateException("Need to call CMSHelper.register first");
    }
    return true;
  }
  
  public CMSInterface.Email.CMSItem getCMSItem(long accountId, String accountName, int chipColor, int newMessageCount, boolean shouldBeUpdated)
  {
    checkInit();
    return this.mCMSController.getCMSItem(accountId, accountName, chipColor, newMessageCount, shouldBeUpdated);
  }
  
  public void register(Context context, CMSInterface.Callback callback)
  {
    this.mContext = context;
    this.mCallback = callback;
    CMSApi api = CMSApi.instance(context);
    // The callback is cast to the email-specific callback type, so a callback of any other kind
    // throws ClassCastException here.
    this.mCMSController = new EmailCMSController(context, (CMSInterface.Email.Callback)callback);
    // The controller is registered under the "com.android.email" URI and must also implement the
    // CMS API Callback for this cast to succeed.
    api.registerCallback(Uri.parse("com.android.email"), (com.amazon.kindle.cms.api.Callback)this.mCMSController);
    // An app item stamped with the current time is published right away, so registration alone
    // makes the app show up.
    this.mCMSController.updateCMSAppItem(System.currentTimeMillis());
  }
  
  public void updateCMSAppItem(long timestamp)
  {
    // Unlike the other forwarding methods this one skips checkInit, so it relies on register
    // having already created the controller.
    this.mCMSController.updateCMSAppItem(timestamp);
  }
  
  public void updateCMSSimilarities(List<CMSInterface.Email.CMSItem> list)
  {
    checkInit();
    this.mCMSController.updateCMSSimilarities(list);
  }
}

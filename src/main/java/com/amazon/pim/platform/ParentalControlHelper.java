/*
 * Reports whether this app is blocked by the device policy that lists disabled apps, through a
 * lazily created singleton. The policy manager is built once from the application context. The
 * settings intent is built once when the class loads and is shared by every caller.
 */
package com.amazon.pim.platform;

import android.content.Context;
import android.content.Intent;

import com.amazon.pim.platform.api.ParentalControlInterface;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;

public class ParentalControlHelper
  implements ParentalControlInterface
{
  private static final String CONTACT_PKG = "com.android.contacts";
  private static final Intent PARENTAL_CONTROLS_INTENT;
  private static ParentalControlInterface sInstance;
  private final Context mContext;
  private final AmazonPolicyManager mPolicyManager;
  
  static
  {
    String[] packages = new String[1];
    packages[0] = CONTACT_PKG;
    // Built in the static initializer, so it exists before any instance does and is the same
    // object on every call.
    PARENTAL_CONTROLS_INTENT = Policy.newPolicy("POLICY_AMZN_APPS").getIntentForDeviceAdmin("DISABLED_APPS", packages);
  }
  
  ParentalControlHelper(Context context)
  {
    // Keeping the application context means the singleton does not hold on to whatever context the
    // first caller passed.
    this.mContext = context.getApplicationContext();
    this.mPolicyManager = AmazonPolicyManager.newInstance(this.mContext);
  }
  
  /**
   * Synchronized so that concurrent first calls create a single instance. Later calls ignore their
   * context argument.
   */
  public static synchronized ParentalControlInterface getInstance(Context context)
  {
    if (sInstance == null) {
      sInstance = new ParentalControlHelper(context);
    }
    return sInstance;
  }
  
  public AppParentalControlState getParentalControlState()
  {
    Policy policy = this.mPolicyManager.getPolicy("POLICY_AMZN_APPS");
    if (policy != null)
    {
      PolicyAttribute attribute = policy.getAttribute("DISABLED_APPS");
      // BLOCKED only when the policy and its attribute both exist and the attribute lists this
      // app's own package name. Every other case, including a missing policy, counts as UNBLOCKED.
      if ((attribute != null) && (attribute.contains(this.mContext.getPackageName()))) {
        return AppParentalControlState.BLOCKED;
      }
    }
    return AppParentalControlState.UNBLOCKED;
  }
  
  public AppParentalControlState getParentalControlState(Intent intent)
  {
    // The intent is ignored; the state is always read from the current policy.
    return getParentalControlState();
  }
  
  public Intent getParentalControlsSettingsIntent()
  {
    return PARENTAL_CONTROLS_INTENT;
  }
}

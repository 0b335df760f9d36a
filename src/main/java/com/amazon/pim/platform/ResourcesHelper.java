/*
 * Applies a typeface chosen by a TypefaceType to a Paint or a TextView through a stateless
 * singleton. Both setters share one lookup and do nothing for a null target or a null result.
 */
package com.amazon.pim.platform;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import com.amazon.pim.platform.api.ResourcesInterface;

public class ResourcesHelper
  implements ResourcesInterface
{
  private static final ResourcesInterface sInstance = new ResourcesHelper();
  
  public static final ResourcesInterface getInstance()
  {
    return sInstance;
  }
  
  private Typeface getTypeface(ResourcesInterface.TypefaceType type)
  {
    Typeface typeface;
    // Switching on a null type throws NullPointerException. Normal, Light and Bold all map to
    // Typeface.DEFAULT, and any other constant maps to null.
    switch (type)
    {
    case Normal:
      typeface = Typeface.DEFAULT;
      break;
    case Light:
      typeface = Typeface.DEFAULT;
      break;
    case Bold:
      typeface = Typeface.DEFAULT;
      break;
    default:
      typeface = null;
      break;
    }
    return typeface;
  }
  
  public void setTypeface(Paint paint, ResourcesInterface.TypefaceType type)
  {
    if (paint != null)
    {
      Typeface typeface = getTypeface(type);
      // A null typeface leaves the paint's current typeface unchanged instead of clearing it.
      if (typeface != null) {
        paint.setTypeface(typeface);
      }
    }
  }
  
  public void setTypeface(TextView view, ResourcesInterface.TypefaceType type)
  {
    if (view != null)
    {
      Typeface typeface = getTypeface(type);
      if (typeface != null) {
        view.setTypeface(typeface);
      }
    }
  }
}

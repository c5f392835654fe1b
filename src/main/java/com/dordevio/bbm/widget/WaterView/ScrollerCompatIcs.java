/*
 * Returns a Scroller's current velocity through the API 14 getCurrVelocity call.
 */
package com.dordevio.bbm.widget.WaterView;

import android.annotation.TargetApi;
import android.widget.Scroller;

class ScrollerCompatIcs {
  @TargetApi(14)
  public static float getCurrVelocity(Scroller scroller) {
    return scroller.getCurrVelocity();
  }
}

/*
 * Base receiver providing one static filter for the wall reset broadcast, matching one category
 * and one action. Subclasses supply onReceive and register with getApiFilter.
 */
package com.sytanor.android.user;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class WallResetReceiver extends BroadcastReceiver {

   final static private IntentFilter wallResetFilter = new IntentFilter();
   static {
      wallResetFilter.addCategory("com.sytanor.android.category.WALL_RESET");
      wallResetFilter.addAction("com.sytanor.android.action.WALL_RESET");
   }

   public static IntentFilter getApiFilter() {
      return wallResetFilter;
   }

}

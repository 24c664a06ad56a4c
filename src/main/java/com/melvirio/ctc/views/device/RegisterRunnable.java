/*
 * Stores the chosen device's toString under its type key through PreferenceUtils, then reruns
 * checkDevice on the activity.
 */
package com.melvirio.ctc.views.device;

import app.common.util.PreferenceUtils;

public final class RegisterRunnable implements Runnable {
   @Override
   public final void run() {
      PreferenceUtils.saveString(this.listener.activity, this.listener.selected.element.deviceType.typeKey, this.listener.selected.element.toString());
      this.listener.activity.checkDevice();
   }

   public RegisterRunnable(RegisterClickListener listener) {
         this.listener = listener;

   }

   public final RegisterClickListener listener;
}

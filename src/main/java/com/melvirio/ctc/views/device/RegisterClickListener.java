/*
 * Handles the confirm button of the registration dialog by posting a RegisterRunnable to the main
 * looper. It keeps the activity and the shared ObjectRef, so the runnable reads the device chosen
 * in onDevicesFound.
 */
package com.melvirio.ctc.views.device;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import app.device.register.ui.DeviceInfo;

import kotlin.jvm.internal.Ref;

public final class RegisterClickListener implements DialogInterface.OnClickListener {
   public RegisterClickListener(DeviceConnectActivity activity, Ref.ObjectRef<DeviceInfo> selected) {
         this.activity = activity;
         this.selected = selected;

   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      (new Handler(Looper.getMainLooper())).post(new RegisterRunnable(this));
   }

   public final DeviceConnectActivity activity;
   public final Ref.ObjectRef<DeviceInfo> selected;
}

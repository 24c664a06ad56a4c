/*
 * Handles clicks on the device popup's two controls, picking the behaviour by the index given at
 * construction. Index 0 closes the activity. Index 1 acts on the action button according to the
 * ConnectStatus that updatePopup stored in the clicked view's tag. The activity is held as an
 * Object and cast to DeviceConnectActivity on each use.
 */
package com.melvirio.ctc.views.device;

import android.view.View;
import android.widget.Toast;

import app.device.register.ui.DeviceInfo;

import kotlin.jvm.internal.Intrinsics;

public final class ButtonClickListener implements View.OnClickListener {
   public ButtonClickListener(int index, Object activity) {
         this.index = index;
         this.activity = activity;

   }

   @Override
   public final void onClick(View it) {
         switch (this.index) {
            case 0:
               ((DeviceConnectActivity)this.activity).finish();
               break;
            case 1:
               DeviceConnectActivity.ScanState scanning = DeviceConnectActivity.ScanState.BLE_SCAN;

               Intrinsics.checkNotNullExpressionValue(it, "it");
               // The tag is the status last passed to updatePopup. For example, with tag
               // DEVICE_NO_REGISTER and scanState NONE, a click starts a general scan with
               // argument 5; while scanState is BLE_SCAN, only a toast appears.
               if (it.getTag() == DeviceConnectActivity.ConnectStatus.DEVICE_NO_REGISTER) {
                  if (((DeviceConnectActivity)this.activity).scanState != scanning) {
                     ((DeviceConnectActivity)this.activity).bleHelper.scanForDevices((DeviceConnectActivity)this.activity, 5);
                     return;
                  }

                  Toast.makeText((DeviceConnectActivity)this.activity, "스캔중입니다.", Toast.LENGTH_LONG).show();
               } else if (it.getTag() == DeviceConnectActivity.ConnectStatus.DEVICE_CONNECT_USER) {
                  if (((DeviceConnectActivity)this.activity).scanState != scanning) {
                     // For the manual-measure status, the stored device is scanned for again with
                     // argument 240, unless a scan is already running.
                     DeviceInfo selected = ((DeviceConnectActivity)this.activity).connectedDevice;
                     if (selected != null) {
                        ((DeviceConnectActivity)this.activity).bleHelper.scanForDevice(selected, 240);
                     }
                  } else {
                     Toast.makeText((DeviceConnectActivity)this.activity, "스캔중입니다..", Toast.LENGTH_LONG).show();
                  }
               } else {
                  ((DeviceConnectActivity)this.activity).checkDevice();
               }
               break;
            default:
               throw null;
         }
   }

   public final int index;
   public final Object activity;
}

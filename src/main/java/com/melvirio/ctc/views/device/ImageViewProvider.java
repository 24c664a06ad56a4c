/*
 * Lazy initialiser that looks up one of two image views in a DeviceConnectActivity, chosen by the
 * index passed at construction: 0 gives ivDevicePopupClose and 1 gives ivDevicePopupThumb. The
 * activity is held as an Object and cast on each invoke, and the lookup works only after the
 * activity's content view is set.
 */
package com.melvirio.ctc.views.device;

import android.view.View;
import android.widget.ImageView;

import com.melvirio.ctc.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ImageViewProvider extends Lambda<ImageView> implements Function0<ImageView> {
   @Override
   public final ImageView invoke() {
      View view;
      switch(this.index) {
         case 0:
            view = ((DeviceConnectActivity)this.activity).findViewById(R.id.ivDevicePopupClose);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.ivDevicePopupClose)");
            return (ImageView) view;
         case 1:
            view = ((DeviceConnectActivity)this.activity).findViewById(R.id.ivDevicePopupThumb);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.ivDevicePopupThumb)");
            return (ImageView) view;
         default:
            throw null;
      }
   }

   public ImageViewProvider(int index, Object activity) {
      super(0);
      this.index = index;
      this.activity = activity;
   }

   public final int index;
   public final Object activity;
}

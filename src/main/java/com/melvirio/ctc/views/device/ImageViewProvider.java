package com.melvirio.ctc.views.device;

import android.view.View;
import android.widget.ImageView;

import com.melvirio.ctc.R;

import g.p.b.a;
import g.p.c.g_2;
import g.p.c.h_2;

/**
 * Index 0 resolves the close icon and index 1 the thumbnail. Both need the layout already set.
 */
public final class ImageViewProvider extends h_2 implements a<ImageView> {
   @Override
   public final ImageView a() {
      View view;
      switch(this.index) {
         case 0:
            view = ((DeviceConnectActivity)this.activity).findViewById(R.id.ivDevicePopupClose);
            g_2.d(view, "findViewById(R.id.ivDevicePopupClose)");
            return (ImageView) view;
         case 1:
            view = ((DeviceConnectActivity)this.activity).findViewById(R.id.ivDevicePopupThumb);
            g_2.d(view, "findViewById(R.id.ivDevicePopupThumb)");
            return (ImageView) view;
         default:
            // Any other index throws NullPointerException.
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

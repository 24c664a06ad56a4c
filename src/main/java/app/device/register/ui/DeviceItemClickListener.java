/*
 * Forwards a click on a whole row to the listener, passing the device bound to that holder.
 */
package app.device.register.ui;

import android.view.View;

public final class DeviceItemClickListener implements View.OnClickListener {
    public final DeviceViewHolder.DeviceViewHolderListener listener;
    public final DeviceViewHolder holder;

    public DeviceItemClickListener(DeviceViewHolder deviceViewHolder, DeviceViewHolder.DeviceViewHolderListener listener) {
        this.holder = deviceViewHolder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // The device is read when clicked, so a recycled holder reports its latest binding, or
        // null if bind has not run.
        this.listener.onItemClick(this.holder.device);
    }
}

/*
 * Forwards a click on a row's delete button to the listener, passing the device bound to that
 * holder.
 */
package app.device.register.ui;

import android.view.View;

public final class DeviceDeleteClickListener implements View.OnClickListener {
    public final DeviceViewHolder.DeviceViewHolderListener listener;
    public final DeviceViewHolder holder;

    public DeviceDeleteClickListener(DeviceViewHolder deviceViewHolder, DeviceViewHolder.DeviceViewHolderListener listener) {
        this.holder = deviceViewHolder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // holder.device is read at click time, so a reused holder reports the device from its
        // latest bind, or null before any bind.
        this.listener.onDeleteClick(this.holder.device);
    }
}

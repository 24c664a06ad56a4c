/*
 * Feeds the devices list into RecyclerView rows inflated from item_registrable_device, giving each
 * holder the shared listener for row and delete clicks.
 */
package app.device.register.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvirio.ctc.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
    public DeviceViewHolder.DeviceViewHolderListener listener;
    /**
     * Callers change this list directly and must then notify the adapter, as
     * ScanToggleClickListener does after clear.
     */
    public List<DeviceInfo> devices = new ArrayList<>();

    public DeviceListAdapter(DeviceViewHolder.DeviceViewHolderListener listener) {
        super();

        this.listener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_registrable_device, parent, false );
        // The holder fixes its click handlers at creation, so replacing listener later affects
        // only holders created afterwards.
        return new DeviceViewHolder( view, this.listener );
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder deviceHolder, int position) {
        // Every typed row shows its delete button.
        deviceHolder.bind(this.devices.get(position), View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }
}

/*
 * Holds the views of one device row and fills them in bind. The constructor attaches row and
 * delete click handlers once; they read the device field when fired, so rebinding a recycled
 * holder needs no new handlers. Typed devices show their category, typeKey, name and image;
 * untyped ones show only the name.
 */
package app.device.register.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvirio.ctc.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder {
    public TextView infoText1;
    public TextView infoText2;
    public TextView infoText3;
    public ImageView deviceImage;
    public TextView deleteButton;
    /**
     * Set by bind; stays null until the first bind.
     */
    public DeviceInfo device;

    public DeviceViewHolder(View itemView, DeviceViewHolderListener listener) {
        super(itemView);

        this.infoText1 = itemView.findViewById( R.id.tvDeviceInfo01 );
        this.infoText2 = itemView.findViewById( R.id.tvDeviceInfo02 );
        this.infoText3 = itemView.findViewById( R.id.tvDeviceInfo03 );
        this.deviceImage = itemView.findViewById( R.id.ivDevice );
        this.deleteButton = itemView.findViewById(R.id.btnDeviceDelete );

        itemView.setOnClickListener( new DeviceItemClickListener(this, listener) );
        this.deleteButton.setOnClickListener( new DeviceDeleteClickListener( this, listener ) );
    }

    /**
     * deleteButtonVisibility applies only to typed devices; an untyped device always shows the
     * delete button, even when HiddenDeleteDeviceAdapter passes GONE.
     */
    public void bind(DeviceInfo device, int deleteButtonVisibility) {
        this.device = device;

        // Holders are reused, so a device without a type clears the texts and image of the
        // previous binding.
        if ( device.deviceType != null ) {
            this.infoText1.setText( device.deviceType.categoryName );
            // The second line shows the raw typeKey, such as bloodsugar, not a display label.
            this.infoText2.setText( device.deviceType.typeKey );
            this.infoText3.setText( device.deviceName );
            this.deleteButton.setVisibility( deleteButtonVisibility );
            this.deviceImage.setImageResource( device.deviceType.imageRes );
        } else {
            this.infoText1.setText( "" );
            this.infoText2.setText( "" );
            this.infoText3.setText( device.deviceName );
            this.deviceImage.setImageDrawable( null );
            this.deleteButton.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Both callbacks receive the bound device, whose deviceType may be null.
     */
    public interface DeviceViewHolderListener {
        void onItemClick( DeviceInfo device );
        void onDeleteClick( DeviceInfo device );
    }
}

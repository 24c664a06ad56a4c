/*
 * A dialog button listener whose click handler is empty; callers can reuse the single INSTANCE
 * instead of creating new objects.
 */
package app.device.register.ui;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    public CancelDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}

/*
 * A dialog button listener whose click handler is empty; callers can reuse the single INSTANCE
 * instead of creating new objects.
 */
package app.device.register.ui;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    public DismissDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}

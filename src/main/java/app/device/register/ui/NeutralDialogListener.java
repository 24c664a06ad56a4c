/*
 * A dialog button listener whose click handler is empty; callers can reuse the single INSTANCE
 * instead of creating new objects.
 */
package app.device.register.ui;

import android.content.DialogInterface;

public final class NeutralDialogListener implements DialogInterface.OnClickListener {
    public static final NeutralDialogListener INSTANCE = new NeutralDialogListener();

    public NeutralDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}

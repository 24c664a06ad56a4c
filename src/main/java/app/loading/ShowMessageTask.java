/*
 * Runnable that shows an alert dialog with the given message over the loading activity; its only
 * button is wired to ExitClickListener, so pressing it closes the app. It creates and shows a
 * dialog, so it belongs on the UI thread.
 */
package app.loading;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.melvirio.ctc.R;
import com.melvirio.ctc.views.loading.LoadingActivity;

import app.web.common.dialog.DialogShowListener;

public final class ShowMessageTask implements Runnable {
    public final ActivityHolder holder;
    public final String message;

    @Override
    public final void run() {
        LoadingActivity activity = this.holder.activity;
        // R.color.index1 is a resource id, boxed here for DialogShowListener, which gets it
        // together with the dialog.
        Integer color = R.color.index1;

        DialogInterface.OnClickListener listener = new ExitClickListener(this.holder);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                android.R.style.Theme_Material_Light_Dialog_Alert));
        builder.setTitle("");
        builder.setMessage(this.message);
        builder.setPositiveButton("", listener);

        AlertDialog dialog = builder.create();
        // The show listener is attached after create and before show so it fires for this display.
        dialog.setOnShowListener(new DialogShowListener(color, dialog));
        dialog.show();
    }

    public ShowMessageTask(ActivityHolder holder, String message) {
        this.holder = holder;
        this.message = message;
    }
}

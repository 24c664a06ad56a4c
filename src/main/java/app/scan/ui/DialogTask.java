/*
 * Runs one UI action on a shared controller, chosen by an integer code: showing or dismissing a
 * progress dialog, setting an app icon, showing one of several alert dialogs, or starting and
 * clearing an animation. Each created dialog is stored back into the controller's fields, so a
 * later task, such as the one for code 801, acts on the dialog an earlier task made. Because it
 * touches views and dialogs, the task has to run on the main thread. Codes that match no case do
 * nothing.
 */
package app.scan.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;

import app.messages.DecoderThread;

import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity;

import app.strings.DecodedStrings;

/** Performs the dialog, icon or animation action selected by its code. */
public final class DialogTask implements Runnable {
    /**
     * Controller whose context, fragment, views and dialog fields every case reads or replaces.
     */
    public final DialogController host;
    public final int code;
    /**
     * Used only by code 803, as a package name, and by code 939498, as the dialog text.
     */
    public final String message;
    public DialogTask(DialogController host, int code, String message) {
        this.host = host;
        this.code = code;
        this.message = message;
            }
    @Override
    public void run() {
        DialogInterface.OnClickListener listener1;
        DialogInterface.OnClickListener listener2;
        String msg;
        switch(this.code) {
            // Arrow cases do not fall through, so each code runs just its own block.
            case 800 -> {
                this.host.progressDialog = new ProgressDialog(this.host.fragment.getActivity());
                this.host.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.host.progressDialog.setMessage(this.host.context.getString(UiScanActivity.getResourceId
                        (this.host.context,
                        DecoderThread.decode(""),
                        DecodedStrings.decode(""))));
                // A dialog cannot be shown on a finishing activity, so the show is skipped in that
                // case; the dialog cases below repeat this check.
                if (!this.host.fragment.getActivity().isFinishing()) {  if (this.host.progressDialog != null) {
                    this.host.progressDialog.show();
                }  }
                    }
            case 801 -> {
                // Dismisses only a dialog that an earlier task has stored; with none stored this
                // does nothing.
                if(this.host.progressDialog != null) if (!this.host.fragment.getActivity().isFinishing()) {
                    this.host.progressDialog.dismiss();
                    }
                    }
            case 802 -> {
                // The horizontal dialog is built and given its message but is not shown here.
                this.host.progressDialog = new ProgressDialog(this.host.fragment.getActivity());
                this.host.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.host.progressDialog.setMessage(this.host.context.getString(UiScanActivity.getResourceId
                        (this.host.context,
                                DecoderThread.decode(""),
                                DecodedStrings.decode(""))));
                    }
            case 803 -> {
                { try {
                    // If the package cannot be found or its icon fails to load, the exception is
                    // ignored and the icon view keeps its current image.
                    ApplicationInfo appinfo = this.host.context.getPackageManager().getPackageInfo(this.message, 0).applicationInfo;
                    this.host.iconView.setImageDrawable(appinfo.loadIcon(this.host.context.getPackageManager()));
                                } catch (Exception ignored) {  } }
                    }
            case 804 -> {
                String message2 = this.host.context.getString(UiScanActivity.getResourceId
                        (this.host.context,
                                DecodedStrings.decode(""),
                                DecoderThread.decode("")));
                // The two listener codes, 8041 and 8042, are passed to the controller so that it
                // can tell a click on one listener from a click on the other.
                listener1 = DialogController.createListener(this.host, 8041);
                listener2 = DialogController.createListener(this.host, 8042);
                this.host.dialog = DialogController.createDialog(this.host, this.host.fragment.getActivity(), DecodedStrings.decode(""), message2, listener1, listener2);
                if (!this.host.fragment.getActivity().isFinishing()) {  if (this.host.dialog != null) {
                    this.host.dialog.show();
                }  }
                    }
            case 939498 -> {
                listener1 = DialogController.createListener(this.host, 939498);
                // Passing null as the second listener gives this dialog only one handler, unlike
                // codes 804 and 961.
                this.host.alertDialog = DialogController.createDialog(this.host, this.host.fragment.getActivity(), DecoderThread.decode(""), this.message, listener1, null);
                if (!this.host.fragment.getActivity().isFinishing()) {  if (this.host.alertDialog != null) {
                    this.host.alertDialog.show();  }  }
                    }
                    case 95 -> {
                String message2 = this.host.context.getString(UiScanActivity.getResourceId
                        (this.host.context,
                                DecodedStrings.decode(""), DecoderThread.decode("")));
                listener1 = DialogController.createListener(this.host, 95);
                this.host.alertDialog = DialogController.createDialog(this.host, this.host.fragment.getActivity(), DecodedStrings.decode(""), message2, listener1, null);
                if(!this.host.fragment.getActivity().isFinishing()) { if(this.host.alertDialog != null) {
                    this.host.alertDialog.show();
                }  }
                    }
            case 9002 -> {
                // Both animation cases check the view for null, so they do nothing when the
                // controller has no animation view.
                if (this.host.animationView != null) {
                this.host.animationView.setAnimation
                        (AnimationFactory.create(this.host.fragment));
                }
                    }
            case 961 -> {
                msg = this.host.context.getString(UiScanActivity.getResourceId
                        (this.host.context,
                                DecoderThread.decode(""),
                                DecodedStrings.decode("")));
                listener1 = DialogController.createListener(this.host, 961);
                // As in code 804, two listener codes, 961 and 962, are paired with one dialog; 961
                // is also the code that opened this dialog.
                listener2 = DialogController.createListener(this.host, 962);
                this.host.alertDialog = DialogController.createDialog(this.host, this.host.fragment.getActivity(), DecoderThread.decode(""), msg, listener1, listener2);
                if (!this.host.fragment.getActivity().isFinishing()) {  if (this.host.alertDialog != null) {
                    this.host.alertDialog.show();  }  }
                    }
            case 9001 -> {
                if (this.host.animationView != null) {
                this.host.animationView.clearAnimation();
                }
                    }
        }
    }
}

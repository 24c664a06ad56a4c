/*
 * Handles a button press in one of the scan dialogs. The action code fixed at construction selects
 * the branch, and the pressed button index is not read. Each branch dismisses the controller's
 * dialog or infoDialog if one exists, then sets a result code on the host activity, finishes it,
 * records a status, or resumes scanning. Unknown codes do nothing.
 */
package app.scan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.logging.core.debug.Logger;

import com.solrelia.smartmedic.core.Constants;

import lib.text.codec.DecodedStrings;

public final class ScanDialogListener implements DialogInterface.OnClickListener {
    public final DialogController owner;
    public final int action;

    public ScanDialogListener(DialogController controller, int action) {
        this.owner = controller;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int actionType = this.action;
        // Code 95 sets RT_YES and status 1 and leaves the activity open.
        if (actionType == 95) {
            AlertDialog dc = this.owner.dialog;
            if (dc != null) {
                dc.dismiss();
            }
            this.owner.fragment.getActivity().setResult(Constants.RT_YES);
            this.owner.status = 1;
        } else if (actionType == 961) {
            AlertDialog dc = this.owner.dialog;
            if (dc != null) {
                dc.dismiss();
            }
            this.owner.fragment.getActivity().setResult(Constants.RT_YES_OR_NO);
            this.owner.fragment.getActivity().finish();
            this.owner.status = 2;
        } else if (actionType == 962) {
            AlertDialog dc = this.owner.dialog;
            if (dc != null) {
                dc.dismiss();
            }
            this.owner.fragment.getActivity().setResult(Constants.RT_YES_OR_NO);
            this.owner.status = 1;
        } else if (actionType == 8041) {
            AlertDialog dc = this.owner.infoDialog;
            if (dc != null) {
                dc.dismiss();
            }
            DialogController controller = this.owner;
            if (controller.scanner != null) {
                Logger.log(controller.fragment.tag, DecodedStrings.decodeType(""));
                this.owner.scanner.cancelScan();
            }
            this.owner.fragment.task.cancel(true);
            this.owner.fragment.getActivity().setResult(Constants.SCAN_STOP);
            this.owner.fragment.getActivity().finish();
        } else if (actionType == 8042) {
            AlertDialog dc = this.owner.infoDialog;
            if (dc != null) {
                dc.dismiss();
            }
            new ScanResumeThread(this.owner).start();
        } else if (actionType == 939498) {
            AlertDialog dc = this.owner.dialog;
            if (dc != null) {
                dc.dismiss();
            }
            this.owner.fragment.getActivity().setResult(Constants.RT_EXIT_APP);
            this.owner.fragment.getActivity().finish();
        }
    }
}

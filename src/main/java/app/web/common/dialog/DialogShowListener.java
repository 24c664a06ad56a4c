package app.web.common.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Tints the dialog's buttons once it shows. The colours are colour resource ids; a null colour
 * leaves its button as the theme draws it. With one colour, both buttons take it.
 */
public class DialogShowListener implements DialogInterface.OnShowListener {

    public final Integer positiveColor;
    public final Integer negativeColor;
    public final AlertDialog dialog;

    public DialogShowListener(Integer color, AlertDialog dialog) {
        this(color, color, dialog);
    }

    public DialogShowListener(Integer positiveColor, Integer negativeColor, AlertDialog dialog) {
        this.positiveColor = positiveColor;
        this.negativeColor = negativeColor;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        tint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveColor);
        tint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeColor);
    }

    private void tint(Button button, Integer color) {
        if (button != null && color != null) {
            button.setTextColor(dialog.getContext().getColor(color));
        }
    }
}

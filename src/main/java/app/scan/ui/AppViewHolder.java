/*
 * Holds the label, detail text and check box views of one row in the app list.
 */
package app.scan.ui;

import android.widget.CheckBox;
import android.widget.TextView;

public final class AppViewHolder {
    public TextView label;
    public TextView detail;
    public CheckBox checkBox;

    public AppViewHolder(AppListAdapter adapter) {
    }
}

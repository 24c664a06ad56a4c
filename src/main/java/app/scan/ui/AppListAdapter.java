/*
 * Backs a list view with the fragment's apps list, where each entry is a map of string fields.
 * getView inflates a row only when no recycled view is given, caches the two text views and the
 * check box in an AppViewHolder stored as the view's tag, then binds the entry's fields. Toggling
 * the box writes back into the same map, so the selection lives in the data, not in the view.
 */
package app.scan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.messages.StringTriple;

import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity;

import lib.text.codec.DecodedStrings;

import java.util.Map;

/** One row per app found: its name, what was found and the box that selects it for removal. */
public final class AppListAdapter extends BaseAdapter {
    public final AppListFragment fragment;

    public AppListAdapter(AppListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // Reads the fragment's list on every call, so that list must not be null while the adapter
        // is attached.
        return fragment.apps.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes; BaseAdapter reports the ids as
        // not stable.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AppViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(fragment.context).inflate(UiScanActivity.getResourceId(fragment.context, StringTriple.decode(""), DecodedStrings.decodeType("")), parent, false);
            holder = new AppViewHolder(this);
            holder.label = (TextView) view.findViewById(UiScanActivity.getResourceId(fragment.context, StringTriple.decode(""), DecodedStrings.decodeType("")));
            holder.detail = (TextView) view.findViewById(UiScanActivity.getResourceId(fragment.context, StringTriple.decode(""), DecodedStrings.decodeType("")));
            holder.checkBox = (CheckBox) view.findViewById(UiScanActivity.getResourceId(fragment.context, StringTriple.decode(""), DecodedStrings.decodeType("")));
            view.setTag(holder);
        } else {
            holder = (AppViewHolder) view.getTag();
        }
        final Map app = (Map) fragment.apps.get(position);
        holder.label.setText((String) app.get(StringTriple.decode("")));
        holder.detail.setText((String) app.get(DecodedStrings.decodeType("")));
        // Cleared before setChecked because a recycled view still carries the previous row's
        // listener, which would otherwise write this row's state into the previous row's map.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked("".equals(app.get(DecodedStrings.decodeAction(""))));
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> app.put(DecodedStrings.decodeAction(""), checked ? "" : StringTriple.decode("")));
        return view;
    }
}

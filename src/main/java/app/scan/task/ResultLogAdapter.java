/*
 * Fills the rows of a result log in ResultLogActivity from a list of per-item maps. Each view is
 * found by a resource name and type resolved at runtime through DecoderThread.decode and
 * Logger.unpack, and map keys come from the same calls. A row shows an installed app's icon, a
 * numbered label, a state icon and message chosen from a status value, and a package text. Each
 * row's selection button holds its position in its tag, and SelectionClickListener flips a
 * selection value inside that row's map, so selection survives view recycling because it lives in
 * the data, not the views.
 */
package app.scan.task;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;

import app.codec.Logger;
import app.messages.CommonUtil;
import app.messages.DecoderThread;
import app.messages.ToastUtils;
import support.strings.DecodedStrings;

import java.util.List;
import java.util.Map;

public final class ResultLogAdapter extends ArrayAdapter {
    public final ResultLogActivity activity;
    public Context context;
    public LayoutInflater inflater;
    /**
     * Kept as given rather than copied; getView and the click listener write into these same maps.
     */
    public List items;
    public int layoutResId;

    @Override
    public final Object getItem(int item) {
        return items.get(item);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; only a fresh row is inflated, and it is not attached to
        // the parent.
        if(view == null)
            view = inflater.inflate(layoutResId, viewGroup, false);
        Map map = (Map)items.get(i);
        // Any failure while filling the display views is printed and skipped, so the row is still
        // returned and its selection button is still set up below.
        try {
            String defType = DecoderThread.decode("");
            String resName = Logger.unpack("");
            // Ids come from getIdentifier with the activity's package; if a name does not resolve,
            // the later use of that view fails, and the outer catch leaves the rest of the row
            // unfilled.
            ImageView icon = (ImageView) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName()));
            String packageName = (String) map.get(DecoderThread.decode(""));
            // A package that is not installed, or any other lookup error, leaves the icon empty
            // instead of failing the row.
            try {
                icon.setImageDrawable(activity.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.loadIcon(activity.getApplicationContext().getPackageManager()));
            } catch (Exception e) {
                icon.setImageDrawable(null);
            }
            // The label starts with the 1-based position, since i + 1 is added before the text is
            // joined: item 4 shows as 5, followed by a separator and a value from the map.
            defType = Logger.unpack("");
            resName = DecoderThread.decode("");
            ((TextView) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName())))
                    .setText(i + 1 + Logger.unpack("") + (String) map.get(DecoderThread.decode("")));
            String status = (String) map.get(Logger.unpack(""));
            // Debug output appears only while ToastUtils.logEnabled is set.
            if (ToastUtils.logEnabled) {
                Log.d("", (new StringBuilder()).insert(0, DecoderThread.decode("")).append(status).toString());
            }
            defType = Logger.unpack("");
            resName = DecoderThread.decode("");
            ImageView stateIcon = (ImageView) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName()));
            // The status value decides between two state icons and messages.
            if ("".equals(status)) {
                stateIcon.setBackgroundDrawable(ResultLogActivity.loadDrawable(getClass(), Logger.unpack("")));
                defType = DecoderThread.decode("");
                resName = Logger.unpack("");
                TextView stateText = (TextView) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName()));
                // detail is used without a null check, so in this branch the map must hold a
                // string under this key; otherwise the call throws and the outer catch ends the
                // row.
                String detail = (String) map.get(DecoderThread.decode(""));
                // When this test fails the message view is left untouched, so a recycled row keeps
                // the text it had before.
                if (!detail.equals("")) {
                    if (ToastUtils.logEnabled) {
                        Log.d("", (new StringBuilder()).insert(0, Logger.unpack("")).append(detail).toString());
                    }
                    String parsedName = CommonUtil.parseName(detail);
                    StringBuilder builder = new StringBuilder();
                    defType = DecoderThread.decode("");
                    resName = Logger.unpack("");
                    // The message is a string resource looked up by name, followed by
                    // CommonUtil.parseName's result for detail.
                    String stateMessage = builder.insert(0,
                            activity.getString(activity.getResources().getIdentifier(resName, defType, activity.getPackageName())))
                            .append(parsedName).toString();
                    stateText.setText(stateMessage);
                }
            } else {
                stateIcon.setBackgroundDrawable(ResultLogActivity.loadDrawable(getClass(), DecoderThread.decode("")));
                defType = Logger.unpack("");
                resName = DecoderThread.decode("");
                TextView stateText = (TextView) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName()));
                defType = Logger.unpack("");
                resName = DecoderThread.decode("");
                // In this branch the message is a single string resource with nothing added.
                String stateMessage = activity.getString(activity.getResources().getIdentifier(resName, defType, activity.getPackageName()));
                stateText.setText(stateMessage);
            }
            // The package text is a prefix plus the package name, with one substring of the result
            // replaced by another.
            defType = Logger.unpack("");
            resName = DecoderThread.decode("");
            ((TextView) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName())))
                    .setText((new StringBuilder()).insert(0, Logger.unpack("")).append(packageName)
                    .toString().replace(DecoderThread.decode(""), Logger.unpack("")));
       } catch(Exception exception){
                exception.printStackTrace();
        }
        // Set up outside the try, so selection works even when display filling failed.
        String defType = DecoderThread.decode("");
        String resName = Logger.unpack("");
        ImageButton button = (ImageButton) view.findViewById(activity.getResources().getIdentifier(resName, defType, activity.getPackageName()));
        button.setTag(Integer.valueOf(i));
        button.setOnClickListener(new SelectionClickListener());
        // When the value checked here is missing, a default is stored before the selection state
        // is read.
        if (map.get(DecoderThread.decode("")) == null)
            map.put(Logger.unpack(""), DecoderThread.decode(""));
        // The button's selected look mirrors the value stored in the item map.
        button.setSelected(((String) map.get(Logger.unpack(""))).equals(""));
        return view;
    }
    /**
     * Reads the row position from the button tag, switches the stored selection value to its other
     * option and then refreshes the button from the map, so the view and data stay in step.
     */
    class SelectionClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Map map = getItemMap((Integer) view.getTag());
            boolean selected = ((String) map.get(DecodedStrings.textKey(""))).equals("");
            String value;
            if (!selected)
                value = "";
            else
                value = DecodedStrings.textKey("");
            map.put(DecodedStrings.selectedKey(""), value);
            ((ImageButton) view).setSelected(((String) map.get(DecodedStrings.selectedKey(""))).equals(""));
        }

    }
    /**
     * The position must lie within items, and each element is assumed to be a Map.
     */
    public Map getItemMap(int item){
        return (Map)items.get(item);
    }
    public ResultLogAdapter(ResultLogActivity activity, Context context, int resource, List objects) {
        // The list is not handed to ArrayAdapter; getCount and getItem read items directly, so
        // ArrayAdapter's own add or remove calls would not change what is shown.
        super(context, resource);
        this.activity = activity;
        this.context = context;
        // The service name is resolved at runtime and the result is cast to LayoutInflater
        // unchecked.
        inflater = (LayoutInflater)context.getSystemService(DecoderThread.decode(""));
        items = objects;
        layoutResId = resource;
    }


}

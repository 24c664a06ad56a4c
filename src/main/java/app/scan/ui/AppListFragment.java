/*
 * Lists the packages recorded in the package database and lets the user pick some to act on.
 * onCreate loads every database entry, passes the list to removeUninstalled, and keeps the result
 * as apps. The delete button collects the flagged entry maps into selectedItems and starts one
 * activity for each, using the entry's index as the request code. When the request code of the
 * last one returns, onActivityResult asks PackageManager about every entry and drops the missing
 * ones from the database. It then counts the installed and removed entries and asks UiScanActivity
 * to show page 9003.
 */
package app.scan.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.core.debug.Logger;
import app.messages.PackageDatabase;
import app.messages.StringTriple;

import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity;
import com.solrelia.smartmedic.core.Constants;

import lib.text.codec.DecodedStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class AppListFragment extends Fragment {

    /**
     * Entry maps chosen on the last delete tap. Its size also decides which request code starts
     * the evaluation in onActivityResult.
     */
    public ArrayList selectedItems;
    /**
     * Application context set in onCreate, used for resource lookups, the database and
     * PackageManager.
     */
    public Context context;
    public final String tag = AppListFragment.class.getSimpleName();
    /**
     * Entry maps from the database. Each map holds a package name, the value passed to
     * deletePackage and a selection flag, each under its own decoded key.
     */
    public ArrayList apps;
    public PackageDatabase database;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(this.tag, new StringBuilder().insert(0, StringTriple.decode("")).append(requestCode).toString());
        // Only evaluate once the last started request has returned.
        if (this.selectedItems == null || this.selectedItems.size() <= 0 || requestCode != this.selectedItems.size() - 1) return;
        // If apps is empty the loop is skipped, threatCount stays 0 and removed also comes out as
        // 0.
        ArrayList threats = this.apps;
        int threatCount = 0;
        if (this.apps.size() >= 1) {
            PackageManager pm = this.context.getPackageManager();
            for (int i = 0; i < threats.size(); ++i) {
                Map app = (Map)threats.get(i);
                String pkg = (String)app.get(StringTriple.decode(""));
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so the catch branch deletes that entry's database row. The entry stays in apps.
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
                    if (packageInfo != null) {
                        ++threatCount;
                    }
                } catch (Exception e) {
                    String hash = (String)app.get(DecodedStrings.decodeType(""));
                    this.database.deletePackage(hash);
                }
            }
        } else {
            threatCount = 0;
        }
        // Entries that were not found count as removed. For example, with 5 entries of which 3 are
        // still installed, removed is 2, so variant 2 is shown.
        int removed = this.apps.size() - threatCount;

        Logger.log(this.tag, new StringBuilder().insert(0, DecodedStrings.decodeType(""))
                .append(this.selectedItems.size()).toString());
        Logger.log(this.tag, new StringBuilder().insert(0, StringTriple.decode(""))
                .append(threatCount).toString());
        Logger.log(this.tag, new StringBuilder().insert(0, DecodedStrings.decodeType(""))
                .append(removed).toString());

        if (removed > 0) {
            ((UiScanActivity)this.getActivity()).showPage(9003, 2, new int[]{0, threatCount, removed});
        } else {
            ((UiScanActivity)this.getActivity()).showPage(9003, 1, new int[]{0, threatCount, removed});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every layout and view id is found by resource name at runtime through getResourceId, not
        // through generated R constants.
        View view = inflater.inflate(UiScanActivity.getResourceId(this.context, StringTriple.decode(""), DecodedStrings.decodeType("")), container, false);
        TextView headerText = (TextView)view.findViewById(UiScanActivity.getResourceId(this.context, StringTriple.decode(""), DecodedStrings.decodeType("")));
        ListView listView = (ListView)view.findViewById(UiScanActivity.getResourceId(this.context, StringTriple.decode(""), DecodedStrings.decodeType("")));
        LinearLayout deleteButton = (LinearLayout)view.findViewById(UiScanActivity.getResourceId(this.context, StringTriple.decode(""), DecodedStrings.decodeType("")));
        CheckBox selectAllBox = (CheckBox)view.findViewById(UiScanActivity.getResourceId(this.context, StringTriple.decode(""), DecodedStrings.decodeType("")));

        // The header string resource is formatted with the entry count and then parsed as HTML.
        String headerFormat = this.context.getString(UiScanActivity.getResourceId(this.context, StringTriple.decode(""), DecodedStrings.decodeType("")), Integer.valueOf(this.apps.size()));
        // From Android N the single-argument Html.fromHtml is deprecated, so the mode flag is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            headerText.setText(Html.fromHtml(headerFormat, Html.FROM_HTML_MODE_LEGACY));
        } else {
            headerText.setText(Html.fromHtml(headerFormat));
        }

        AppListAdapter adapter = new AppListAdapter(this);
        listView.setAdapter(adapter);
        // Select-all writes the same flag value into every entry map. Checked writes an empty
        // string, unchecked writes a decoded value. notifyDataSetChanged then redraws the rows.
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                if (adapter.fragment.apps.size() >= 1) {
                    Iterator it = adapter.fragment.apps.iterator();
                    while (it.hasNext()) {
                        Map app = (Map)it.next();
                        app.put(StringTriple.decode(""), checked ? "" : StringTriple.decode(""));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ((UiScanActivity)this.getActivity()).backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListFragment.this.getActivity().setResult(Constants.EXIST_VIRUS_CASE2);
                AppListFragment.this.getActivity().finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppListFragment.this.apps.size() < 1) {
                    return;
                }
                // Cleared first so that repeated taps do not pile up duplicate entries, since the
                // list size also decides the final request code.
                AppListFragment.this.selectedItems.clear();
                Iterator iterator = AppListFragment.this.apps.iterator();
                while (iterator.hasNext()) {
                    Map app = (Map)iterator.next();
                    String action = (String)app.get(DecodedStrings.decodeAction(""));
                    // Entries whose flag under this key is an empty string are selected.
                    if (action.equals("")) {
                        AppListFragment.this.selectedItems.add(app);
                    }
                }
                if (AppListFragment.this.selectedItems.size() > 0) {
                    for (int i = 0; i < AppListFragment.this.selectedItems.size(); ++i) {
                        String appName = (String)((Map)AppListFragment.this.selectedItems.get(i)).get(StringTriple.decode(""));
                        Intent intent = new Intent(DecodedStrings.decodeAction(""));
                        intent.setData(Uri.parse(new StringBuilder().insert(0, StringTriple.decode("")).append(appName).toString()));
                        // Request codes run 0 to size−1. With 3 selected entries the codes are 0,
                        // 1 and 2, and onActivityResult evaluates only when code 2 comes back.
                        AppListFragment.this.startActivityForResult(intent, i);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.getActivity().getApplicationContext();
        // Opens the database at version 1, passing null for the third argument.
        this.database = PackageDatabase.getInstance(this.context, StringTriple.decode(""), null, 1);
        PackageManager pm = this.context.getPackageManager();
        PackageDatabase db = this.database;
        ArrayList list = db.getAllEntries();
        // removeUninstalled is given the PackageManager and the freshly read list before that list
        // becomes apps.
        db.removeUninstalled(pm, list);
        this.apps = list;
        this.selectedItems = new ArrayList();
        Logger.log(this.tag, new StringBuilder().insert(0, DecodedStrings.decodeType("")).append(this.apps.size()).toString());
    }
}

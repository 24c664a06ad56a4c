/*
 * Shows one of three scan result pages, chosen by the position and counts passed in the fragment
 * arguments. position indexes the title array, the icon name in labels and the mode text. It also
 * decides whether the list layout or the parallel layout is visible. Tapping the count layout or
 * the activity's back button calls finishWithResult, which maps position 0, 1 or 2 to EMPTY_VIRUS,
 * EXIST_VIRUS_CASE1 or EXIST_VIRUS_CASE2 and finishes the host activity.
 */
package app.scan.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.core.debug.Logger;
import app.messages.DecoderThread;

import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity;
import com.solrelia.smartmedic.core.Constants;

import lib.text.codec.DecodedStrings;

public final class ScanResultFragment extends Fragment {
    /**
     * Read from the arguments. Positions 0 and 1 show counts[0] or counts[1], and position 2 shows
     * counts[1] and counts[2]. It stays null without arguments, and onCreateView then fails when
     * it reads it.
     */
    public int[] counts;
    public final String tag = AppListFragment.class.getSimpleName();
    /**
     * Defaults to 0 when no arguments are given. It must stay within 0 to 2 because it indexes
     * labels and the string arrays.
     */
    public int position = 0;
    /**
     * Icon resource names, indexed by position in onCreateView.
     */
    public String[] labels = {DecoderThread.decode(""), DecodedStrings.decodeType(""), DecoderThread.decode("")};

    // Finishes the host activity with the result code that belongs to the shown page.
    public static void finishWithResult(ScanResultFragment fragment) {
        // For a position outside 0 to 2 no branch runs and the activity stays open.
        int viewIndex = fragment.position;
        int result;
        Activity toFinish;
        if (viewIndex == 0) {
            toFinish = fragment.getActivity();
            result = Constants.EMPTY_VIRUS;
            toFinish.setResult(result);
            fragment.getActivity().finish();
        } else if (viewIndex == 1) {
            result = Constants.EXIST_VIRUS_CASE1;
            toFinish = fragment.getActivity();
            toFinish.setResult(result);
            fragment.getActivity().finish();
        } else if (viewIndex == 2) {
            result = Constants.EXIST_VIRUS_CASE2;
            toFinish = fragment.getActivity();
            toFinish.setResult(result);
            fragment.getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found by resource name through getResourceId, using the container's context.
        View view = inflater.inflate(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")), container, false);
        ImageView iconView = (ImageView)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        TextView titleView = (TextView)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        // The title array must have an entry for each position the fragment is given.
        String[] titles = this.loadStringArray(container.getContext(), DecodedStrings.decodeType(""));
        titleView.setText(titles[this.position]);
        iconView.setImageResource(UiScanActivity.getResourceId(container.getContext(), DecoderThread.decode(""), labels[this.position]));
        LinearLayout countLayout = (LinearLayout)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        LinearLayout listLayout = (LinearLayout)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        LinearLayout parallelLayout = (LinearLayout)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        TextView modeText = (TextView)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        TextView sensitiveCount = (TextView)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        TextView nativeCount = (TextView)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        TextView removedCount = (TextView)view.findViewById(UiScanActivity.getResourceId(container.getContext(), DecodedStrings.decodeType(""), DecoderThread.decode("")));
        Logger.log(this.tag, new StringBuilder().insert(0, DecodedStrings.decodeType("")).append(this.position).toString());
        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(ScanResultFragment.this);
            }
        });
        ((UiScanActivity)this.getActivity()).backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(ScanResultFragment.this);
            }
        });
        // Positions 0 and 1 use the list layout with one count. Position 2 switches to the
        // parallel layout with two counts.
        int index = this.position;
        if (index == 0) {
            listLayout.setVisibility(View.VISIBLE);
            parallelLayout.setVisibility(View.GONE);
            titles = this.loadStringArray(container.getContext(), DecoderThread.decode(""));
            modeText.setText(titles[this.position]);
            sensitiveCount.setText(new StringBuilder().append(this.counts[0]).append(DecodedStrings.decodeType("")).toString());
        } else if (index == 1) {
            listLayout.setVisibility(View.VISIBLE);
            parallelLayout.setVisibility(View.GONE);
            titles = this.loadStringArray(container.getContext(), DecoderThread.decode(""));
            modeText.setText(titles[this.position]);
            sensitiveCount.setText(new StringBuilder().append(this.counts[1]).append(DecodedStrings.decodeType("")).toString());
        } else if (index == 2) {
            listLayout.setVisibility(View.GONE);
            parallelLayout.setVisibility(View.VISIBLE);
            // For example, counts {0, 3, 2} puts 3 in the first text and 2 in the second, each
            // followed by its decoded suffix.
            String parallelMode = this.counts[1] + DecoderThread.decode("");
            String pcCount = this.counts[2] + DecodedStrings.decodeType("");
            nativeCount.setText(parallelMode);
            removedCount.setText(pcCount);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActivity().getApplicationContext();
        // Without arguments, position stays 0 and counts stays null.
        if (this.getArguments() != null) {
            this.position = this.getArguments().getInt("");
            this.counts = this.getArguments().getIntArray("");
        }
    }

    // Looks up a string-array resource by its name.
    private String[] loadStringArray(Context context, String resName) {
        String defType = DecodedStrings.decodeType("");
        // getIdentifier returns 0 when no resource has that name, and getStringArray then throws
        // Resources.NotFoundException.
        int arrayId = context.getResources().getIdentifier(resName, defType, context.getPackageName());
        return context.getResources().getStringArray(arrayId);
    }
}

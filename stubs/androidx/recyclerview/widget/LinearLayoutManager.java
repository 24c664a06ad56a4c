// Stands in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView, not
// served here): tells the RecyclerView stand-in in which direction and order to lay out its rows.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    final int orientation;
    final boolean reverseLayout;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }
}

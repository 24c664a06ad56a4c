// Stands in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView, not
// served here): tells the RecyclerView stand-in in which direction to lay out its rows.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
    final int orientation;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }
}

// Stands in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView, not served
// here): a LinearLayout that rebuilds one row per adapter item whenever the adapter notifies.
// Members carry the names the app's callers use: d (adapter), z (view holder), d.a (observable).
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private d adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public d getAdapter() {
        return adapter;
    }

    public void setAdapter(d adapter) {
        this.adapter = adapter;
        adapter.a.views.add(this);
        rebuildRows();
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        setOrientation(layoutManager.orientation);
    }

    /** Describes this list for messages: the view, its adapter, its layout and its context. */
    public String A() {
        return " " + super.toString() + ", adapter:" + adapter + ", layout:" + layoutManager + ", context:" + getContext();
    }

    void rebuildRows() {
        removeAllViews();
        for (int position = 0; position < adapter.a(); position++) {
            z holder = adapter.d(this, 0);
            adapter.c(holder, position);
            addView(holder.itemView);
        }
    }

    /** The adapter: a() counts the items, d(..) creates a row holder and c(..) binds it. */
    public abstract static class d {
        public final AdapterDataObservable a = new AdapterDataObservable();

        public abstract int a();

        public abstract void c(z holder, int position);

        public abstract z d(ViewGroup parent, int viewType);

        public final int getItemCount() {
            return a();
        }

        public final void notifyDataSetChanged() {
            a.b();
        }
    }

    /** The lists showing an adapter; b() makes each of them rebuild its rows. */
    public static class AdapterDataObservable {
        final List<RecyclerView> views = new ArrayList<>();

        public void b() {
            for (RecyclerView view : views) {
                view.rebuildRows();
            }
        }
    }

    /** A row: holds the row's view. */
    public abstract static class z {
        public final View itemView;

        public z(View itemView) {
            this.itemView = itemView;
        }
    }
}

package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AndroidX's RecyclerView: only its scroll listeners and adapter notifications. */
public class RecyclerView extends ViewGroup {

    private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();

    public RecyclerView(Context context) {
        super(context);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /** Told when the view scrolls. */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** The source of the view's items. */
    public abstract static class Adapter {
        private int changes;

        public final void notifyDataSetChanged() {
            changes++;
        }
    }
}

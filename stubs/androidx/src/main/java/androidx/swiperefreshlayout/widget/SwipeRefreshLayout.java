package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

/** Stand-in for AndroidX's SwipeRefreshLayout: only its refresh listener. */
public class SwipeRefreshLayout extends ViewGroup {

    private OnRefreshListener listener;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /** Told when the user asks for a refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }
}

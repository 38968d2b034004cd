package androidx.swiperefreshlayout.widget;

/** Stand-in for AndroidX's SwipeRefreshLayout: only its refresh listener. */
public class SwipeRefreshLayout {

    public void setOnRefreshListener(OnRefreshListener listener) {
    }

    /** Told when the user asks for a refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }
}

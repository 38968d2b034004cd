package androidx.core.widget;

/** Stand-in for AndroidX's NestedScrollView: only its scroll-change listener. */
public class NestedScrollView {

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
    }

    /** Told when the view scrolls. */
    public interface OnScrollChangeListener {
        void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}

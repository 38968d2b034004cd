package androidx.core.widget;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for AndroidX's NestedScrollView: only its scroll-change listener. */
public class NestedScrollView extends FrameLayout {

    private OnScrollChangeListener listener;

    public NestedScrollView(Context context) {
        super(context);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    /** Told when the view scrolls. */
    public interface OnScrollChangeListener {
        void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}

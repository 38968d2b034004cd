package androidx.viewpager.widget;

import android.content.Context;
import android.view.ViewGroup;

/** Stand-in for AndroidX's ViewPager: only its page-change listener. */
public class ViewPager extends ViewGroup {

    private OnPageChangeListener listener;

    public ViewPager(Context context) {
        super(context);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /** Told when the page changes. */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}

package androidx.viewpager.widget;

/** Stand-in for AndroidX's ViewPager: only its page-change listener. */
public class ViewPager {

    public void addOnPageChangeListener(OnPageChangeListener listener) {
    }

    /** Told when the page changes. */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}

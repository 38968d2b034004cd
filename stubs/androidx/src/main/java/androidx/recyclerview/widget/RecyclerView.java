package androidx.recyclerview.widget;

/** Stand-in for AndroidX's RecyclerView: only its scroll listeners and adapter notifications. */
public class RecyclerView {

    public void addOnScrollListener(OnScrollListener listener) {
    }

    /** Told when the view scrolls. */
    public abstract static class OnScrollListener {
    }

    /** The source of the view's items. */
    public abstract static class Adapter {
        public final void notifyDataSetChanged() {
        }
    }
}

package androidx.fragment.app;

/** Stand-in for AndroidX's Fragment: only the lifecycle method session replay follows. */
public class Fragment {

    public void onResume() {
    }
}

package meltevel.com.hundred_in_1.Fragment;

import android.support.v4.app.Fragment;

/**
 * Base fragment whose subclasses load their data in load().
 */
public abstract class LazyLoadFragment extends Fragment {

    protected abstract void load();

    /**
     * True while the fragment is attached to an activity, so callbacks that arrive later can
     * tell whether they may still touch it.
     */
    protected boolean isAttached() {
        return getActivity() != null;
    }
}

package meltevel.com.hundred_in_1.Fragment;

import android.support.v4.app.Fragment;

/**
 * Base fragment of the screens shown in MainActivity's container.
 */
public class Basefragment extends Fragment {

    /**
     * Set by the subclasses in onResume, before super.onResume(): true on the screens that list
     * every category.
     */
    protected boolean showToolBarSpinner = false;

}

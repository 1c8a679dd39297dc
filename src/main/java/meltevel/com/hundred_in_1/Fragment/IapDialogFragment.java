/*
 * Shows a list of Iap items as a two-column grid in a title-less dialog with a transparent
 * background, and passes item clicks to an IapClicked listener. createInstance sets the list and
 * listener directly on the instance instead of in an arguments bundle. onCreateDialog runs before
 * onCreateView, so the dialog already exists when it is handed to IapAdapter and to the close
 * button. The static sIsDialogOpen flag is cleared on every close path here: close button, cancel,
 * pause and view destruction; this class never sets it to true.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Adapter.IapAdapter;
import meltevel.com.hundred_in_1.Models.Iap;
import meltevel.com.hundred_in_1.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class IapDialogFragment extends DialogFragment {

    /**
     * A process-wide flag with no synchronisation, read and written on the main thread by the
     * lifecycle callbacks.
     */
    public static boolean sIsDialogOpen = false;
    private List<Iap> iapList;
    private RecyclerView iapRecyclerView;
    private IapAdapter iapItemAdapter;
    private IapClicked iapClickedListener;
    private Dialog dialog;

    public IapClicked getIapClickedListener() {
        return iapClickedListener;
    }

    public void setIapClickedListener(IapClicked iapClickedListener) {
        this.iapClickedListener = iapClickedListener;
    }

    public List<Iap> getIapList() {
        return iapList;
    }

    public void setIapList(List<Iap> iapList) {
        this.iapList = iapList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_iap_dialog, container, false);

        // A null list is replaced with an empty one, so the adapter always receives a list and
        // shows an empty grid.
        if (iapList == null) {
            iapList = new ArrayList<>();
        }

        iapRecyclerView = (RecyclerView) v.findViewById(R.id.couponRecycleView);
        iapRecyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        iapRecyclerView.setLayoutManager(gridLayoutManager);
        // The adapter gets the dialog and the listener, so a tapped item can close the dialog and
        // report the Iap.
        iapItemAdapter = new IapAdapter(getActivity(),dialog, iapList, iapClickedListener);
        iapRecyclerView.setAdapter(iapItemAdapter);

        v.findViewById(R.id.image_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sIsDialogOpen = false;
                dialog.dismiss();
            }
        });




        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes a visible dialog and clears the flag.
        if (dialog.isShowing()){
            sIsDialogOpen = false;
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sIsDialogOpen = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same guarded dismiss as in onPause, for when the view is torn down without passing
        // through it.
        if (dialog.isShowing()){
            sIsDialogOpen = false;
            dialog.dismiss();
        }
    }

    /**
     * The list and listener live only in this instance and are not in the arguments bundle.
     */
    public static IapDialogFragment createInstance(List<Iap> iapList, IapClicked iapClickedListener) {
        IapDialogFragment fragment = new IapDialogFragment();
        fragment.setIapList(iapList);
        fragment.setIapClickedListener(iapClickedListener);
        return fragment;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set, and the dialog is created here before its
        // view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close it; only the close button, back-cancel or lifecycle
        // dismissal can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface IapClicked {
        public void iapClicked(Iap iap);
    }
}

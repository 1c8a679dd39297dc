/*
 * Shows a list of Iap items in a RecyclerView, inflating one iap_item row per item that displays
 * its duration as months and its cost with a dollar prefix. Tapping a row's parent layout hands
 * that row's Iap to the listener given at construction.
 */
package meltevel.com.hundred_in_1.Adapter;

import meltevel.com.hundred_in_1.Fragment.IapDialogFragment;
import meltevel.com.hundred_in_1.Models.Iap;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.customviews.TextView;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class IapAdapter extends RecyclerView.Adapter<IapAdapter.ViewItem> {

    Context context;
    List<Iap> iapArrayList;
    /**
     * Set only by the four-argument constructor, so it stays null when the three-argument one is
     * used.
     */
    Dialog dialog = null;
    IapDialogFragment.IapClicked iapListener;

    public IapAdapter(Context con, Dialog d, List<Iap> list, IapDialogFragment.IapClicked listener) {
        context = con;
        dialog = d;
        iapArrayList = list;
        iapListener = listener;

    }

    public IapAdapter(Context con,List<Iap> list, IapDialogFragment.IapClicked listener) {
        context = con;
        iapArrayList = list;
        iapListener = listener;

    }

    @Override
    public ViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.iap_item, parent, false);

        return new ViewItem(view);
    }

    @Override
    public void onBindViewHolder(final ViewItem holder, int position) {
        Iap iapItem = iapArrayList.get(position);

        // %d needs an integer duration, so 6 becomes "6 Months".
        holder.lblMonths.setText(String.format("%d Months",iapItem.getDURATION()));
        // A cost of 4.99 becomes "$4.99".
        holder.lblPrice.setText(String.format("$%s",iapItem.getCOST()));

        holder.rltParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's position at click time rather than the bound position, so a
                // recycled or moved row still reports its current item.
                iapListener.iapClicked(iapArrayList.get(holder.getAdapterPosition()));
            }
        });

    }

    @Override
    public int getItemCount() {
        // Follows the list's current size.
        return iapArrayList.size();
    }

    public class ViewItem extends RecyclerView.ViewHolder {

        TextView lblMonths, lblPrice;
        RelativeLayout rltParent;

        public ViewItem(View itemView) {
            super(itemView);
            lblMonths = (TextView) itemView.findViewById(R.id.txtMonths);
            lblPrice = (TextView) itemView.findViewById(R.id.txtCost);
            rltParent = (RelativeLayout) itemView.findViewById(R.id.parent);
        }
    }

}

/*
 * Shows the categories as a two-column grid, each cell opening that category's HomeFragment.
 * onCreateView builds the RecyclerView and its adapter once. Each onResume then refills
 * mCategories from Utility.getCategoryMap and redraws the grid. The inner adapter reads the
 * fragment's mCategories by position, so the list and the item count always come from the same
 * copy.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories tab of the home screen: a grid of the categories, each opening its own tabs.
 */
public class CategoryViewFragment extends Fragment {

    /**
     * A copy of the category map's values, kept in the map's order. The adapter indexes into it,
     * so it is replaced as a whole before notifyDataSetChanged and never edited while the grid
     * shows it.
     */
    private List<Category> mCategories = new ArrayList<>();
    private CategoryAdapter mAdapter;

    /**
     * The framework recreates fragments through this empty public constructor, so it has to stay.
     */
    public CategoryViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.category_list);
        // Two columns; the cells fill row by row in the order of mCategories.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new CategoryAdapter();
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the downloaded categories replace the local ones once they are in
        mCategories = new ArrayList<>(Utility.getCategoryMap(getContext()).values());
        // onResume always follows onCreateView, so mAdapter is set by the time it is used here.
        mAdapter.notifyDataSetChanged();
    }

    private void openCategory(Category category) {
        // Swaps the container's content for the category's HomeFragment. addToBackStack(null) lets
        // the back key bring the grid back.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, HomeFragment.newInstance(category.getCategoryID(),
                        HomeFragment.FragmentType.categoryFragment))
                .addToBackStack(null)
                .commit();
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(final CategoryHolder holder, int position) {
            final Category category = mCategories.get(position);
            holder.mName.setText(category.getCategoryName());
            // ImageLoader fetches the URL with the application's default options, so the image is
            // cached in memory and on disk.
            ImageLoader.getInstance().displayImage(category.getCategoryImageURL(), holder.mImage);
            // Holders are reused while scrolling, so the listener is set again on every bind. A
            // recycled cell then opens the category it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategory(category);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mCategories.size();
        }
    }

    /**
     * Finds the image and the name once per inflated cell, so binding only has to set their
     * content.
     */
    static class CategoryHolder extends RecyclerView.ViewHolder {

        ImageView mImage;
        TextView mName;

        CategoryHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.category_image);
            mName = (TextView) itemView.findViewById(R.id.category_name);
        }
    }
}

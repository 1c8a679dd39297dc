/*
 * Builds a tabbed screen whose pages and tab titles depend on whether it is the home screen or a
 * single category. onCreate reads the category id and screen type, first from saved state and then
 * from the arguments. onCreateView may ask the host activity to show the rate dialog, then wires
 * the add-image button and links the TabLayout with a ViewPager fed by MyPagerAdapter. Tab order
 * and the adapter's position switch must line up, because one listener turns a tab index into a
 * pager position and the other turns a page back into a tab.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Activity.AddImage;
import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.util.Date;

public class HomeFragment extends Basefragment {


    /**
     * Keys shared by the arguments bundle from newInstance and the bundle written in
     * onSaveInstanceState.
     */
    private static final String ARG_CATEGORY_ID = "Category_id";
    private static final String ARG_CATEGORY_NAME = "Category_name";
    private static final String ARG_FRAG_TYPE = "frag_type";


    private ItemFragment.OnListFragmentInteractionListener mListener;
    private MyPagerAdapter adapter;
    private ViewPager pager;
    private FloatingActionButton fab;

    /**
     * Stays -1 until a bundle supplies a category id, and MyPagerAdapter receives the same value.
     */
    private int mCategory = -1;
    private String mCategoryName;
    private FragmentType mFragmentType;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HomeFragment() {
    }


    /**
     * The type is stored by its enum name, which FragmentType.valueOf in onCreate needs to read
     * back. The category name is not passed in; onCreate looks it up from the id.
     */
    public static HomeFragment newInstance(int categoryId, FragmentType type) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_FRAG_TYPE, type.toString());
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first and the arguments second, so when both exist the argument
        // values are the ones kept.
        if (savedInstanceState!=null){
            mCategory = savedInstanceState.getInt(ARG_CATEGORY_ID);
            mFragmentType = FragmentType.valueOf(savedInstanceState.getString(ARG_FRAG_TYPE));
        }

        if (getArguments() != null) {
            mCategory = getArguments().getInt(ARG_CATEGORY_ID);
            mFragmentType = FragmentType.valueOf(getArguments().getString(ARG_FRAG_TYPE));
        }

        // The display name comes from the app's category map keyed by id, and it stays null when
        // the id has no entry.
        Category category = Utility.getCategoryMap(getContext()).get(mCategory);
        if (category!=null)
            mCategoryName =  category.getCategoryName();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CATEGORY_NAME, mCategoryName);
        outState.putInt(ARG_CATEGORY_ID, mCategory);
        // The type is written by name to match the valueOf read in onCreate.
        outState.putString(ARG_FRAG_TYPE, mFragmentType.toString());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host activity implements the interface; otherwise the
        // field keeps its previous value.
        if (context instanceof ItemFragment.OnListFragmentInteractionListener) {
            mListener = (ItemFragment.OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Any failure while reading preferences or calling the listener is swallowed, so the
        // layout below is still inflated.
        try {
            // The defaults are a start count of 9, a last-shown time of 0 and not-rated. With a
            // time of 0, diff is the whole current epoch in milliseconds, so the time test passes
            // until the dialog has been shown once.
            int appStartsCount = Utility.getPreference(getActivity()).getInt("PREFERENCE_APP_STARTS_COUNT", 9);
            Long lastOpenTime = Utility.getPreference(getActivity()).getLong("LAST_OPENED_APP_RATED_DIALOG", 0);
            Boolean clikedOnce = Utility.getPreference(getActivity()).getBoolean("PREFERENCE_APP_RATED", false);
            Long currentTime = new Date().getTime();
            Long diff = currentTime - lastOpenTime;

            // Show the rate dialog at most once every four hours
            if (appStartsCount % Constants.APP_OPEN_COUNT_FOR_RATE_DIALOG == 0 && diff > 14400000L && !clikedOnce) {
                // The time is stored before the listener is called, so another view created inside
                // the window skips the dialog even if the call below fails.
                Utility.setPreference(getActivity(), "LAST_OPENED_APP_RATED_DIALOG", new Date().getTime()); // Saving the time for every call
                mListener.onOpenRateDialog();
            }

        } catch (Exception e) {

        }

        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        // Titles must follow MyPagerAdapter.getItem positions: home gives Categories 0, Trending
        // 1, Latest 2 and My Images 3 in scrollable mode, and a category gives All Results 0,
        // Trending 1 and Latest 2 in fixed, centred mode.
        if (mFragmentType == FragmentType.homeFragment) {
            tabLayout.addTab(tabLayout.newTab().setText("Categories"));
            tabLayout.addTab(tabLayout.newTab().setText("Trending"));
            tabLayout.addTab(tabLayout.newTab().setText("Latest"));
            tabLayout.addTab(tabLayout.newTab().setText("My Images"));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.addTab(tabLayout.newTab().setText("All Results"));
            tabLayout.addTab(tabLayout.newTab().setText("Trending"));
            tabLayout.addTab(tabLayout.newTab().setText("Latest"));
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        final CoordinatorLayout parent = (CoordinatorLayout) view.findViewById(R.id.parentCoord);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // AddImage opens only for a current Parse user who is not anonymous. A missing or
                // anonymous user gets a snackbar instead, and its LOGIN action shows
                // LoginFragmentDialog.
                if (ParseUser.getCurrentUser() != null
                        && (ParseUser.getCurrentUser() == null || !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))) {
                    Intent intent = new Intent(getActivity(), AddImage.class);
                    getActivity().startActivity(intent);
                } else {

                    Snackbar sb = Snackbar.make(parent, R.string.login_to_continue, Snackbar.LENGTH_LONG)
                            .setAction("LOGIN", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LoginFragmentDialog loginDialog = new LoginFragmentDialog();
                                    loginDialog.show(getActivity().getSupportFragmentManager(), "login");
                                }
                            });
                    // The snackbar's view is themed through Utility.checkTheme before it is shown.
                    ViewGroup group = (ViewGroup) sb.getView();
                    Utility.checkTheme(getContext(), group);

                    sb.show();

                }

            }
        });

        pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager makes this fragment the owner of the page fragments.
        adapter = new MyPagerAdapter(getChildFragmentManager(), mFragmentType, mCategory);
        pager.setAdapter(adapter);
        // Two pages on each side stay alive. From Categories, pages 0 to 2 are kept; from Trending
        // or Latest, all four home pages are kept.
        pager.setOffscreenPageLimit(2);
        // Swiping updates the tab selection here, and the tab listener below moves the pager when
        // a tab is tapped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        // The flag is set before super.onResume(), so it is already in place when that call runs;
        // it is true only for the home type.
        showToolBarSpinner = mFragmentType == FragmentType.homeFragment;
        super.onResume();
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }

    }

    /**
     * Constant names are saved as strings in bundles and parsed with valueOf, so renaming one
     * stops older saved bundles from restoring.
     */
    public enum FragmentType {
        homeFragment, categoryFragment,
    }

    /**
     * A non-static inner class, so getItem can call the enclosing fragment's getActivity() when
     * instantiating pages.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        FragmentType type = FragmentType.homeFragment;
        int mCategoryID = -1;

        public MyPagerAdapter(FragmentManager fm, FragmentType fragmentType, int category) {
            super(fm);
            this.type = fragmentType;
            this.mCategoryID = category;

        }

        @Override
        public Fragment getItem(int position) {

            // Each position builds a new page fragment, with the Trending boolean false for the
            // Trending tab and true for the Latest tab. The category id is passed even on the home
            // type.
            if (type == FragmentType.homeFragment) {
                switch (position) {

                    case 0:
                        return Fragment.instantiate(getActivity(), CategoryViewFragment.class.getName());

                    case 1:
                        return Fragment.instantiate(
                                getActivity(), Trending.class.getName());

                    case 2:
                        return Trending.newInstance(true, mCategoryID);

                    case 3:

                        return Fragment.instantiate(
                                getActivity(), AddedImagesFragment.class.getName());
                }
            } else if (type == FragmentType.categoryFragment) {
                switch (position) {
                    case 0:
                        return ItemFragment.newInstance(mCategoryID, false, false, -1);
                    case 1:
                        return Trending.newInstance(false, mCategoryID);
                    case 2:
                        return Trending.newInstance(true, mCategoryID);
                }

            }

            // Reached only for a position that neither switch handles.
            return null;
        }

        @Override
        public int getCount() {
            // Four pages for home and three for a category, matching the tabs added in
            // onCreateView; any other value keeps 4.
            int count = 4;
            switch (type) {
                case homeFragment:
                    count = 4;
                    break;
                case categoryFragment:
                    count = 3;
                    break;
            }
            return count;
        }
    }


}

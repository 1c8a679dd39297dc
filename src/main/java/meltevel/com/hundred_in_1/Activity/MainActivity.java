/*
 * Hosts the app's screens in one container and wires the navigation drawer, ads, sign-in state and
 * dialogs around them. onCreate builds the drawer, loads the pinned other-app entries and
 * registers on the event bus; on a first start only, it also shows the home screen and checks for
 * an update. Drawer clicks go through onDrawerItemClicked, which swaps fragments, opens a dialog,
 * toggles sign-in or opens a link. A tapped image arrives through onListFragmentInteraction, which
 * parks the list in a static field and swaps in the full-screen viewer. Sign-in changes arrive as
 * bus events and relabel the drawer entry, while a paid purchase or a new theme rebuilds the
 * activity with recreate().
 */
package meltevel.com.hundred_in_1.Activity;

import meltevel.com.hundred_in_1.Fragment.HomeFragment;
import meltevel.com.hundred_in_1.Fragment.IapDialogFragment;
import meltevel.com.hundred_in_1.Fragment.ItemFragment;
import meltevel.com.hundred_in_1.Fragment.LoginFragmentDialog;
import meltevel.com.hundred_in_1.Fragment.fullImageFragment;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.AdControl;
import meltevel.com.hundred_in_1.Models.Apps;
import meltevel.com.hundred_in_1.Models.Iap;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.AdManager;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.UpdateAvailableAsyncTask;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * List fragments call onListFragmentInteraction on this activity when an image is tapped.
 */
public class MainActivity extends ThemeActivity implements ItemFragment.OnListFragmentInteractionListener {

    /**
     * Drawer identifiers, matched in onDrawerItemClicked; the sign-in entry is also found by its
     * identifier when it is relabelled.
     */
    public static final long DRAWER_HOME = 1;
    public static final long DRAWER_FAVOURITES = 2;
    public static final long DRAWER_PREMIUM = 3;
    public static final long DRAWER_THEME = 4;
    public static final long DRAWER_SIGN_IN = 5;
    public static final long DRAWER_PRIVACY_POLICY = 6;
    public static final long DRAWER_TERMS = 7;
    public static final long DRAWER_RATE = 8;
    /** The other apps get DRAWER_OTHER_APPS, DRAWER_OTHER_APPS + 1, ... */
    public static final long DRAWER_OTHER_APPS = 100;

    /** The list the full-screen viewer shows, handed over by onListFragmentInteraction. */
    public static List<ImageResult> sContextItems;
    /** True when another app started this activity to pick an image (GET_CONTENT or PICK). */
    public static boolean sIsOpenAsGallery = false;
    /** The live activity, for code that only holds the application context. */
    public static WeakReference<MainActivity> sActivity;

    /**
     * Built in onCreate before updateSignInItem and loadOtherApps, which both work on it.
     */
    public Drawer mDrawerResult;

    /**
     * How many other-app entries the drawer holds now, with identifiers DRAWER_OTHER_APPS up to
     * DRAWER_OTHER_APPS + count - 1, so the next load can remove exactly those.
     */
    private int mOtherAppsCount = 0;
    /**
     * Created while the activity is constructed on the main thread, so the timed interstitial runs
     * there too.
     */
    private Handler mAdHandler = new Handler();
    /**
     * Shows an interstitial and schedules itself again, so once posted it repeats every
     * interstitialAdGap seconds until onPause removes it; a gap of 30 gives a delay of 30 * 1000 =
     * 30000 ms.
     */
    private Runnable mInterstitialRunnable = new Runnable() {
        @Override
        public void run() {
            Utility.showInterstitial(MainActivity.this, false);
            mAdHandler.postDelayed(this, HundredIn1Application.getAdControl().interstitialAdGap * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held weakly so the static field does not keep a destroyed activity in memory.
        sActivity = new WeakReference<>(this);
        String action = getIntent().getAction();
        // Set again on every creation, so a normal launch after a pick session resets it to false.
        sIsOpenAsGallery = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every fixed entry is non-selectable because each one triggers an action instead of
        // marking a current section; the other apps are appended after the divider.
        mDrawerResult = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.drawer_home).withIdentifier(DRAWER_HOME).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_favourites).withIdentifier(DRAWER_FAVOURITES).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_premium).withIdentifier(DRAWER_PREMIUM).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_theme).withIdentifier(DRAWER_THEME).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_sign_in).withIdentifier(DRAWER_SIGN_IN).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_privacy_policy).withIdentifier(DRAWER_PRIVACY_POLICY).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_terms).withIdentifier(DRAWER_TERMS).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_rate).withIdentifier(DRAWER_RATE).withSelectable(false),
                        new DividerDrawerItem())
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onDrawerItemClicked(drawerItem);
                        // Returning false leaves the click unconsumed, so the drawer closes itself
                        // afterwards.
                        return false;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // the other apps may have been pinned since the last look
                        loadOtherApps();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .build();
        // Must come after build(), since it relabels an entry inside mDrawerResult.
        updateSignInItem();
        loadOtherApps();
        // Registered here and unregistered in onDestroy, so onUserChanged receives sign-in changes
        // for the whole life of the activity.
        HundredIn1Application.getBus().register(this);

        // Only on a first start: after a recreate or a configuration change the fragment manager
        // restores the shown screen and the back stack, and the update check is not repeated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance(-1, HomeFragment.FragmentType.homeFragment))
                    .commit();

            new UpdateAvailableAsyncTask(new UpdateAvailableAsyncTask.AsyncResult() {
                @Override
                public void onResult(Boolean jsonResponse, final UpdateAvailableAsyncTask.CallBackData backData) {
                    // The check finishes in the background, so the activity may be finishing by
                    // then; the dialog is skipped in that case.
                    if (jsonResponse && !isFinishing()) {
                        showUpdateDialog(backData);
                    }
                }
            }, this).execute(getString(R.string.update_feed_url));
        }

        AdControl adControl = HundredIn1Application.getAdControl();
        AdManager adManager = HundredIn1Application.getAdManager();
        // Ads need all three: enabled in the remote ad settings, a user without premium, and an
        // existing ad manager.
        if (adControl.enabled && !Utility.isPremium() && adManager != null) {
            if (adControl.enabledMopubBannerAd || adControl.enabledAdMobBannerAd) {
                // The banner view belongs to the application-wide ad manager and can still be
                // attached to a previous instance's layout, as after recreate(); Android refuses
                // to add a view that already has a parent, so it is detached first.
                View banner = adControl.enabledMopubBannerAd ? adManager.getMopubBottomAdView() : adManager.getBottomAdView();
                if (banner.getParent() != null) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                }
                ((ViewGroup) findViewById(R.id.banner_container)).addView(banner);
            }
            if (adControl.enabledMopubInterstitialAD) {
                adManager.initMopubInterstitial(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.enabledTimerBasedInterstitial()) {
            // The timer starts on every resume and onPause removes it, so the interval restarts
            // from zero each time the screen comes back.
            mAdHandler.postDelayed(mInterstitialRunnable, HundredIn1Application.getAdControl().interstitialAdGap * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the self-rescheduling runnable would keep showing interstitials while the
        // activity is in the background.
        mAdHandler.removeCallbacks(mInterstitialRunnable);
    }

    @Override
    protected void onDestroy() {
        // Paired with the register call in onCreate.
        HundredIn1Application.getBus().unregister(this);
        super.onDestroy();
    }

    private void onDrawerItemClicked(IDrawerItem drawerItem) {
        long identifier = drawerItem.getIdentifier();
        if (identifier == DRAWER_HOME) {
            // Pops every back-stack entry, returning to the home fragment that onCreate added
            // without a back-stack entry.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (identifier == DRAWER_FAVOURITES) {
            // Added to the back stack so Back, or the home entry, returns to the home screen.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ItemFragment.newInstance(-1, true, false, -1))
                    .addToBackStack(null)
                    .commit();
        } else if (identifier == DRAWER_PREMIUM) {
            showIapDialog();
        } else if (identifier == DRAWER_THEME) {
            showThemeDialog();
        } else if (identifier == DRAWER_SIGN_IN) {
            // Signing out clears the current user and posts the result on the bus, which reaches
            // onUserChanged and relabels this entry.
            if (isSignedIn()) {
                ParseUser.logOut();
                HundredIn1Application.getBus().post(ParseUser.getCurrentUser());
            } else {
                new LoginFragmentDialog().show(getSupportFragmentManager(), "login");
            }
        } else if (identifier == DRAWER_PRIVACY_POLICY) {
            Utility.openWebViewFragment(this, HundredIn1Application.getAdControl().privacyPolicyLink);
        } else if (identifier == DRAWER_TERMS) {
            Utility.openWebViewFragment(this, HundredIn1Application.getAdControl().termsAndConditionsLink);
        } else if (identifier == DRAWER_RATE) {
            onOpenRateDialog();
        } else if (drawerItem.getTag() instanceof Apps) {
            Utility.openAppsLink(((Apps) drawerItem.getTag()).getPlayStoreURL(), this);
        }
    }

    private boolean isSignedIn() {
        ParseUser user = ParseUser.getCurrentUser();
        // An anonymous user counts as signed out, so the entry offers sign-in.
        return user != null && !ParseAnonymousUtils.isLinked(user);
    }

    private void updateSignInItem() {
        mDrawerResult.updateName(DRAWER_SIGN_IN, new StringHolder(isSignedIn() ? R.string.drawer_sign_out : R.string.drawer_sign_in));
    }

    @Subscribe
    public void onUserChanged(ParseUser user) {
        updateSignInItem();
    }

    /**
     * Lists the other apps that Utility.downloadOtherAppAsync pinned, after the fixed items.
     */
    private void loadOtherApps() {
        ParseQuery<Apps> query = ParseQuery.getQuery(Apps.class);
        // Reads only the local pin store, not the server, so the list is whatever was pinned last.
        query.fromPin(Constants.PIN_OTHER_APP_IMAGE);
        query.findInBackground(new FindCallback<Apps>() {
            @Override
            public void done(List<Apps> list, ParseException e) {
                // A failed query or a finishing activity leaves the drawer as it was.
                if (e == null && !isFinishing()) {
                    // The previous batch is removed by its consecutive identifiers before the new
                    // one is added, so reopening does not duplicate entries: with 3 apps before
                    // and 2 now, identifiers 100 to 102 go and 100 and 101 come back.
                    for (int i = 0; i < mOtherAppsCount; i++) {
                        mDrawerResult.removeItem(DRAWER_OTHER_APPS + i);
                    }
                    mOtherAppsCount = list.size();
                    for (int i = 0; i < list.size(); i++) {
                        mDrawerResult.addItem(new PrimaryDrawerItem()
                                .withName(list.get(i).getAppName())
                                .withIdentifier(DRAWER_OTHER_APPS + i)
                                .withTag(list.get(i))
                                .withSelectable(false));
                    }
                }
            }
        });
    }

    /**
     * The premium dialog: the in-app items from the server, each bought through Play billing.
     */
    public void showIapDialog() {
        // The static flag keeps a second tap from stacking another premium dialog while one is
        // shown.
        if (IapDialogFragment.sIsDialogOpen) {
            return;
        }
        IapDialogFragment.sIsDialogOpen = true;
        IapDialogFragment.createInstance(HundredIn1Application.getIapItems(), new IapDialogFragment.IapClicked() {
            @Override
            public void iapClicked(Iap iap) {
                InAppBilling.purchase(MainActivity.this, iap.getSKU(), new InAppBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String sku, boolean paid) {
                        if (paid) {
                            // premium is read from billing: build the screens again without ads
                            recreate();
                        } else {
                            // A cancelled or unpaid purchase only shows a message; the screens
                            // stay as they are.
                            Toast.makeText(MainActivity.this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).show(getSupportFragmentManager(), "iap");
    }

    private void showThemeDialog() {
        // The theme is stored 1-based with 2 as the default, while dialog rows are 0-based: a
        // stored 2 checks the second row, and picking the first row stores 1.
        int current = Utility.getPreference(this).getInt(Constants.PREFERENCE_THEME, 2);
        new AlertDialog.Builder(this, Utility.getDialogThemeRes(this))
                .setTitle(R.string.choose_theme)
                .setSingleChoiceItems(R.array.theme_names, current - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Utility.setPreference(MainActivity.this, Constants.PREFERENCE_THEME, which + 1);
                        // Rebuilds the activity so it starts again with the newly stored theme
                        // preference.
                        recreate();
                    }
                })
                .show();
    }

    private void showUpdateDialog(final UpdateAvailableAsyncTask.CallBackData backData) {
        new AlertDialog.Builder(this, Utility.getDialogThemeRes(this))
                .setTitle(R.string.update_app)
                .setMessage(backData.updateMessage)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later just closes the dialog; the check runs again on the next fresh
                        // start.
                        Utility.openAppsLink(backData.updateLink, MainActivity.this);
                    }
                })
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    @Override
    public void onListFragmentInteraction(List<ImageResult> result, int position, int categoryId,
                                          Utility.searchResultType type, boolean isMyImage) {
        // The list is handed over through the static field; newInstance only carries position,
        // category, type and the own-image flag.
        sContextItems = result;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fullImageFragment.newInstance(position, categoryId, type, isMyImage))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onOpenRateDialog() {
        new AlertDialog.Builder(this, Utility.getDialogThemeRes(this))
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored only on the positive button; Later leaves the preference
                        // unchanged.
                        Utility.setPreference(MainActivity.this, Constants.PREFERENCE_APP_RATED, true);
                        Utility.openAppsLink("http://play.google.com/store/apps/details?id=" + getPackageName(), MainActivity.this);
                    }
                })
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, so a request for several permissions proceeds when the
        // first one was granted; on denial the pending storage action does not run.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utility.doStorageActionWithPermission(this, requestCode, Utility.sPendingStorageObject);
        }
    }
}

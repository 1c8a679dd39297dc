/*
 * Launch screen that records startup preferences and checks whether this app version has passed
 * its end date. If it has, a dialog that cannot be dismissed offers only the update link, and the
 * activity stops there. Otherwise, a 300 ms timer starts background setup tasks, prefetches
 * thumbnails, and opens MainActivity. It does not wait for any of those tasks to finish.
 */
package meltevel.com.hundred_in_1.Activity;

import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

public class loadingActivity extends ThemeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Copies the saved view preference into the application's static field before any other
        // screen reads it.
        HundredIn1Application.sManuallySet = Utility.getPreference(this).getBoolean("VIEW_MANUALLY_SET",false);
        // The start count goes up by one every time this activity is created, including
        // recreation, such as after a rotation when portrait is not locked.
        final int startsCount =Utility.getPreference(this).getInt("PREFERENCE_APP_STARTS_COUNT", 0);
        Utility.setPreference(this,"PREFERENCE_APP_STARTS_COUNT", startsCount + 1);
        Utility.setPreference(this, "PREFERENCE_JUST_STARTED", true);
        setContentView(R.layout.activity_loading);

        long currentVersionEndDate = Utility.getCurrentVersionEndDate(this);

        long today = new Date().getTime();
        // A non-positive end date means no expiry is enforced. A past end date blocks the app
        // here, because the else branch is the only path to MainActivity.
        if(currentVersionEndDate>0 && currentVersionEndDate < today){
            AlertDialog dialog = new AlertDialog.Builder(this, Utility.getDialogThemeRes(this))
                    .setCancelable(false).setMessage(R.string.update_immediatly).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Pressing the button only opens the update link; the dialog is gone
                            // and the loading screen stays without navigating onward.
                            Utility.openAppsLink(Utility.getLatestVersionUpdateLink(loadingActivity.this),loadingActivity.this);
                        }
                    }).setTitle(R.string.update_app).create();
            dialog.show();

        }else {

            // onTick does nothing; the timer only delays the setup work in onFinish by 300 ms,
            // which runs on the main thread.
            new CountDownTimer(300, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {

                    // The setup calls run in this order, and several of them work in the
                    // background, so they may still be running when MainActivity opens.
                    Utility.createLocalCategories(HundredIn1Application.getContext());
                    HundredIn1Application.fetchIapItems();
                    if (ParseUser.getCurrentUser() != null) {
                        ParseUser.getCurrentUser().fetchInBackground();
                    }

                    HundredIn1Application.initAdsPreference(true);
                    Utility.downloadCategoryAsync(HundredIn1Application.getContext());
                    HundredIn1Application.initializeTracker();

                    HundredIn1Application.initAdManger();
                    // Prefetches the first 20 results for the all-categories ID, sorted by
                    // pageNumber and then newest first, so their thumbnails are already in the
                    // image loader's cache.
                    final ParseQuery<ParseSearchResult> query = Utility.getSearchResultParseQuery(true);

                    query.addAscendingOrder("pageNumber");
                    query.addDescendingOrder("createdAt");
                    query.setLimit(20);

                    query.whereEqualTo("Category", getString(R.string.allCategoryID));

                    query.findInBackground(new FindCallback<ParseSearchResult>() {
                        @Override
                        public void done(List<ParseSearchResult> list, ParseException e) {
                            if (e == null) {
                                // Errors are ignored because this is only a cache warm-up; the
                                // list is used only when no exception occurred.
                                for (ParseSearchResult parseSearchResult : list) {
                                    ImageLoader.getInstance().loadImage(parseSearchResult.getThumbNailImageUrl(), null);
                                }
                            }
                        }
                    });

                    Utility.downloadOtherAppAsync(HundredIn1Application.getContext());
                    Utility.setNetworkType(HundredIn1Application.getContext());
                    // MainActivity starts right away, and finish removes the loading screen from
                    // the back stack so that back does not return to it.
                    Intent i = new Intent(loadingActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

            }.start();
        }
    }
}

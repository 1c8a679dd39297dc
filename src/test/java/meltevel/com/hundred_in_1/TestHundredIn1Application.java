package meltevel.com.hundred_in_1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.Parse;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;

import meltevel.com.hundred_in_1.Fragment.IapDialogFragment;
import meltevel.com.hundred_in_1.Utils.AdManager;
import meltevel.com.hundred_in_1.Utils.Utility;

/**
 * The application Robolectric gives each test (it picks "Test" + the manifest's application). A
 * device starts each process afresh; here the tests share one, so the libraries' and the app's
 * static state is cleared first, as a new process would find it.
 */
public class TestHundredIn1Application extends HundredIn1Application {

    @Override
    public void onCreate() {
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        sManuallySet = false;
        isMobile = false;
        AdManager.prevAdTime = 0;
        AdManager.swipeCount = 0;
        IapDialogFragment.sIsDialogOpen = false;
        ReflectionHelpers.setStaticField(Utility.class, "sCategoryMap", new LinkedHashMap<>());
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // a device grants the manifest's normal permissions at install; Robolectric grants none
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // and throws FileUriExposedException when a file:// URI leaves an app that targets 24 or more
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // and keeps its public Pictures folder in its external storage, which Robolectric puts apart
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        super.onCreate();
    }
}

/*
 * Checks on a background thread whether a newer build is published, by downloading a JSON feed
 * from the URL passed as the first execute argument. The feed's entry array is read as rows of
 * cells, each cell an object holding its text under "$t"; the first row describes the current
 * version and the last row the latest one. Along the way it stores the current version's end date,
 * the latest download link and the latest version code as preferences. onPostExecute then hands
 * the boolean result and a CallBackData of message, link and end date to the callback on the main
 * thread. Any failure yields false, with the message and link set in the constructor.
 */
package meltevel.com.hundred_in_1.Utils;

import meltevel.com.hundred_in_1.R;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAvailableAsyncTask extends AsyncTask<String, Void, Boolean>
{
    Context mContext;
    AsyncResult callback;
    String updateMesage, updateLink;
    Date endDate = null;

    public UpdateAvailableAsyncTask(AsyncResult result, Context context)
    {
        callback = result;
        mContext = context;
        // Defaults used when the feed gives no message or the check fails: the localized update
        // string and a Play Store link built from this package name.
        updateMesage = context.getString(R.string.update_available);
        updateLink = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    @Override
    protected Boolean doInBackground(String... strings)
    {
        Boolean isUpdateAvailable = false;
        try
        {
            String response = downloadUrl(strings[0]);

            JSONObject resultJsonObject = new JSONObject(response);
            JSONObject resultFeedObject = resultJsonObject.getJSONObject("feed");
            JSONArray jsonUpdateInfoArray = resultFeedObject.getJSONArray("entry");
            int arrayLen = jsonUpdateInfoArray.length();
            // With a single row, the first and last rows are the same; an empty array makes the
            // index -1, which throws and ends in false.
            JSONObject latestVersionRow = jsonUpdateInfoArray.getJSONObject(arrayLen - 1);
            JSONObject currentVersionRow = jsonUpdateInfoArray.getJSONObject(0);

            // optJSONObject gives null for a missing cell, so the getString that follows throws
            // and the whole check returns false.
            JSONObject currentVersionCode = currentVersionRow.optJSONObject("gsx$currentversioncode");
            String currentVersion = currentVersionCode.getString("$t");
            // 11 is this build's version code
            if (11 == Integer.parseInt(currentVersion))
            {
                //save the current urgent update end date
                JSONObject currentDateKey = currentVersionRow.optJSONObject("gsx$enddate");
                String endDateString = null;
                if (currentDateKey != null)
                    endDateString = currentDateKey.getString("$t");
                // Four or more M letters mean the full month name, parsed with US month names in
                // the IST zone; the date is stored as epoch milliseconds under the resource key
                // followed by an underscore and the version text.
                DateFormat formatter1 = new SimpleDateFormat("MMMMMMMMM dd, yyyy", java.util.Locale.US);
                formatter1.setTimeZone(TimeZone.getTimeZone("IST"));
                if (endDateString != null)
                {
                    Date currentEndDate = formatter1.parse(endDateString);
                    Utility.setPreference(mContext, mContext.getString(R.string.pref_current_ver_end_date) + "_" + currentVersion, (currentEndDate.getTime()));
                }
            }
            String latestVersionCodeString = latestVersionRow.optJSONObject("gsx$currentversioncode").getString("$t");
            String appName = latestVersionRow.optJSONObject("gsx$appname").getString("$t");
            String updateLinkString, updateMessage;
            updateMessage = null;
            JSONObject updateMesgObj = latestVersionRow.optJSONObject("gsx$updatemessage");
            if (updateMesgObj != null)
                updateMessage = updateMesgObj.getString("$t");

            updateLinkString = null;
            JSONObject updateLinkObj = latestVersionRow.optJSONObject("gsx$downloadlink");
            if (updateLinkObj != null)
            {
                updateLinkString = updateLinkObj.getString("$t");
                // The link preference is written even when no update turns out to be available.
                Utility.setPreference(mContext, mContext.getString(R.string.pref_latest_update_link), updateLinkString);
            }

            // code for End Date

            String endDateString = null;
            JSONObject endDateObj = latestVersionRow.optJSONObject("gsx$enddate");
            if (endDateObj != null)
                endDateString = endDateObj.getString("$t");

            DateFormat formatter1 = new SimpleDateFormat("MMMMMMMMM dd, yyyy", java.util.Locale.US);
            formatter1.setTimeZone(TimeZone.getTimeZone("IST"));
            if (endDateString != null)
                endDate = formatter1.parse(endDateString);

            // A row for another app name, compared ignoring case, leaves the result false,
            // although the end date and link above are already kept.
            if (appName.equalsIgnoreCase(mContext.getString(R.string.app_name)))
            {
                Integer latestAppVersionCode = Integer.parseInt(latestVersionCodeString);
                Utility.setPreference(mContext, mContext.getString(R.string.pref_latest_ver_code), latestAppVersionCode);
                // Example: a latest code of 12 is above this build's 11, so an update is reported;
                // 11 or lower is not.
                if (latestAppVersionCode > 11)
                {
                    // Message and link are replaced together only when a message is given, so a
                    // row with a message but no download link passes a null link.
                    if (!TextUtils.isEmpty(updateMessage))
                    {
                        updateMesage = updateMessage;
                        updateLink = updateLinkString;
                    }
                    isUpdateAvailable = true;
                }
            }
        }
        catch (Exception e)
        {
            // Preferences written before the failure stay written.
            isUpdateAvailable = false;
        }
        return isUpdateAvailable;
    }

    @Override
    protected void onPostExecute(Boolean jsonResponse)
    {
        // Runs on the main thread; the callback receives the end date parsed from the latest row,
        // or null if that cell was missing or the check failed before reaching it.
        callback.onResult(jsonResponse, new CallBackData(updateMesage, updateLink, endDate));
    }

    private String downloadUrl(String myUrl) throws IOException
    {
        InputStream is = null;
        String contentAsString;
        try
        {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A 60-second limit on both connect and read; a timeout surfaces as an IOException and
            // so as a false result.
            conn.setReadTimeout(60000 /* milliseconds */);
            conn.setConnectTimeout(60000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // Reading the status code sends the request; for an error status getInputStream
            // throws, which also leads to false.
            conn.getResponseCode();

            is = conn.getInputStream();

            // Convert the InputStream into a string
            contentAsString = convertStreamToString(is);
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
        return contentAsString;
    }

    private String convertStreamToString(InputStream is)
    {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Each line gets its newline back, so the text ends with one, which JSON parsing
                // ignores; a read error is printed and whatever was read so far is returned.
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public interface AsyncResult
    {
        void onResult(Boolean jsonResponse, CallBackData backData);
    }

    public static class CallBackData
    {
        public String updateMessage, updateLink;
        public Date endDate;

        /**
         * Package-private constructor, so only code in this package creates results, while
         * receivers read the public fields.
         */
        CallBackData(String msg, String link, Date end)
        {
            updateMessage = msg;
            updateLink = link;
            endDate = end;
        }
    }

}

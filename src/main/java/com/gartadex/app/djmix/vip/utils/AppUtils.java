/*
 * Stateless helpers used across the app: count formatting, toasts, connectivity checks, store
 * links, date text, category labels, locale switching and media scanning. reportPlayback links to
 * the server by screening a Track and passing its objectId to ApiClient.sendListenDownloadUpdate.
 * applyLocale reads the saved language from Prefs. The only static state is the suffix table that
 * formatCount searches.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.Track;
import com.music.app.dj.nonstop.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AppUtils {

    /**
     * Maps each power-of-1000 threshold to its suffix. A TreeMap lets floorEntry find the largest
     * threshold not above a value, e.g. 12345 finds 1000 and "k".
     */
    private static final NavigableMap<Long, String> COUNT_SUFFIXES = new TreeMap<Long, String>();

    static {
        COUNT_SUFFIXES.put(1_000L, "k");
        COUNT_SUFFIXES.put(1_000_000L, "M");
        COUNT_SUFFIXES.put(1_000_000_000L, "G");
        COUNT_SUFFIXES.put(1_000_000_000_000L, "T");
        COUNT_SUFFIXES.put(1_000_000_000_000_000L, "P");
        COUNT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Returns without a call for a null context or track, an empty play link, or a link not
     * starting with "http". Otherwise the track's objectId is reported with the given attribute.
     */
    public static final void reportPlayback(Context context, Track track, String attribute) {
        if (context == null || track == null || TextUtils.isEmpty(track.linkPlay) || !track.linkPlay.startsWith("http"))
            return;

        ApiClient.sendListenDownloadUpdate(context, attribute, track.objectId);
    }

    /**
     * Tries the market: scheme first. If no app handles it, the same intent is sent again with the
     * web listing URL; a failure of this second try is not caught and is thrown to the caller.
     */
    public static void openAppInStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = COUNT_SUFFIXES.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Divides by a tenth of the threshold to keep one extra digit, e.g. 1500/100 = 15 and
        // 12345/100 = 123.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only below ten units and when the tenth digit is not zero. So 15
        // gives "1.5k", 20 gives "2k", and 123 gives "12k", which is truncated, not rounded.
        // Negative input, e.g. -1500, becomes "-1.5k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public static void showToast(Context context, int message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void openStoreListing(Context context, String pkg) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        // Builds local time as year-month-day hour:minute. Calendar.MONTH starts at zero, so
        // March's 2 becomes 3 and is padded to "03".
        return c.get(Calendar.YEAR) + "-" + padTwoDigits(c.get(Calendar.MONTH) + 1) + "-" + padTwoDigits(c.get(Calendar.DAY_OF_MONTH))
                + " " + padTwoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(c.get(Calendar.MINUTE));
    }

    public static String padTwoDigits(int value) {
        if (value >= 10) return String.valueOf(value);
        return "0" + value;
    }

    /**
     * Shows a short toast using the view's context; a null view does nothing.
     */
    public static void showToast(View container, int message, int duration) {
        if (container == null) return;
        Toast.makeText(container.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ids 1 to 7 map to localized labels; any other id returns an empty string.
     */
    public static String getCategoryName(Context context, int cateId) {
        switch (cateId) {
            case 1:
                return context.getResources().getString(R.string.lbl_cate_nonstop);
            case 2:
                return context.getResources().getString(R.string.lbl_cate_nonstop_viet_mix);
            case 3:
                return context.getResources().getString(R.string.lbl_cate_house);
            case 4:
                return context.getResources().getString(R.string.lbl_cate_china_mix);
            case 5:
                return context.getResources().getString(R.string.lbl_cate_dace_trance);
            case 6:
                return context.getResources().getString(R.string.lbl_cate_producer);
            case 7:
                return context.getResources().getString(R.string.lbl_cate_dubstep);
        }

        return "";
    }

    /**
     * Sets the saved language as the JVM default locale and pushes it into the activity's
     * resources. Strings loaded after this use it; text already shown keeps its old language.
     */
    public static void applyLocale(AppCompatActivity activity) {
        String lang = Prefs.getLanguage();
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * Asks the media scanner to index one file as "audio/mp3" through the application's base
     * context. The completion callback is empty, so nothing waits for or reacts to the scan.
     */
    public static void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(App.getInstance().getBaseContext(), new String[]{path}, new String[]{"audio/mp3"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                }
        );
    }
}

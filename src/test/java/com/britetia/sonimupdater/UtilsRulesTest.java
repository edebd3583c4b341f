/*
 * Checks helper rules under Robolectric by calling PreferenceUtils, AppUtils and NetworkUtils
 * directly, with no activity or check flow involved. The rules covered are the saved list of
 * downloaded packages and app responses, the check-in interval and date parsing, URL-change
 * detection with old-package deletion, the CBS network request and the error texts. AppHost is
 * started before each test.
 */
package com.britetia.sonimupdater;

import android.net.ConnectivityManager;

import com.britetia.sonimupdater.network.UpgradableAppResponse;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.NetworkUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    private static UpgradableAppResponse app(String packageName, String url) throws Exception {
        // Only the package name, the URL and version "2" are set; getPath is checked below to end
        // with the URL's file name.
        return UpgradableAppResponse.fromJSONObject(new JSONObject()
                .put("PackageName", packageName).put("URL", url).put("Version", "2"));
    }

    // The stored list of downloaded packages and the stored app responses.
    @Test
    public void storedListAndResponses() throws Exception {
        // Reads back as null, not an empty list, when nothing was saved.
        assertNull(PreferenceUtils.getPackageNameList());
        UpgradableAppResponse notes = app("com.example.notes", "https://h/apk/notes-2.apk");
        PreferenceUtils.setPackageNameList(new ArrayList<>(Arrays.asList(notes)));
        // The list goes through storage and back with its name, URL and derived path intact.
        UpgradableAppResponse stored = PreferenceUtils.getPackageNameList().get(0);
        assertEquals("com.example.notes", stored.getPackageName());
        assertEquals("https://h/apk/notes-2.apk", stored.getURL());
        assertEquals(notes.getPath(), stored.getPath());
        assertTrue(stored.getPath().endsWith("/notes-2.apk"));

        // Responses are joined with ";" and an empty one is skipped, so "a", "" and "b" read back
        // as "a;b".
        PreferenceUtils.setAppResponse("a");
        PreferenceUtils.setAppResponse("");
        PreferenceUtils.setAppResponse("b");
        assertEquals("a;b", PreferenceUtils.getAppResponse());
        PreferenceUtils.clearAppResponse();
        // Cleared responses read back as null.
        assertNull(PreferenceUtils.getAppResponse());
    }

    // The check-in interval and the date rules behind scheduling and forced updates.
    @Test
    public void checkInAndDateRules() {
        // The check-in value is in hours: "24" gives 86,400,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(24), AppUtils.getValidCicValue("24"));
        // Empty, null, non-numeric, zero and negative values each give 0; bad is passed as the
        // assertion message so a failure names the input.
        for (String bad : new String[] {"", null, "abc", "0", "-5"}) {
            assertEquals(bad, 0L, AppUtils.getValidCicValue(bad));
        }
        // A bare date gets midnight appended, and a full date-time is kept as it is.
        assertEquals("2030-01-02 00:00:00", AppUtils.getDateFromString("2030-01-02"));
        assertEquals("2030-01-02 10:20:30", AppUtils.getDateFromString("2030-01-02 10:20:30"));
        // An empty date maps to Long.MAX_VALUE ms, later than any real time, which the next
        // assertion checks against now.
        assertEquals(Long.MAX_VALUE, AppUtils.getTimeInMillis(AppUtils.getDateFromString("")));
        assertTrue(AppUtils.getTimeInMillis(AppUtils.getDate(System.currentTimeMillis()))
                < AppUtils.getTimeInMillis(AppUtils.getDateFromString("")));
        // Now is at or after a past date.
        assertTrue(AppUtils.getTimeInMillis(AppUtils.getDate(System.currentTimeMillis()))
                >= AppUtils.getTimeInMillis(AppUtils.getDateFromString("2020-01-01")));
    }

    // A changed download URL is detected on the stored list, and the old package is deleted.
    @Test
    public void urlChangeAndOldPackage() throws Exception {
        UpgradableAppResponse old = app("com.example.notes", "https://h/apk/notes-1.apk");
        UpgradableAppResponse weather = app("com.example.weather", "https://h/apk/weather-1.apk");
        // With no stored list yet, any URL counts as changed.
        assertTrue(AppUtils.isUrlChanged(old));
        PreferenceUtils.setPackageNameList(new ArrayList<>(Arrays.asList(old, weather)));
        // The same package with the stored URL is unchanged, while a different file name for that
        // package is a change.
        assertFalse(AppUtils.isUrlChanged(app("com.example.notes", "https://h/apk/notes-1.apk")));
        assertTrue(AppUtils.isUrlChanged(app("com.example.notes", "https://h/apk/notes-2.apk")));

        // Creates the file at the path derived from the old URL so its deletion can be seen.
        File file = new File(old.getPath());
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Deletes the file and drops the NOTES entry from the stored list, leaving only WEATHER.
        AppUtils.deleteOldPackage(PreferenceUtils.getPackageNameList(), "com.example.notes");
        assertFalse(file.exists());
        ArrayList<UpgradableAppResponse> left = PreferenceUtils.getPackageNameList();
        assertEquals(1, left.size());
        assertEquals("com.example.weather", left.get(0).getPackageName());
    }

    // The CBS network of the phones that have one: repeated checks while it is not up keep a single request.
    @Test
    public void cbsNetworkRequest() {
        // The CBS handling is keyed to this product name, and the check runs with no active
        // network.
        ShadowBuild.setProduct("XP5812");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int check = 0; check < 3; check++) {
            assertTrue(NetworkUtils.isCBSNetworkAvailable());
        }
        // One registered callback after three calls: repeated checks do not request the network
        // again.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    // The error texts shown for failed server calls.
    @Test
    public void errorMessages() {
        // -1 has its own fixed text, 500 gets a server-unreachable text and 404 is shown as its
        // HTTP code.
        assertEquals("The server returned no result or an error.", AppUtils.getErrorMessage(-1));
        assertTrue(AppUtils.getErrorMessage(500).startsWith("The update server could not be reached"));
        assertEquals("HTTP response error code 404", AppUtils.getErrorMessage(404));
    }
}

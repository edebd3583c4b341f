/*
 * Runs the updater's queue, check-in and download paths under Robolectric against a local update
 * server started through AppHost, and checks the rules those paths keep. The rules covered are
 * duplicate and dependent queue entries, the app's own update, a missing install, a lost device
 * key, a failed download and server error replies. Most tests click the check-updates button on
 * one MainActivity and then poll with Device.runUntil until the updater state, the queue,
 * AppHost's recorded acknowledgements or the latest toast reach the expected point. The error test
 * puts an HTTPS proxy between the app and the server: paths listed in answers get a canned reply,
 * and everything else is forwarded.
 */
package com.britetia.sonimupdater;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.britetia.sonimupdater.app.AppUpdateManager;
import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.network.RestProcessor;
import com.britetia.sonimupdater.network.UpgradableAppResponse;
import com.britetia.sonimupdater.network.security.SonimKeyGenerator;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;


import stubs.Device;
import stubs.UpdateServer;

import static com.britetia.sonimupdater.UpdateFlowTest.NOTES;
import static com.britetia.sonimupdater.UpdateFlowTest.WEATHER;
import static com.britetia.sonimupdater.UpdateFlowTest.install;
import static com.britetia.sonimupdater.UpdateFlowTest.installedVersion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Package name of the app itself, which the catalog in ownUpdateIsHandledAlone lists at a
     * higher version.
     */
    private static final String SELF = "com.britetia.sonimupdater";
    /**
     * Upper bound in ms for every Device.runUntil wait; past it the wait throws an AssertionError.
     */
    private static final long TIMEOUT = 30000;
    private Application app;
    /**
     * Built by the first checkByHand call, reused by later calls in the same test and paused in
     * tearDown.
     */
    private ActivityController<MainActivity> main;
    /**
     * Only startProxy sets this, so it stays null in tests that talk to the server directly.
     */
    private HttpsServer proxy;
    /**
     * Canned replies by request path, each written as "NNN body" (a three-digit status, a space,
     * then the body); concurrent because the proxy's handler reads it on the server's thread while
     * the test thread writes it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants phone-state and storage permissions before each test so the app sees them as
        // already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only checkByHand builds main, so tests that never click leave it null.
        if (main != null) {
            main.pause();
        }
        if (proxy != null) {
            // Stops at once, giving open exchanges 0 seconds to finish.
            proxy.stop(0);
        }
    }

    private void settle() {
        // The flow counts as done only when both hold: the notifier is idle and the queue has no
        // current app.
        Device.runUntil(() -> UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE
                && AppUpdateManager.getInstance().getCurrentUpdatableApp() == null, TIMEOUT);
    }

    private void checkByHand() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        // Each call clicks again on the same activity, which lets failingCheck run several checks
        // in a row.
        main.get().findViewById(R.id.btn_check_updates).performClick();
    }

    private static UpgradableAppResponse offer(String packageName, String changes) throws Exception {
        // The version is fixed at "2"; changes is the JSON text AppHost.app puts in the entry,
        // such as a URL or dependency fields.
        return UpgradableAppResponse.fromJSONObject(new JSONObject(AppHost.app("notes-2.apk", packageName, "2", changes)));
    }

    private void startProxy(int serverPort) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back at the end; backlog
        // 0 takes the system default.
        proxy = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.setHttpsConfigurator(new HttpsConfigurator(UpdateServer.tlsContext("stubs/server/server.p12")));
        proxy.createContext("/", exchange -> {
            String answer = answers.get(exchange.getRequestURI().getPath());
            int status;
            byte[] body;
            if (answer != null) {
                // A canned "503 {}" gives status 503 and body "{}": the first three characters are
                // the status, and the body starts after the space at index 3.
                status = Integer.parseInt(answer.substring(0, 3));
                body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            } else {
                // With no canned answer, the request is replayed to the real server with the same
                // path and query, and its status and body are passed back.
                HttpURLConnection server = (HttpURLConnection) new URL("https://localhost:" + serverPort
                        + exchange.getRequestURI()).openConnection();
                server.setRequestMethod(exchange.getRequestMethod());
                // Only POST bodies are copied, together with their Content-Type; other methods are
                // sent without a body.
                if ("POST".equals(exchange.getRequestMethod())) {
                    server.setDoOutput(true);
                    server.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                    try (OutputStream out = server.getOutputStream()) {
                        exchange.getRequestBody().transferTo(out);
                    }
                }
                status = server.getResponseCode();
                // HttpURLConnection throws from getInputStream for status 400 and above, so error
                // bodies have to be read from getErrorStream.
                try (InputStream in = status < 400 ? server.getInputStream() : server.getErrorStream()) {
                    body = in.readAllBytes();
                }
            }
            // The length is the exact body size; an empty body gives 0, which HttpServer treats as
            // a chunked reply with nothing written.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        // Saving the proxy's host and port as the base URL routes the app's later requests through
        // the handler above.
        PreferenceUtils.saveBaseURL("localhost:" + proxy.getAddress().getPort());
    }

    private String failingCheck(String path, String answer) {
        // Overrides from an earlier call are dropped, so at most one path is canned per check, and
        // a null path forwards everything.
        answers.clear();
        if (path != null) {
            answers.put(path, answer);
        }
        // Resetting toasts first makes the wait below stop on this check's toast rather than on
        // one left by an earlier check.
        ShadowToast.reset();
        checkByHand();
        Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE, TIMEOUT);
        return ShadowToast.getTextOfLatestToast();
    }

    // AppUpdateManager queue: a duplicate package is ignored and a failed dependency moves on to the next app.
    @Test
    public void queueIgnoresDuplicatesAndMovesPastAFailedDependency() throws Exception {
        // No apps are passed here; the queue is filled by hand below.
        AppHost.start();
        // The base package is installed at version 1, below the version 2 that the dependent entry
        // requires.
        install("com.example.base", 1);
        RestProcessor.Instance.initialize(app);
        AppUpdateManager queue = AppUpdateManager.getInstance();
        queue.addAppForUpdate(offer(NOTES, "{\"URL\":\"\"}"));
        // The upper-cased name adds no entry, as the count of 3 below shows, so package names are
        // matched without regard to case.
        queue.addAppForUpdate(offer(NOTES.toUpperCase(), "{\"URL\":\"\"}"));
        queue.addAppForUpdate(offer("com.example.dependent",
                "{\"URL\":\"\",\"DependentPackage\":\"com.example.base\",\"DependentPackageVersion\":\"2\"}"));
        queue.addAppForUpdate(offer(WEATHER, "{\"URL\":\"\"}"));
        assertEquals(3, queue.getUpgradableAppsCount());
        // After one start, the notes and dependent entries are gone, WEATHER is current and one
        // entry is still counted.
        queue.startNextAppUpdate();
        assertEquals(WEATHER, queue.getCurrentUpdatableApp().getPackageName());
        assertEquals(1, queue.getUpgradableAppsCount());
        // The unmet dependency ends in an acknowledgement coded 1004 for the base package.
        Device.runUntil(() -> AppHost.acked("com.example.base", 1004), TIMEOUT);
        // Empties what is left, so WEATHER stays out of later work.
        queue.clearQueue();
    }

    // UpdateWorker: when the check-in lists this app itself as newer, only it is handled.
    @Test
    public void ownUpdateIsHandledAlone() throws Exception {
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2", "{}"), AppHost.app("self-999.apk", SELF, "999", "{}"));
        // The app's own file holds plain text, so its install cannot succeed, and NOTES can still
        // be checked as untouched.
        AppHost.catalogFile("self-999.apk", "not an apk".getBytes());
        checkByHand();
        Device.runUntil(() -> AppHost.acked(SELF, 1004), TIMEOUT);
        settle();
        // -1 means NOTES was never installed, and it also gets no 1000 acknowledgement, the code
        // that follows the install in appNotInstalledIsHandled.
        assertEquals(-1, installedVersion(NOTES));
        assertFalse(AppHost.acked(NOTES, 1000));
    }

    // UpdateWorker.isUpgradeAvailable: an app that is not installed at all is handled.
    @Test
    public void appNotInstalledIsHandled() throws Exception {
        // WEATHER is not installed before the check, so version 1 counts as an upgrade.
        AppHost.start(AppHost.app("weather-1.apk", WEATHER, "1", "{}"));
        checkByHand();
        Device.runUntil(() -> AppHost.acked(WEATHER, 1000), TIMEOUT);
        settle();
        assertEquals(1, installedVersion(WEATHER));
    }

    // Key share and token: with the device key lost the check ends at idle; a new key generator makes a new key, and
    // the token request is stamped with the 24-hour time.
    @Test
    public void lostKeyIsMadeAgainAndTokenIsStamped() throws Exception {
        // No apps are listed; the checks run only for their key and token exchange.
        UpdateServer server = AppHost.start();
        RestProcessor.Instance.initialize(app);
        // Deletes the stored device key, so the first check has none to use.
        new SonimKeyGenerator().destroyKeyStore();
        checkByHand();
        // Only the idle state is awaited here, and no toast is asserted.
        Device.runUntil(() -> UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE, TIMEOUT);

        TimeZone zone = TimeZone.getDefault();
        // Picks the zone offset that makes the local hour 15, where 12-hour and 24-hour clocks
        // differ: at UTC hour 20, 15 - 20 = -5, floorMod gives 19, and the next line turns that
        // into -5; at UTC hour 3 the offset is +12.
        int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // Maps the offset into -11..+12 and formats it with a sign and two digits, such as
        // GMT-05:00 or GMT+12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {
            new SonimKeyGenerator();
            checkByHand();
            Device.runUntil(() -> app.getString(R.string.no_updates_available).equals(ShadowToast.getTextOfLatestToast()), TIMEOUT);
            // The stamp is parsed with the 24-hour HH pattern in the shifted zone; a 12-hour stamp
            // would read 03 for 15, land 12 hours off and fail the 300000 ms (5 minute) check
            // below.
            long stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(server.getTokenTimestamp()).getTime();
            assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 300000);
        } finally {
            // Restores the zone and makes a key pair, so later tests start with a device key.
            TimeZone.setDefault(zone);
            new SonimKeyGenerator().generateKeyPair();
        }
    }

    // A download the server can't serve ends in a dialog whose OK leaves the phone running, and the queue goes on.
    @Test
    public void failedDownloadDoesNotReboot() throws Exception {
        AppHost.start(AppHost.app("gone-2.apk", NOTES, "2", "{}"));
        checkByHand();
        // The download error arrives as a started activity whose intent carries the text in
        // DIALOG_MESSAGE.
        Device.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, TIMEOUT);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertTrue(error.getStringExtra("DIALOG_MESSAGE").contains("404"));
        Robolectric.buildActivity(DialogActivity.class, error).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the OK click before waiting for the queue to finish.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // PowerManager saw no reboot, even after OK was pressed.
        assertEquals(0, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    // RestProcessor error paths: HTTP error code, undecryptable reply, missing data and NoResult each end in an error toast.
    @Test
    public void serverErrorRepliesEndInAnErrorToast() throws Exception {
        // The proxy forwards to the AppHost server's port, and the catalog's NOTES entry carries
        // NoResult.
        startProxy(AppHost.start(AppHost.app("notes-2.apk", NOTES, "2", "{\"NoResult\":\"No update\"}")).getPort());
        // Each check sets one canned reply and expects the matching AppUtils message; the checks
        // run in order on the same activity.
        assertEquals(AppUtils.getErrorMessage(503), failingCheck("/updater/publickey", "503 {}"));
        // A 200 reply whose data field does not decrypt gives code 604.
        assertEquals(AppUtils.getErrorMessage(604), failingCheck("/updater/token", "200 {\"data\":\"bm90IGEgY2lwaGVy\"}"));
        // Data that parses but holds only a code field gives 400.
        assertEquals(AppUtils.getErrorMessage(400), failingCheck("/updater/cic", "200 {\"data\":\"{\\\"code\\\":200}\"}"));
        // With no override, every call reaches the server, and the NoResult entry ends in the -1
        // message.
        assertEquals(AppUtils.getErrorMessage(-1), failingCheck(null, null));
        settle();
        // None of the four checks installed NOTES.
        assertEquals(-1, installedVersion(NOTES));
    }
}

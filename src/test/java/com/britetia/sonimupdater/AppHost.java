package com.britetia.sonimupdater;

import com.britetia.sonimupdater.app.AppUpdateManager;
import com.britetia.sonimupdater.app.UpdaterAppReceiver;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.Device;
import stubs.UpdateServer;

/**
 * The tests' side of the host: each test starts as a new app process on a phone set up by
 * {@link Device}, talking to the update server stand-in, which serves a catalog the test writes.
 */
public final class AppHost {
    /**
     * Static, so the server and catalog folder are shared by every test in the JVM.
     */
    private static UpdateServer server;
    private static Path catalog;
    private static int acksBefore;

    private AppHost() {
    }

    /** Sets up the phone and the server, which then offers the given catalog entries. */
    public static UpdateServer start(String... apps) throws IOException {
        // The first call copies the two APKs and starts the server. Later calls reuse it and only
        // rewrite the catalog.
        if (server == null) {
            catalog = Files.createTempDirectory("catalog");
            for (String apk : new String[] {"notes-2.apk", "weather-1.apk"}) {
                Files.copy(Paths.get("stubs/catalog", apk), catalog.resolve(apk));
            }
            server = new UpdateServer(catalog.toFile(), 0);
            server.start();
        }
        // Replaced for each test. NextCIC "24" means 86,400,000 ms between check-ins. Each entry
        // comes from app().
        Files.write(catalog.resolve("catalog.json"), ("{\"NextCIC\":\"24\",\"Apps\":["
                + String.join(",", apps) + "]}").getBytes(StandardCharsets.UTF_8));
        // Acks already recorded are skipped, so acked sees only this test's.
        acksBefore = server.getAcks().size();
        Device.setUp(RuntimeEnvironment.getApplication());
        PreferenceUtils.saveBaseURL("localhost:" + server.getPort());
        // What a new process starts with.
        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
        // Static state survives between tests in one JVM, so it is reset as a new process would
        // find it.
        AppUpdateManager.getInstance().clearQueue();
        UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending = false;
        return server;
    }

    /** A catalog entry for a file of the catalog: a silent install over any network, then changes. */
    public static String app(String file, String packageName, String version, String changes) {
        JsonObject app = JsonParser.parseString("{\"InstallAction\":1,\"SilentUpgrade\":true,"
                + "\"UseTransportService\":1,\"LaunchPostInstall\":0}").getAsJsonObject();
        app.addProperty("File", file);
        app.addProperty("PackageName", packageName);
        // The part after the last dot: "com.example.notes" gives "notes"; a name without a dot is
        // kept whole.
        app.addProperty("DisplayName", packageName.substring(packageName.lastIndexOf('.') + 1));
        app.addProperty("Version", version);
        // A key in changes replaces the default of the same name.
        JsonParser.parseString(changes).getAsJsonObject().entrySet()
                .forEach(e -> app.add(e.getKey(), e.getValue()));
        return app.toString();
    }

    /** Whether the server has recorded, in this test, an ack with this package and status. */
    public static boolean acked(String packageName, int status) {
        // Only acks recorded since start was last called are checked.
        return server.getAcks().subList(acksBefore, server.getAcks().size()).stream().anyMatch(ack -> packageName.equals(ack.get("PkgName").getAsString())
                && ack.get("Status").getAsInt() == status);
    }

    /** Writes a file into the catalog folder, e.g. an APK that does not parse. */
    public static void catalogFile(String name, byte[] content) throws IOException {
        // Overwrites any file of the same name.
        Files.write(catalog.resolve(name), content);
    }
}

/*
 * Drives the static Helper calls that the scripts use, each against a launched Jinhua. Results are
 * checked through Robolectric shadows and through the script calls logged under "cocos2d-x". Calls
 * that answer later, such as ping and uploadFile, are awaited with AppHost.awaitScriptCalls. Where
 * an answer is posted to the main looper, the test idles the looper first. A local HttpServer on a
 * free port receives uploads, so the exact multipart body and the status handling can both be
 * checked.
 */
package com.solnotec.jinhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Jinhua jinhua;

    @Before
    public void setUp() {
        AppHost.reset();
        jinhua = AppHost.launch(AppHost.intent()).get();
    }

    @Test
    public void scriptHandlerSendsBase64AndReleasesUnlessRetained() {
        // true keeps the script function, so no release follows. false releases it right after the
        // call.
        Helper.executeScriptHandler(4, "kept", true);
        Helper.executeScriptHandler(5, "once", false);
        // Id 0 sends nothing at all, not even a release.
        Helper.executeScriptHandler(0, "nobody", false);

        assertEquals(Arrays.asList("call 4 kept", "call 5 once", "release 5"), AppHost.scriptCalls());
        // The raw log holds the Base64 form, and AppHost.scriptCalls turns it back into text.
        assertEquals("callLuaFunctionWithString 4 a2VwdA==", ShadowLog.getLogsForTag("cocos2d-x").get(0).msg);
    }

    @Test
    public void pingAnswersZeroForLoopbackAndTwoForAnEmptyAddress() throws Exception {
        // The answer is awaited, not read at once. Loopback answers 0.
        Helper.ping("127.0.0.1", 1);
        assertEquals(Arrays.asList("call 1 0"), AppHost.awaitScriptCalls(1));
        Helper.ping("", 2);
        // The awaited list holds both answers; index 1 is the empty address's 2.
        assertEquals("call 2 2", AppHost.awaitScriptCalls(2).get(1));
    }

    @Test
    public void uploadSendsTheFileAsMultipartAndReportsTheAnswer() throws Exception {
        AtomicReference<String> body = new AtomicReference<String>();
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            // Keeps the Content-Type header and the raw body, split by one newline, so the test
            // can cut the boundary out of the header.
            body.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + in);
            byte[] answer = "{\"url\":\"/a.png\"}".getBytes();
            // Only the path /up answers 200. Any other path gets 500, with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/up") ? 200 : 500, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        try {
            File file = File.createTempFile("avatar", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("PICTURE".getBytes());
            }
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            Helper.uploadFile(base + "/up", file.getPath(), "photo", 9);
            // Each upload gives a result call followed by a release, so two calls are awaited and
            // the first one is the result.
            String call = AppHost.awaitScriptCalls(2).get(0);
            JSONObject result = new JSONObject(call.substring("call 9 ".length()));
            assertTrue(result.getBoolean("success"));
            assertEquals(200, result.getInt("code"));
            assertEquals("/a.png", result.getJSONObject("response").getString("url"));
            // The boundary starts after "boundary=", which is 9 characters, and ends at the
            // newline added above.
            String boundary = body.get().substring(body.get().indexOf("boundary=") + 9, body.get().indexOf('\n'));
            // The part name is the one passed in, and the filename is the full local path.
            assertTrue(body.get().contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                    + file.getPath() + "\"\r\n"));
            // The file bytes sit between a blank line and the closing boundary, which ends in
            // "--".
            assertTrue(body.get().endsWith("\r\n\r\nPICTURE\r\n--" + boundary + "--\r\n"));

            Helper.uploadFile(base + "/down", file.getPath(), "photo", 10);
            // Calls 2 and 3 belong to this upload, and index 2 is its result.
            result = new JSONObject(AppHost.awaitScriptCalls(4).get(2).substring("call 10 ".length()));
            assertFalse(result.getBoolean("success"));
            assertEquals(500, result.getInt("code"));
            // A failed upload's result has no response key, even though the server sent a body.
            assertFalse(result.has("response"));

            Helper.uploadFile("no url", file.getPath(), "photo", 11);
            // A URL that cannot be used gives callback 11 an empty value, followed by a release.
            assertEquals(Arrays.asList("call 11 ", "release 11"), AppHost.awaitScriptCalls(6).subList(4, 6));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void locationIsSentAndSentAgainOnEachUpdateToTheLatestCaller() {
        // The permission and an enabled GPS provider come first. A location is simulated before
        // the calls, so there is a fix to send straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) jinhua.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location(12.5, 77.25));

        Helper.getLocation(3);
        // Both callers get the current fix, but the later update reaches only 4, the last one
        // registered.
        Helper.getLocation(4);
        shadowOf(lm).simulateLocation(location(13.0, 80.0));
        // The update is delivered only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // Coordinates are sent as JSON strings, so 12.5 arrives as "12.5".
        assertEquals(Arrays.asList("call 3 {\"latitude\":\"12.5\",\"longitude\":\"77.25\"}",
                "call 4 {\"latitude\":\"12.5\",\"longitude\":\"77.25\"}",
                "call 4 {\"latitude\":\"13.0\",\"longitude\":\"80.0\"}"), AppHost.scriptCalls());
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void openUrlStoreAndInternetStartTheirActivities() {
        Helper.openURL("https://example.com/rules");
        assertEquals("https://example.com/rules", shadowOf(jinhua).getNextStartedActivity().getDataString());

        Helper.goToStore();
        // goToStore opens the market details link for com.solnotec.plus.ind.
        assertEquals("market://details?id=com.solnotec.plus.ind", shadowOf(jinhua).getNextStartedActivity().getDataString());

        Helper.openInternet();
        // openInternet opens the data roaming settings.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(jinhua).getNextStartedActivity().getAction());
    }

    @Test
    public void storeFallsBackToTheWebPageWithoutAMarketApp() {
        Intent web = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.solnotec.plus.ind"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves, to a made-up browser entry. checkActivities(true) makes
        // starting an intent that nothing handles fail, so the market link fails and goToStore
        // uses the web page.
        shadowOf(jinhua.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Helper.goToStore();
        assertEquals(web.getDataString(), shadowOf(jinhua).getNextStartedActivity().getDataString());
    }

    @Test
    public void activityIndicatorShowsReplacesAndHides() {
        Helper.showActivityIndicator("Loading");
        ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals("Loading", shadowOf(first).getMessage().toString());

        // A second show dismisses the first dialog and builds a new one, instead of changing the
        // text of the first.
        Helper.showActivityIndicator("Joining");
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());

        Helper.hideActivityIndicator();
        assertFalse(second.isShowing());
    }

    @Test
    public void appAndDeviceFacts() {
        assertEquals("1", Helper.getVersionCode());
        assertEquals("1.0", Helper.getVersionName());
        assertEquals("Teen Patti", Helper.getAppName());
        String udid = Helper.getOpenUDID();
        assertFalse(udid.isEmpty());
        // The id is the same on a second call.
        assertEquals(udid, Helper.getOpenUDID());
        // With no Wi-Fi address set, the address reads as 0.0.0.0.
        assertEquals("0.0.0.0", Jinhua.getLocalIpAddress());
    }

    @Test
    public void networkTypeIsMobileBeforeWifiWifiWithoutAMobileRadioAndZeroWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) jinhua.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // With only a connected Wi-Fi entry set, the answer is 2.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals(2, Helper.getNetworkInfo());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // Adding a disconnected mobile entry and making Wi-Fi the active network changes the
        // answer to 1.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(1, Helper.getNetworkInfo());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The answer stays 1 after the mobile entry is removed.
        assertEquals(1, Helper.getNetworkInfo());

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the answer is 0.
        assertEquals(0, Helper.getNetworkInfo());
    }

    @Test
    public void vibratorAndResumeReachTheDeviceEngineAndActivity() throws Exception {
        // The duration is cut to whole milliseconds: 250.9 becomes 250.
        Helper.vibrator(250.9f);
        assertEquals(250, ((ShadowVibrator) shadowOf((android.os.Vibrator) jinhua.getSystemService(Context.VIBRATOR_SERVICE)))
                .getMilliseconds());

        // This is the wake lock taken by the resume during launch.
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        // With nothing left from the launch, only Jinhua's resume can make the main looper busy.
        shadowOf(Looper.getMainLooper()).idle();
        // Both resume calls are made. The loop then waits, up to 5 s, until the engine log shows
        // doResume and the main looper has work queued.
        Helper.doResume();
        Jinhua.doResume();
        for (int i = 0; i < 50 && (ShadowLog.getLogsForTag("cocos2d-x").isEmpty()
                || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.sleep(100);
        }
        assertEquals("doResume", ShadowLog.getLogsForTag("cocos2d-x").get(0).msg);
        // The activity resumes on the main thread, and the lock of the resume before is let go.
        assertSame(before, ShadowPowerManager.getLatestWakeLock());
        // Running the queued work resumes the activity and makes a new wake lock, which is held.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ShadowPowerManager.getLatestWakeLock());
        assertFalse(before.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}

/*
 * Checks what Jinhua does from launch to stop. This covers the requested orientation, the splash
 * dialog and its ten-second timer, and room and ttype taken from extras or from a link's query. It
 * also covers billing readiness and the wake lock held while the activity is resumed. A link
 * without both room fields is kept in FbBridge.fbUrl, or sent straight to a listener already
 * registered. Set-up runs only while Jinhua.instance is null, which AppHost.reset restores before
 * each test.
 */
package com.solnotec.jinhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class JinhuaTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void launchFromJoinInviteShowsSplashSetsRoomAndReadiesBilling() {
        // A join invite carries game_roomid and ttype as extras.
        ActivityController<Jinhua> controller = AppHost.launch(AppHost.intent()
                .putExtra("game_roomid", "42").putExtra("ttype", "2"));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller.get().getRequestedOrientation());
        assertTrue(Helper._mSplashDialog.isShowing());
        assertEquals("42", Helper.getRoomid());
        assertEquals("2", Helper.getTtype());
        assertTrue(GoogleWalletBridge.iap_is_ok);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Stopping sets the splash field to null and releases the lock taken at resume.
        controller.pause().stop();
        assertNull(Helper._mSplashDialog);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void splashHidesAfterTenSecondsAndSetUpRunsOncePerProcess() {
        Jinhua first = AppHost.launch(AppHost.intent()).get();
        // At 9999 ms the splash still shows; one more millisecond reaches 10000 ms and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertTrue(Helper._mSplashDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(Helper._mSplashDialog);

        // A second launch without a reset keeps the first instance and shows no new splash.
        AppHost.launch(AppHost.intent());
        assertEquals(first, Jinhua.instance);
        assertNull(Helper._mSplashDialog);
    }

    @Test
    public void wifiAddressIsReadLowByteFirst() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(info)).setInetAddress(InetAddress.getByName("192.168.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        AppHost.launch(AppHost.intent());
        assertEquals("192.168.0.1", Jinhua.getLocalIpAddress());
    }

    @Test
    public void httpLinkWithRoomAndTtypeSetsTheRoomAndSendsNothing() {
        // Both roomid and ttype are in the query, so they become the room and ttype and the link
        // is not kept. Registering a listener afterwards therefore sends nothing.
        AppHost.launch(AppHost.intent().setData(Uri.parse("http://example.com/join?roomid=7&ttype=3")));
        FbBridge.setLuaListener(5);

        assertEquals("7", Helper.getRoomid());
        assertEquals("3", Helper.getTtype());
        assertEquals(Collections.emptyList(), AppHost.scriptCalls());
    }

    @Test
    public void otherLinkIsKeptUntilTheListenerRegisters() {
        String link = "http://example.com/join?roomid=7";
        AppHost.launch(AppHost.intent().setData(Uri.parse(link)));
        assertEquals(link, FbBridge.fbUrl);
        // Without ttype, the link's roomid is not taken, and the room reads as an empty string.
        assertEquals("", Helper.getRoomid());

        FbBridge.setLuaListener(5);
        assertEquals(Arrays.asList("call 5 " + link), AppHost.scriptCalls());
        assertNull(FbBridge.fbUrl);
    }

    @Test
    public void linkGoesAtOnceToARegisteredListener() {
        // The listener comes first and the launch second, so the link is sent during the launch,
        // with no release.
        FbBridge.setLuaListener(6);
        AppHost.launch(AppHost.intent().setData(Uri.parse("fb123://invite?from=9")));

        assertEquals(Arrays.asList("call 6 fb123://invite?from=9"), AppHost.scriptCalls());
        assertNull(FbBridge.fbUrl);
    }
}

package com.solnotec.jinhua;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.tapjoy.Tapjoy;
import com.umeng.mobclickcpp.MobClickCppHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Jinhua extends Cocos2dxActivity{
    private PowerManager.WakeLock wakeLock;

    private native static boolean nativeIsLandScape();
    private native static boolean nativeIsDebug();

    public static Jinhua instance = null;

    static {
        MobClickCppHelper.loadLibrary();
    }


    /**
     * Runs onResume on the current instance about 100 ms later, handed from the timer's thread to
     * the UI thread. instance must already be set by onCreate.
     */
    public static void doResume(){
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Jinhua.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Jinhua.instance.onResume();
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is acquired on every resume and is released in onPause, or here when no
        // pause came between two resumes. ON_AFTER_RELEASE keeps the screen lit briefly after
        // that release.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "DPA");
        this.wakeLock.acquire();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper is only consulted once iap_is_ok is set. A result it consumes never
        // reaches the Facebook callback manager or super.
        if (!GoogleWalletBridge.iap_is_ok) {
            FbBridge.getCallbackManager().onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // we have to give IAB util a chance to handle this activity result
            // if the activity result is handled by IAB util, we don't call super
            // but if the activity result is not handled, we still need to call super
            if (!GoogleWalletBridge.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                FbBridge.getCallbackManager().onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("", "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    protected void onPause() {
        Helper.hideSplashScreen();
        super.onPause();
        // Releases the lock taken in the matching onResume.
        this.wakeLock.release();
    }

    @Override
    protected void onStop() {
        // Stop the Tapjoy session.
        Tapjoy.onActivityStop(this);

        super.onStop();
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start the Tapjoy session.
        Tapjoy.onActivityStart(this);

        // This is the launching intent, so the same link is handled again on every restart of the
        // activity.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null){
            return;
        }

        // handle facebook link
        if (data.getScheme().equals("http")) {
            String roomid = data.getQueryParameter("roomid");
            String ttype = data.getQueryParameter("ttype");
            // Only an http link with both parameters non-empty counts as a table invite. It sets
            // the room and stops, so the URL is not forwarded.
            if (roomid!=null&&!roomid.equals("")&&ttype!=null&&!ttype.equals("")){
                Helper.setRoomid(roomid);
                Helper.setTtype(ttype);
                return;
            }
        }
        String url = data.toString();

        // pass the link to the script listener, or keep it until one is registered
        if (FbBridge.luaListenerCallbackId != -1) {
            Helper.executeScriptHandler(FbBridge.luaListenerCallbackId, url, true);
        }
        else {
            FbBridge.fbUrl = url;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dim the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            window.setAttributes(params);
        }

        // The native side decides the orientation. Either way the sensor may flip it within that
        // axis.
        if (nativeIsLandScape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Extras come from the notification built in GCMIntentService.getDefaultIntent. Missing
        // keys pass null through to Helper.
        Bundle b = getIntent().getExtras();
        if(b != null){
            String roomid = b.getString("game_roomid");
            String ttype = b.getString("ttype");
            Helper.setRoomid(roomid);
            Helper.setTtype(ttype);
        }

        // instance is static, so this setup runs once per process, not once per activity creation.
        if (instance == null) {
            instance = this;
            hostIPAddress = getHostIpAddress();
            Helper.setContext(this);
            try {
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
                String regId = GCMRegistrar.getRegistrationId(this);
                // An empty ID means the device is not registered yet. The ID arrives later through
                // GCMIntentService.onRegistered, which overwrites gcm_reg_id.
                if (regId.equals("")) {
                    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                } else {
                    Log.v("","Already registered");
                }

                // This may store the empty string until registration completes.
                Helper.gcm_reg_id = regId;
            } catch (Exception e) {
            }
            Helper.showSplashScreen();
            FbBridge.setContext(this);
            GoogleWalletBridge.setContext(this);
            MobClickCppHelper.init(this);
            AdBridge.setContext(this);
        }
    }

    /**
     * True only when the active network is Wi-Fi or Ethernet. Mobile data counts as not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ArrayList<Integer> networkTypes = new ArrayList<Integer>();
        networkTypes.add(ConnectivityManager.TYPE_WIFI);
        try {
            // Read by reflection so that platforms without the constant fall back to Wi-Fi only.
            int TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null);
            networkTypes.add(TYPE_ETHERNET);
        } catch (NoSuchFieldException nfe) {
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
        if (networkInfo == null || !networkTypes.contains(networkInfo.getType())) {
            return false;
        }

        return true;
    }

    static String hostIPAddress = "0.0.0.0";

    public String getHostIpAddress() {
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // The int holds the first octet in its low byte. For example, 0x0100A8C0 gives
        // 192.168.0.1. With no Wi-Fi address the int is 0, which gives 0.0.0.0.
        return (ip & 0xff)
                + "." + (ip >>> 8 & 0xff)
                + "." + (ip >>> 16 & 0xff)
                + "." + (ip >>> 24 & 0xff);
    }

    public static String getLocalIpAddress() {
        return hostIPAddress;
    }
}
